/*
 * Base class for wheel item sources. Subclasses give the count and the text for each index, and
 * getItem turns that text into a view. getItem inflates the layout set by setItemResource and
 * writes into the TextView set by setItemTextResource, so both ids must be set before the first
 * getItem call.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a wheel with its item count and one view per item. Each item view is inflated from the
 * item layout, and its text goes into the text view given by setItemTextResource.
 */
public abstract class WheelAdapter {
    protected final Context context;
    /**
     * Layout id inflated for each new item view; it is 0 until setItemResource is called.
     */
    private int itemResource;
    /**
     * Id of the TextView inside the item layout that receives the text; it is 0 until set.
     */
    private int itemTextResource;

    protected WheelAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * convertView, when given, is an item view from an earlier call and is filled again.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Reusing the view skips inflation. Only the text is rewritten, so a reused view keeps any
        // other state it already had.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemResource, parent, false);
        // The id must name a TextView within the item layout; any other view makes the cast throw
        // ClassCastException.
        TextView text = (TextView) view.findViewById(itemTextResource);
        text.setText(getItemText(index));
        return view;
    }
}
