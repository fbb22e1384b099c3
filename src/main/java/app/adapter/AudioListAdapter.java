/*
 * Binds a list of Audio items to list rows, filling each row's thumbnail, title, date and url
 * text. Rows are styled by position. The first row is always plain. The row passed to
 * setSelectedPosition is bold in one accent color. The row whose index is today's day of month
 * minus one is bold in a second accent color. setSelectedPosition stores the index and calls
 * notifyDataSetChanged, so every visible row is rebound and restyled.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.melrevel.R;
import com.melrevel.Util.App;
import com.melrevel.model.Audio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AudioListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Audio> audios;
    /**
     * Volley image loader taken from the App singleton and handed to NetworkImageView for
     * thumbnails; getView fetches it again if it is null.
     */
    com.android.volley.toolbox.ImageLoader imageLoader = App.getInstance().getImageLoader();
    SimpleDateFormat dateFormat;
    /**
     * Index of the highlighted row. It starts at 0, and getView always draws row 0 plain, so no
     * row looks selected until another index is set.
     */
    int selectedPosition = 0;

    /**
     * Keeps the caller's list by reference, so later changes to it show up after
     * notifyDataSetChanged.
     */
    public AudioListAdapter(Activity activity, List<Audio> audios) {
        this.activity = activity;
        this.audios = audios;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int location) {
        return audios.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the list changes order or
        // size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is looked up on the first bind and reused after that.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A recycled row is reused as it is. Every text and title/rating style below is set on
        // each call, so nothing from the row's earlier item carries over.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_audio, null);
        }
        if (imageLoader == null) {
            imageLoader = App.getInstance().getImageLoader();
        }

        NetworkImageView thumbNail = convertView
                .findViewById(R.id.thumbnail);
        TextView title = convertView.findViewById(R.id.title);
        TextView rating = convertView.findViewById(R.id.rating);
        TextView genre = convertView.findViewById(R.id.genre);
        TextView urlView = convertView.findViewById(R.id.txturl);
        TextView todayView = convertView.findViewById(R.id.txtdate);

        // getting audio data for the row
        Audio audio = audios.get(position);
        // thumbnail image
        thumbNail.setImageUrl(audio.getThumbnailUrl(), imageLoader);
        // title
        title.setText(audio.getTitle());
        // rating
        rating.setText(String.valueOf(audio.getDate()));
        // url and date
        urlView.setText(audio.getUrl());
        todayView.setText(audio.getToday());
        // A new formatter is built on every bind. "dd" gives the two-digit day of month in the
        // default time zone, e.g. "07", which parses to 7 and so gives row 6.
        dateFormat = new SimpleDateFormat("dd");
        // row index of today's entry
        int day = Integer.parseInt(dateFormat.format(new Date()))-1;

        // Branch order sets precedence: row 0 stays plain, and the selected row wins over today's
        // row. Example on the 15th, where day is 14: with selectedPosition 14, row 14 gets the
        // selection color; with selectedPosition 3, row 3 gets the selection color and row 14 gets
        // the day color.
        if (position==0) {
            title.setTypeface(null, Typeface.NORMAL);
            rating.setTypeface(null, Typeface.NORMAL);
            title.setTextColor(Color.parseColor("#000000"));
        }else if (position == selectedPosition) {
            title.setTypeface(null, Typeface.BOLD);
            rating.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Color.parseColor("#f85a40"));
        } else if(position==day) {
            title.setTypeface(null, Typeface.BOLD);
            rating.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Color.parseColor("#00a98f"));
        }else {
            // If on the initial state
            title.setTypeface(null, Typeface.NORMAL);
            rating.setTypeface(null, Typeface.NORMAL);
            title.setTextColor(Color.parseColor("#000000"));
        }


        return convertView;
    }

}
