/*
 * Keeps a set of selected positions beside the ArrayAdapter's items and redraws the list whenever
 * that set changes. Subclasses read isSelected and getSelectionColor while binding rows.
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.aldaro.indoorcyclingworkout.R;

/**
 * An ArrayAdapter that automatically handles a selection state of its items
 */
public class SelectableArrayAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Holds only true entries keyed by position, so size() counts the selected items and keyAt
	 * walks them in ascending position order.
	 */
	private SparseBooleanArray selection = new SparseBooleanArray();
    private int selectionColor;

	public SelectableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
        selectionColor = context.getResources().getColor(R.color.itemSelectionColor);
	}

    public void toggle(int position) {
        // A missing key reads as false, so toggling an unselected position selects it.
        setSelected(position, !selection.get(position));
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectOnly(int position) {
        // clear alone does not notify; setSelected refreshes once for both steps.
        selection.clear();
        setSelected(position, true);
    }

    public void setSelected(int position, boolean value) {
        if (value) {
            selection.put(position, value);
        } else {
            selection.delete(position);
        }
        notifyDataSetChanged();
    }
	
	public ArrayList<T> getSelectedItems() {
		int n = selection.size();
		ArrayList<T> selected = new ArrayList<T>(n);
		for(int i=0; i<n; i++) {
			int position = selection.keyAt(i);
			selected.add(getItem(position));
		}
		return selected;
	}

    public boolean isSelected(int position) {
        return selection.get(position);
    }

    public int getSelectionColor() {
        return selectionColor;
    }
}
