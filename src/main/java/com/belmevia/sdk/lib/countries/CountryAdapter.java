/*
 * Renders a list of countries as single-line text rows, each with a flag drawable. getView reuses
 * the recycled row the list passes in, or inflates the fixed layout when there is none. It then
 * fills in the country's text and flag, and the dial-code choice fixed at construction applies to
 * every row.
 */
package com.belmevia.sdk.lib.countries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevia.sdk.lib.data.adapter.BaseArrayAdapter;
import com.belmevia.sdk.lib.util.NetworkUtil.CountryUtil;
import com.belmevia.sdk.pub.util.SCCountry;

import java.util.List;

public final class CountryAdapter extends BaseArrayAdapter<SCCountry> {

    /**
     * Passed to SCCountry.toString for each row, so every row in one adapter either shows dial
     * codes or shows none.
     */
    private final boolean showDialCode;
    private final int layoutResId;
    private final LayoutInflater inflater;

    public CountryAdapter(Context context, boolean showDialCode, int textViewResourceId, List<SCCountry> objects) {
        // The passed layout id is ignored; a fixed list item layout is used.
        super(context, android.R.layout.simple_list_item_1, objects);
        this.showDialCode = showDialCode;
        this.layoutResId = android.R.layout.simple_list_item_1;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on simple_list_item_1 having a TextView as its root view.
        TextView result;
        if (convertView != null) {
            result = (TextView) convertView;
        } else {
            result = (TextView) this.inflater.inflate(this.layoutResId, parent, false);
        }

        SCCountry country = getItem(position);
        // On a null item the row is returned with whatever text and flag it already carries.
        if (country != null) {
            result.setText(country.toString(this.showDialCode));

            CountryUtil.setFlag(getContext(), result, country, 0);
        }

        return result;
    }

}
