package com.belrarex.zula.utils.ui_utils;

import android.content.Context;

/**
 * An untitled list of options, each with an optional icon, that runs the chosen option's action.
 * It is shown through MenuDialogue.
 */
public class OptionsSelectionDialogue {
    private final Context context;

    public static class Item {
        final int iconResId;
        final String caption;
        final Runnable action;

        /**
         * An icon id of 0 means no icon.
         */
        public Item(int iconResId, String caption, Runnable action) {
            this.iconResId = iconResId;
            this.caption = caption;
            this.action = action;
        }
    }

    public OptionsSelectionDialogue(Context context) {
        this.context = context;
    }

    public void show(Item... items) {
        MenuDialogue menu = new MenuDialogue(context, null);
        for (final Item item : items) {
            menu.add(item.caption, item.iconResId, new MenuDialogue.OnSelectionListener() {
                @Override
                public void onSelection(String caption) {
                    item.action.run();
                }
            });
        }
        menu.show();
    }
}
