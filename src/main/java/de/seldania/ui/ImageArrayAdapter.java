/*
 * Adapter for a single-choice list whose rows pair an image with a CheckedTextView. getView reuses
 * or inflates the row layout, fills it by position from the parallel entries and imageIds arrays,
 * and checks only the row at selectedIndex.
 */
package de.seldania.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import de.seldania.R;

/**
 * List rows with an image beside a checkable text; the row at the selected index is checked.
 */
public class ImageArrayAdapter extends ArrayAdapter<String> {
    private int resource;
    /**
     * Parallel to entries: imageIds[i] is the image of entry i. It needs at least as many elements
     * as entries, or getView throws.
     */
    private int[] imageIds;
    private int selectedIndex;

    public ImageArrayAdapter(Context context, int resource, String[] entries, int[] imageIds, int selectedIndex) {
        super(context, resource, entries);
        this.resource = resource;
        this.imageIds = imageIds;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflated without attaching, because the list adds the row itself.
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((ImageView) row.findViewById(R.id.image)).setImageResource(imageIds[position]);
        CheckedTextView check = (CheckedTextView) row.findViewById(R.id.check);
        check.setText(getItem(position));
        // Set on every row, recycled ones included, so a reused row that was checked before ends
        // up unchecked.
        check.setChecked(position == selectedIndex);
        return row;
    }
}
