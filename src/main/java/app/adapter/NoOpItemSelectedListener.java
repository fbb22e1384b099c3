package app.adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner listener that ignores both a new selection and the loss of one.
 */
public class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public NoOpItemSelectedListener() {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

}
