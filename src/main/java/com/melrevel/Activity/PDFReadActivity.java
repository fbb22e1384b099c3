/*
 * Gets the PDF in one of two ways: it downloads the link into the app cache, or it opens the given
 * path directly. Either way the file goes to showPdf, which opens an Android PdfRenderer over it.
 * A RecyclerView adapter draws one page per row on demand. Each bind opens its page, renders it
 * into a white bitmap as wide as the screen, and closes it again. PdfRenderer allows only one open
 * page at a time, and this order keeps that rule. The renderer field is shared by the adapter and
 * onDestroy, which closes it.
 */
package com.melrevel.Activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF book page by page under its title (extras link, toolbarTitle, type). A "link" is
 * downloaded into the cache first; any other type names a file on the device.
 */
public class PDFReadActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView pageList;
    /**
     * Null until showPdf opens a file. It stays null if the download fails or the file cannot be
     * read, which is why onDestroy checks it.
     */
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_read);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        String link = getIntent().getStringExtra("link");
        String type = getIntent().getStringExtra("type");

        toolbar = findViewById(R.id.toolbar_pdf_read);
        toolbar.setTitle(getIntent().getStringExtra("toolbarTitle"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.progressBar_pdf_read);
        pageList = findViewById(R.id.recyclerView_pdf_read);
        pageList.setLayoutManager(new LinearLayoutManager(this));

        if ("link".equals(type)) {
            // The cache file is named after the link's last path segment. Two links ending in the
            // same segment share one file, and the later download replaces it.
            File file = new File(getCacheDir(), Uri.parse(link).getLastPathSegment());
            new AsyncHttpClient().get(link, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // May run after the user has already left the screen; showPdf checks for that.
                    showPdf(file);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PDFReadActivity.this, getResources().getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Any type other than "link", null included, treats link as a path on the device.
            // Writing "link".equals(type) avoids a NullPointerException when the extra is absent.
            showPdf(new File(link));
        }
    }

    private void showPdf(File file) {
        // Hidden first, so that the early returns below also leave no spinner.
        progressBar.setVisibility(View.GONE);
        // Once the activity is destroyed, onDestroy has already run. A renderer opened now would
        // never be closed, so nothing is opened.
        if (isDestroyed()) {
            return;
        }
        try {
            // ParcelFileDescriptor.open throws FileNotFoundException, an IOException, for a
            // missing file. PdfRenderer throws IOException for a file it cannot read as a PDF.
            // Both end in the no-data toast with no adapter set.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            return;
        }
        pageList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView pageView = new ImageView(parent.getContext());
                pageView.setAdjustViewBounds(true);
                // The 8-pixel bottom padding leaves a gap between consecutive pages.
                pageView.setPadding(0, 0, 0, 8);
                pageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(pageView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The row position is the zero-based page index, since the count comes from the
                // same renderer.
                PdfRenderer.Page page = renderer.openPage(position);
                int width = getResources().getDisplayMetrics().widthPixels;
                // The height keeps the page's aspect ratio at screen width. Example: a 612×792
                // page on a 1080-pixel screen gives 1080*792 = 855360, /612 = 1397 after integer
                // division. Multiplying before dividing avoids losing precision early.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A new ARGB_8888 bitmap is transparent, and rendering only draws the page's
                // content. Filling with white first gives each page a white background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page must be closed before the next bind opens another one.
                page.close();
                ((ImageView) holder.itemView).setImageBitmap(bitmap);
            }

            @Override
            public int getItemCount() {
                // The renderer is non-null here, because the adapter is only set after it opened.
                return renderer.getPageCount();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            // Closes the renderer and with it the file it was reading.
            renderer.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // The up arrow acts like the back key.
        return true;
    }
}
