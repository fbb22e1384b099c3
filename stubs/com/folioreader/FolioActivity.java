// A stand-in for FolioReader's reading screen (FolioReader-Android, which no registry serves), for this
// app's code to run here: a plain screen for the book file FolioReader.openBook was given, showing the
// file's name and path (and the place to read from, when one was set).
package com.folioreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class FolioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(FolioReader.EXTRA_BOOK_PATH);
        String href = getIntent().getStringExtra(FolioReader.EXTRA_READ_HREF);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(this);
        name.setTextSize(22);
        name.setText(path == null ? "" : new File(path).getName());
        layout.addView(name);

        TextView location = new TextView(this);
        location.setText(path);
        layout.addView(location);

        if (href != null && !href.isEmpty()) {
            TextView place = new TextView(this);
            place.setText(href);
            layout.addView(place);
        }

        setTitle(name.getText());
        setContentView(layout);
    }
}
