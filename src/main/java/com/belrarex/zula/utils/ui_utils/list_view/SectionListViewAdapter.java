package com.belrarex.zula.utils.ui_utils.list_view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The core ListView abstraction to avoid mindless copy-paste of the structure if sectioned lists
 *
 */
public abstract class SectionListViewAdapter<T> extends BaseAdapter {

    /**
     * Running total of rows across sections, counting each shown title as a row. Only addItems
     * updates it, so later changes to an items list are not reflected.
     */
    protected int overallCount = 0;

    protected ArrayList<Section> sections = new ArrayList<Section>();

    private final WeakHashMap<View, Item> rowData = new WeakHashMap<View, Item>();



    /**
     * For easier chaining
     * @param title
     * @param items
     * @return
     */
    public SectionListViewAdapter addItems(String title, ArrayList<? extends T> items){
        Section section = new Section(title, items);
        sections.add(section);
        // For example, sections "A" with 3 items and "B" with 2 items give 4 + 3 = 7 rows.
        overallCount += section.overallSize();
        return this;
    }




    @Override
    public int getCount() {
        return overallCount;
    }

    @Override
    public Item getItem(int position) {
        //NOTE: sections are: {title item, <items>, title item, <items>} so we get item take a title issue in
        Item item = null;
        // Global positions become section-local by subtracting the sizes of earlier sections. With
        // sizes 4 and 3, position 5 is local index 1 in the second section, its first item.
        int prevCount = 0;
        for(Section section : sections){
                item = section.get(position - prevCount);
                if(item != null)
                    return item;

            prevCount += section.overallSize();
        }
        // Null when the position is past every section.
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public  View getView(int position, View convertView, ViewGroup parent){

        Item data = getItem(position);

        // The view is rebuilt when it is missing, untagged, or was built for the other row type
        // (title vs item).
        boolean needsSetup = convertView == null ||
                rowData.get(convertView) == null
                || rowData.get(convertView).isTitle != data.isTitle;

        if(data.isTitle){
            convertView = setupTitle(position, (TitleItem)data, convertView, parent, needsSetup);
            // Stores the row data so the next reuse of this view can compare isTitle.
            rowData.put(convertView, data);
        } else{
            convertView = setupItem(position, (ListItem)data, convertView, parent, needsSetup);
            rowData.put(convertView, data);
        }
        return convertView;
    }


    /**
     * Given the data for the rows view (need not reset all data if fields are already valid)
     * @param position
     * @param item
     * @param convertView
     * @param parent
     * @param isStale Whether the view is missing or was built for the other row type and must be rebuilt
     * @return
     */
    protected abstract View setupTitle(int position, TitleItem item, View convertView, ViewGroup parent, boolean isStale);

    /**
     * Given the data for the rows view (need not reset all data if fields are already valid)
     * @param position
     * @param item
     * @param convertView May be <code>null</code>
     * @param parent
     * @param isStale Whether the view is missing or was built for the other row type and must be rebuilt
     * @return
     */
    protected abstract View setupItem(int position, ListItem item, View convertView, ViewGroup parent, boolean isStale);


    /*
    Structure for the ListView
     */
    public class Section{
        protected String title;
        protected ArrayList<? extends T> items;

        public Section(String title, ArrayList<? extends T> items) {
            this.title = title;
            this.items = items;
        }

        /**
         *
         * @return The number of rows + 1 for a valid title
         */
        public int overallSize(){
            // A title counts as a row only when StrUtils.allValid accepts it. A null items list
            // counts as zero.
            return (StrUtils.allValid(title) ? 1 : 0) + (items != null ? items.size() : 0);
        }

        /**
         * Transforms Local index to SectionIndex
         * @param index
         * @return The Item at that index of <code>null</code> if index is out of range
         */
        public Item get(int index){
            // Out-of-range indexes return null, which tells getItem to move on to the next
            // section.
            if(index < 0 || index >= overallSize())
                return null;
            int titleOffset = StrUtils.allValid(title) ? 1 : 0;
            // With a title, index 0 is the title and index 3 maps to items.get(2). A new wrapper
            // is created on every call.
            return index < titleOffset ? new TitleItem(title) : new ListItem(items.get(index - titleOffset));
        }

        public String getTitle() {
            return title;
        }
    }


    /**
     * isTitle is false unless a TitleItem sets it. getView relies on it to pick setupTitle or
     * setupItem and to cast.
     */
    public class Item{
        protected boolean isTitle;
    }

    public class TitleItem extends Item{
        protected String title;

        public TitleItem(String title) {
            this.title = title;
            this.isTitle = true;
        }

        public String getTitle() {
            return title;
        }
    }

    public class ListItem extends  Item{
        protected T item;

        public ListItem(T object) {
            this.item = object;
        }

        public T getItem() {
            return item;
        }
    }
}
