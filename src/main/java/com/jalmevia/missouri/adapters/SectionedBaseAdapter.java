package com.jalmevia.missouri.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list made of sections: each section's header view followed by its rows. Subclasses answer per
 * section and row; this class maps list positions onto them.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    protected final Context _context;
    protected final Activity _activity;

    public SectionedBaseAdapter(Activity activity) {
        _context = activity;
        _activity = activity;
    }

    protected abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    /** The section at a list position and the row inside it, -1 for the section's header. */
    private int[] locate(int position) {
        int section = 0;
        // Each section takes getCountForSection + 1 positions, header first. With counts 2 and 3,
        // position 3 gives {1, -1} (section 1's header) and position 5 gives {1, 1}. Position must
        // be below getCount().
        while (position > getCountForSection(section)) {
            position -= getCountForSection(section) + 1;
            section++;
        }
        return new int[] {section, position - 1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // The +1 is the header, so an empty section still takes one position.
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        // Header positions have no item.
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        // Headers all report ID 0.
        return at[1] < 0 ? 0 : getItemId(at[0], at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
    }

    /** Headers take the one type after the rows' types. */
    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Row types must stay in 0..getItemViewTypeCount()-1, or they clash with the header type.
        return at[1] < 0 ? getItemViewTypeCount() : getItemViewType(at[0], at[1]);
    }

    @Override
    public int getViewTypeCount() {
        // The one extra type is the headers'.
        return getItemViewTypeCount() + 1;
    }
}
