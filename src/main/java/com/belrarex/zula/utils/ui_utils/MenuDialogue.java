/*
 * Collects menu items, each a caption, an optional icon resource and a listener, and shows them as
 * an AlertDialog list. show wraps the item list in an adapter that tints the text and adds the
 * icon. A tap looks up the item at the tapped index and calls its listener with the item's
 * caption. Each show call builds a new dialog from the current items.
 */
package com.belrarex.zula.utils.ui_utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrarex.zula.R;

import java.util.ArrayList;

public class MenuDialogue {
    private Context context;
    private String title;

    public interface OnSelectionListener {
        void onSelection(String caption);
    }

    public static class DummyOnSelectionListener implements OnSelectionListener {
        @Override
        public void onSelection(String caption) {
        }
    }

    public static class Item {
        public final String text;
        public final int icon;
        public final OnSelectionListener listener;

        /**
         * icon is unboxed into an int, so a null icon throws NullPointerException.
         */
        public Item(String text, Integer icon, OnSelectionListener listener) {
            this.text = text;
            this.icon = icon;
            this.listener = listener;
        }

        @Override
        public String toString() {
            // ArrayAdapter fills the text view from toString, so this is what each row shows.
            return text;
        }
    }

    private class MenuItemAdapter extends ArrayAdapter<Item> {
        final int compoundDrawablePadding;

        public MenuItemAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<Item> items) {
            super(context, layoutResourceId, textViewResourceId, items);
            // The gap between icon and text is 2 mm, converted to pixels once per adapter.
            compoundDrawablePadding = (int) SizesUtils.toPixels(context, SizesUtils.Unit.MM, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setTextColor(context.getResources().getColor(R.color.solid_purple));
            // An icon of 0 means no left drawable, which is what add without an icon passes.
            textView.setCompoundDrawablesWithIntrinsicBounds(items.get(position).icon, 0, 0, 0);
            textView.setCompoundDrawablePadding(compoundDrawablePadding);
            return view;
        }
    }

    private class OnItemSelectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // The dialog index matches the item's place in items; an item without a listener does
            // nothing.
            Item menuItem = items.get(item);
            if (menuItem.listener != null) {
                menuItem.listener.onSelection(menuItem.text);
            }
        }
    }

    private ArrayList<Item> items = new ArrayList<>();

    public MenuDialogue(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public MenuDialogue add(String caption, OnSelectionListener listener) {
        return add(caption, 0, listener);
    }

    public MenuDialogue add(String caption, int iconResId, OnSelectionListener listener) {
        items.add(new Item(caption, iconResId, listener));
        return this;
    }

    /**
     * Returns the list itself, so any change shows up in the next show call.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    public MenuDialogue show() {
        MenuItemAdapter listAdapter = new MenuItemAdapter(context, android.R.layout.select_dialog_item, android.R.id.text1, items);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(listAdapter, new OnItemSelectListener())
                .show();

        return this;
    }

}
