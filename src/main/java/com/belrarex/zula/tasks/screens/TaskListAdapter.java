/*
 * Feeds the task ListView from a flat list of row descriptors: a "For me" header followed by the
 * incoming category, then an "Other" header followed by the other category. Within each category,
 * tasks are grouped as assigned, in progress and complete, and each group is sorted by due date.
 * The constructor starts ListFetcher, which fills the descriptors off the UI thread and then
 * reports through Delegate.onReady. getView chooses a separator or task cell for each descriptor,
 * and getTaskAtListPosition maps a row back to its id and task.
 */
package com.belrarex.zula.tasks.screens;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.tasks.Task;
import com.belrarex.zula.tasks.TaskListing;
import com.belrarex.zula.tasks.TaskTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaskListAdapter extends BaseAdapter {

    public interface Delegate {
        void onReady(Exception e);
    }

    /**
     * A descriptor is either a separator, marked by a non-null dummyLabel, or a task row;
     * indexInRealList counts task rows only, so the first task, at row 1 after the "For me"
     * header, has index 0.
     */
    private class ItemDescriptor {
        String dummyLabel;
        String taskId;
        Task task;
        int indexInRealList;

        private boolean isDummy() {
            return dummyLabel != null;
        }

        private ItemDescriptor(String label) {
            dummyLabel = label;
        }

        private ItemDescriptor(int indexInRealList, String taskId, Task task) {
            this.indexInRealList = indexInRealList;
            this.taskId = taskId;
            this.task = task;
        }
    }

    private final Context context;
    /**
     * Filled by ListFetcher on the background thread before the delegate is told the load is
     * ready.
     */
    private ArrayList<ItemDescriptor> viewDescriptors = new ArrayList<>();

    public TaskListAdapter(Context context, String sessionId, String groupId, Delegate delegate) {
        this.context = context;
        // The argument order (session, group, delegate) must match the casts in doInBackground.
        new ListFetcher().execute(sessionId, groupId, delegate);
    }

    //BoilerPlate methods required by ListView
    @Override
    public int getCount() {
        return viewDescriptors.size();
    }

    @Override
    public Object getItem(int i) {
        return viewDescriptors.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemDescriptor desc = (ItemDescriptor) getItem(i);

        // Separator cells are recognised by their root id; a recycled view of the other kind is
        // dropped and a fresh layout is inflated.
        boolean needToRebuild = view == null ||
                                desc.isDummy() && view.getId() != R.id.list_separator_container ||
                                !desc.isDummy() && view.getId() == R.id.list_separator_container;
        if (needToRebuild) {
            int layoutId_ = desc.isDummy() ? R.layout.list_separator_cell : R.layout.task_list_item;
            view = View.inflate(context, layoutId_, null);
        }

        if (desc.isDummy()) {
            TextView lblContent = (TextView) view.findViewById(R.id.list_separator_text);
            lblContent.setText(desc.dummyLabel);
        } else {
            TextView cellTime = (TextView) view.findViewById(R.id.lblTime);
            cellTime.setText(presentableTime(desc.task.getDue()));

            TextView cellContent = (TextView) view.findViewById(R.id.lblTitle);
            cellContent.setText(desc.task.getTitle());

            //reload task image
            ImageView cellImage = (ImageView) view.findViewById((R.id.imgImage));
            cellImage.setImageResource(imageResourceForState(desc.task.getProgress()));

        }

        // A clickable separator absorbs the tap, so ListView delivers item clicks only for the
        // non-clickable task rows.
        view.setClickable(desc.isDummy());

        return view;
    }

    public Pair<String, Task> getTaskAtListPosition(int pos) {
        ItemDescriptor descriptor = (ItemDescriptor) getItem(pos);
        // Separator rows map to null, and callers must check for it.
        return descriptor.isDummy() ? null : new Pair<>(descriptor.taskId, descriptor.task);
    }

    private class ListFetcher extends AsyncTask<Object, Object, Exception> {
        private Delegate delegate;
        @Override
        protected Exception doInBackground(Object... params) {
            Exception e = null;

            TaskTransport taskTransport = new TaskTransport();
            String session = (String) params[0];
            String groupId = (String) params[1];
            delegate = (Delegate)params[2];
            try {
                TaskListing taskListing = taskTransport.listTasks(session, groupId, null, true);
                int index = 0;
                // Clearing first means each fetch rebuilds the rows from empty.
                viewDescriptors.clear();
                viewDescriptors.add(new ItemDescriptor( "For me"));
                // The index keeps counting across both categories rather than restarting after the
                // "Other" header.
                index = addCategoryToList(index, taskListing.incoming);
                viewDescriptors.add(new ItemDescriptor("Other"));
                index = addCategoryToList(index,taskListing.other);

            } catch (Exception ex) {
                e = ex;
            }

            return e;
        }

        private int addCategoryToList(int index, TaskListing.TaskListCategory cat) {
            index = addAllItems(index, cat.assigned);
            index = addAllItems(index, cat.inProgress);
            return addAllItems(index, cat.complete);
        }

        private int addAllItems(int index, HashMap<String, Task> items) {
            ArrayList<Map.Entry<String, Task>> list = new ArrayList<Map.Entry<String, Task>>(items.entrySet());
            //Sort by due date, tasks without a due date go last
            Comparator<Map.Entry<String, Task>> c = new Comparator<Map.Entry<String, Task>>(){
                @Override
                public int compare(Map.Entry<String, Task> t1, Map.Entry<String, Task> t2) {
                    long t1d = t1.getValue().getDue(), t2d = t2.getValue().getDue();
                    // A due value of 0 sorts after any positive value, and other values sort
                    // ascending, so dues 0, 200 and 100 come out as 100, 200, 0.
                    return t1d == 0 && t2d > 0 ? 1 : t1d > 0 && t2d == 0 ? -1 : t1d < t2d ? -1 : t1d > t2d ? 1 : 0;
                }
            };
            Collections.sort(list, c);

            for (Map.Entry<String, Task> entry : list) {
                viewDescriptors.add(new ItemDescriptor(index++, entry.getKey(), entry.getValue()));
            }

            return index;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // onPostExecute runs on the UI thread with the caught exception, or with null after a
            // successful load.
            if (delegate != null)
                delegate.onReady(e);
        }
    }

    private int imageResourceForState(Task.Progress state) {
        // Any progress value other than the four named ones, including null, gets the deleted
        // icon.
        return state == Task.Progress.Assigned ? R.drawable.tasks_list_notstarted_icon__2x :
                state == Task.Progress.InProgress ?  R.drawable.tasks_list_started_icon__2x :
                state == Task.Progress.Completed ? R.drawable.tasks_list_complete_icon__2x :
                state == Task.Progress.Declined ? R.drawable.task_status_declined__2x :
                R.drawable.tasks_list_deleted_icon;
    }

    private String presentableTime(double time) {
        String dueTimeDescription;
        // A due value of 0 is shown as the "soon" string, as in the task info screen.
        if (time == 0) { //date not defined
            dueTimeDescription = context.getString(R.string.soon);
        } else {
            Date date = new Date((long) time);
            java.text.DateFormat format = DateFormat.getDateFormat(context);
            dueTimeDescription = format.format(date);
        }

        return dueTimeDescription;
    }
}
