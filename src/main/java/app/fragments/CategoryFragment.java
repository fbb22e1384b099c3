/*
 * Shows book categories in a three-column grid and offers a dialog that searches for a book name
 * within a chosen category. loadCategories first looks up a cache row stored under "cat_list" and
 * today's date; on a hit it parses the cached JSON, and otherwise fetchCategories downloads the
 * list, parses the same EBOOK_APP array and saves the body for today. Both paths fill categories
 * and categoryNames in the same order, and the search dialog relies on this to map a spinner
 * position back to a category id. The first load and swipe-to-refresh both call loadCategories,
 * and only when a network is reported available.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.Activity.CategorySearchActivity;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import app.adapter.CategoryAdapter;
import app.adapter.HintSpinnerAdapter;
import data.local.db.BookCache;
import app.model.Category;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

	private SwipeRefreshLayout swipeRefresh;
	private ProgressBar progressBar;
	private RecyclerView categoryGrid;


	/**
	 * Kept parallel to categoryNames: index i of both lists describes the same category.
	 */
	private List<Category> categories;
	private CategoryAdapter categoryAdapter;

	/**
	 * currentDate holds today as yyyy-MM-dd and is the key that limits a cache entry to one day.
	 */
	SimpleDateFormat dateFormat;
	String currentDate;

	/**
	 * Local store for the raw category JSON, read and written under the "cat_list" name plus a
	 * date.
	 */
	BookCache database;
	String cachedJson;
	/**
	 * Source of the spinner entries in the search dialog, in the same order as categories.
	 */
	ArrayList<String> categoryNames;
	TextView greetTitle, greetName;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View result = lf.inflate(R.layout.category_fragment, container, false);

		database = new BookCache(getActivity());

		greetName = getActivity().findViewById(R.id.greet_name);
		greetName.setText("Categories");

		greetTitle = getActivity().findViewById(R.id.greet_title);
		greetTitle.setText("Book");

		categories = new ArrayList<>();
		categoryNames = new ArrayList<>();

		swipeRefresh = result.findViewById(R.id.swipeRefresh_category_fragment);
		progressBar = result.findViewById(R.id.progressbar_category_fragment);
		categoryGrid = result.findViewById(R.id.recyclerView_category_fragment);

		categoryGrid.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

		// For Grid layout use
		categoryGrid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		categoryGrid.setFocusable(false);

		swipeRefresh.setColorSchemeResources(R.color.toolbar);
		// A refresh still goes through loadCategories, so on the same day it is served from the
		// cache; the swipe spinner is stopped at once, and progressBar shows the actual loading.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// requireActivity() throws if the fragment is no longer attached when the refresh
				// fires.
				if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
					loadCategories();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
				}

				swipeRefresh.setRefreshing(false);
			}
		});

		if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
			loadCategories();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
		}
		// Without this call onCreateOptionsMenu is never invoked and the search item does not
		// appear.
		setHasOptionsMenu(true);
		return result;
	}

	public void loadCategories() {
		// Both lists are cleared first so that a reload does not append duplicate rows.
		categories.clear();
		categoryNames.clear();
		progressBar.setVisibility(View.VISIBLE);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMMM");
		currentDate = dateFormat.format(new Date());
		// Only an entry saved under today's date counts; a null or empty cursor means no usable
		// cache and leads to a download.
		Cursor cursor = database.readCache("cat_list", currentDate);
		if (cursor != null && cursor.moveToFirst()) {
			// getColumnIndex returns -1 when the column is absent, which would make getString
			// fail.
			cachedJson = cursor.getString(cursor.getColumnIndex("jsoncontent"));
			cursor.close();
			try {
				JSONObject object = new JSONObject(cachedJson);
				// The JSON must be an object holding an EBOOK_APP array whose items carry cid,
				// category_name, total_books and category_image as strings.
				JSONArray jsonArray = object.getJSONArray("EBOOK_APP");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject categoryObject = jsonArray.getJSONObject(i);
					String categoryId = categoryObject.getString("cid");
					String categoryName = categoryObject.getString("category_name");
					String categoryCount = categoryObject.getString("total_books");
					String categoryImage = categoryObject.getString("category_image");
					categoryNames.add(categoryObject.getString("category_name"));
					categories.add(new Category(categoryId, categoryName,
							categoryCount, categoryImage));
				}
				// A fresh adapter is set on each load rather than notifying an existing one.
				categoryAdapter = new CategoryAdapter(getActivity(), categories);
				categoryGrid.setAdapter(categoryAdapter);
				progressBar.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			fetchCategories();
	}

	/**
	 * Fetches the category list, parses it, then caches the raw response under today's date.
	 */
	public void fetchCategories() {
		// Clears again because fetchCategories can also be called directly, not just from
		// loadCategories.
		categories.clear();
		categoryNames.clear();
		progressBar.setVisibility(View.VISIBLE);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		currentDate = dateFormat.format(new Date());
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout(100000000);
		asyncHttpClient.get(ApiUrls.categoryListUrl, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The body is decoded with the platform's default charset.
				String response = new String(responseBody);
				try {
					JSONObject object = new JSONObject(response);
					JSONArray jsonArray = object.getJSONArray("EBOOK_APP");
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject categoryObject = jsonArray.getJSONObject(index);
						String categoryId = categoryObject.getString("cid");
						String categoryName = categoryObject.getString("category_name");
						String categoryCount = categoryObject.getString("total_books");
						String categoryImage = categoryObject.getString("category_image");
						categoryNames.add(categoryObject.getString("category_name"));
						categories.add(new Category(categoryId, categoryName,
								categoryCount, categoryImage));
					}
					// The raw body is saved once it has parsed, so a malformed one is not served
					// from the cache for the rest of the day; a failed save is only logged.
					boolean saved = database.saveCache("cat_list", response, currentDate);
					if(saved){
						Log.d("(json cat_list)sqlite","---->insert today"+currentDate);
					}else {
						Log.d("(json latest)sqlite", "------->someting wrong"+currentDate);
					}
					// The grid is filled only after the cache write has been attempted.
					categoryAdapter = new CategoryAdapter(getActivity(), categories);
					categoryGrid.setAdapter(categoryAdapter);
					progressBar.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				progressBar.setVisibility(View.GONE);
				// The context is checked because this callback can arrive after the fragment has
				// been detached.
				if (getContext() != null) Toast.makeText(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
		// Adds the search item whose selection opens showSearchDialog.
		inflater.inflate(R.menu.search_author, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Any item also goes on to the superclass handler, so selecting search does both.
		switch (menuItem.getItemId()) {
			case R.id.ic_searchView:
				showSearchDialog();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Builds the search dialog each time it is opened, from the categoryNames loaded so far.
	 */
	private void showSearchDialog() {
		final Dialog dialog = new Dialog(requireActivity(),
				R.style.Theme_AppCompat_Translucent);
		dialog.setContentView(R.layout.search_cat_dialog);
		final EditText searchInput = dialog.findViewById(R.id.edt_name);
		Button submitButton = dialog.findViewById(R.id.btn_submit);
		ImageView imgClose = dialog.findViewById(R.id.txtClose);
		final Spinner categorySpinner = dialog.findViewById(R.id.spName);
		TextView searchTitle = dialog.findViewById(R.id.text_search_title);

		// The submit handler treats spinner position 0 as "no choice" and subtracts 1 from every
		// other position, so the hint wrapper applied below is expected to add exactly one row
		// before the names.
		ArrayAdapter<String> namesAdapter = new ArrayAdapter<>
				(requireActivity(), R.layout.spinner_item,
						categoryNames);

		namesAdapter.setDropDownViewResource(R.layout.spinner_item);
		// Apply the adapter to the spinner
		categorySpinner.setAdapter(new HintSpinnerAdapter(namesAdapter, R.layout.contact_spinner_row_nothing_selected_cat,
				getActivity()));

		searchInput.setTypeface(BookDownloadUtils.bookTypeface);
		submitButton.setTypeface(BookDownloadUtils.bookTypeface);
		searchTitle.setTypeface(BookDownloadUtils.bookTypeface);

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Both branches apply the same colour, size and typeface to the shown item.
				if (position == 0) {
					((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.search_text));
					((TextView) adapterView.getChildAt(0)).setTextSize(14);
					((TextView) adapterView.getChildAt(0)).setTypeface(BookDownloadUtils.bookTypeface);
				} else {
					((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.search_text));
					((TextView) adapterView.getChildAt(0)).setTextSize(14);
					((TextView) adapterView.getChildAt(0)).setTypeface(BookDownloadUtils.bookTypeface);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String bookName = searchInput.getText().toString();

				// Position 0 is the hint row, so no category has been chosen.
				if (categorySpinner.getSelectedItemPosition() == 0) {
					Toast.makeText(requireActivity(), getString(R.string.please_sel_category), Toast.LENGTH_SHORT).show();
				} else if (!bookName.isEmpty()) {
					Intent searchIntent = new Intent(requireActivity(), CategorySearchActivity.class);
					// Example: spinner position 3 maps to categories.get(2), the third category;
					// this works only because categories and categoryNames share their order.
					searchIntent.putExtra("TypeId", categories.get(categorySpinner.getSelectedItemPosition()-1).getCategoryId());
					searchIntent.putExtra("searchText", bookName);
					startActivity(searchIntent);
					dialog.dismiss();
				} else {
					// An empty name leaves the dialog open and marks the field with an error.
					searchInput.setError(getResources().getString(R.string.please_enter_book));
				}
			}
		});
		dialog.show();
	}
}
