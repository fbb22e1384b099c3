/*
 * Wraps an existing SpinnerAdapter and adds a hint row ahead of its items, translating every
 * position by one before delegating. Data-set observers are registered on the wrapped adapter, so
 * its change notifications reach the spinner directly. When the wrapped adapter is empty the count
 * is zero, so the hint row disappears too.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

// Position 0 shows a hint row; the wrapped adapter's items follow, shifted by one.
public class HintSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    protected SpinnerAdapter wrapped;

    protected LayoutInflater inflater;
    protected int nothingResource, dropDownResource;
    protected Context context;

    public HintSpinnerAdapter(SpinnerAdapter wrapped, int nothingResource, Context context) {
        // A drop-down resource of -1 means the hint row gets a blank View in the drop-down list.
        this(wrapped, nothingResource, -1, context);
    }

    public HintSpinnerAdapter(SpinnerAdapter wrapped, int nothingResource, int dropDownResource, Context context) {
        this.wrapped = wrapped;
        this.context = context;
        this.nothingResource = nothingResource;
        this.dropDownResource = dropDownResource;
        inflater = LayoutInflater.from(context);
    }

    protected View makeDropDownView(ViewGroup parent) {
        return inflater.inflate(dropDownResource, parent, false);
    }

    protected View makeNothingView(ViewGroup parent) {
        return inflater.inflate(nothingResource, parent, false);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        int count = wrapped.getCount();
        // Example: 3 wrapped items give a count of 4, while 0 wrapped items give 0, not 1.
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : wrapped.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Position 0 yields id -1; position 2 maps to the wrapped adapter's id for index 1.
        return position >= 1 ? wrapped.getItemId(position - 1) : position - 1;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            return makeNothingView(parent);
        } else {
            // Passes null as the convert view because, with a single view type, the offered view
            // could be the hint layout, which the wrapped adapter cannot reuse.
            return wrapped.getView(position - 1, null, parent);
        }
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            return dropDownResource == -1 ? new View(context) : makeDropDownView(parent);
        }
        return wrapped.getDropDownView(position - 1, null, parent);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The hint row is disabled so it cannot be picked from the drop-down; hence not all items
        // are enabled.
        return position != 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
