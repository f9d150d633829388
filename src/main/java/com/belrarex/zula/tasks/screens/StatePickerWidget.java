/*
 * Builds one of two controls inside the activity's edit_item_container: a delete button in author
 * mode, or three progress buttons (declined, in progress, completed) otherwise. Clicks are
 * forwarded to the OnStatePickerListener, and a progress click also stores the new progress and
 * redraws the buttons so the chosen one shows its selected image. The mode is fixed at
 * construction, so after the constructor exactly one of deleteButton and progressPicker is
 * non-null. The activity's layout must already be set, since the constructor looks up the
 * container by id.
 */
package com.belrarex.zula.tasks.screens;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belrarex.zula.R;
import com.belrarex.zula.tasks.Task;

/**
 * A tidy UI class to allow selection of a task's progress, or deletion of the task by its author.
 * The API is about as minimal as can ever be.
 */
class StatePickerWidget {

    /**
     * We expect our "creating activity" to be implementing this interface.
     */
    public interface OnStatePickerListener {
        public void onProgressSelected(Task.Progress newProgress);
        public void onDelete();
    }


    // Only one of these is created, depending on the mode.
    private Button deleteButton;
    private View progressPicker;
    /**
     * Decides which setup runs and whether refresh touches the progress buttons.
     */
    private final boolean authorMode;

    /**
     * Stays Assigned until setProgress is called. In that state refresh highlights the dismiss
     * button with the not-started image.
     */
    private Task.Progress progress = Task.Progress.Assigned;

    private final RelativeLayout container;
    private OnStatePickerListener delegate;
    private final Activity activity;

    public int getVisibility() {
        // Reports the visibility of whichever control exists, and GONE when neither does.
        return this.progressPicker != null ? this.progressPicker.getVisibility() : (this.deleteButton != null ? this.deleteButton.getVisibility() : View.GONE);
    }

    /**
     * Toggles only the inner control, unlike setVisible, which toggles the whole container.
     */
    public void setVisibility(int visibility) {
        if (this.progressPicker != null) this.progressPicker.setVisibility(visibility);
        if (this.deleteButton != null) this.deleteButton.setVisibility(visibility);
    }


    StatePickerWidget(final Activity activity, OnStatePickerListener delegate, boolean authorMode) {

        this.delegate = delegate;
        this.authorMode = authorMode;
        this.activity = activity;

        // get the container for our widget
        this.container = (RelativeLayout)activity.findViewById(R.id.edit_item_container);

        if (authorMode) setupAuthorMode();
        else setupDoerMode();
    }


    public void setVisible(int visibility) {
        this.container.setVisibility(visibility);
    }

    /**
     * Set the task progress to dynamically rectify the UI.
     * @param newProgress The new task's progress.
     */
    public void setProgress(Task.Progress newProgress) {
        this.progress = newProgress;
        refresh();
    }

    /**
     * @return The currently selected progress.
     */
    public Task.Progress getProgress() {
        return progress;
    }


    private void setupDoerMode() {

        // grab the view and its elements.
        this.progressPicker = View.inflate(this.activity, R.layout.task_state_selector, this.container);
        // View.inflate with a root attaches the layout to the container and returns the container,
        // so this line narrows the field to the widget view itself.
        this.progressPicker = progressPicker.findViewById(R.id.task_state_selector_widget);

        final ImageButton dissmissButton = (ImageButton)this.progressPicker.findViewById(R.id.task_progress_dismiss_button);
        final ImageButton progressButton = (ImageButton)progressPicker.findViewById(R.id.task_progress_in_progress_button);
        final ImageButton completeButton = (ImageButton)progressPicker.findViewById(R.id.task_progress_complete_button);

        dissmissButton.setOnClickListener(new OnStateClicked(Task.Progress.Declined));
        progressButton.setOnClickListener(new OnStateClicked(Task.Progress.InProgress));
        completeButton.setOnClickListener(new OnStateClicked(Task.Progress.Completed));

    }

    private void refresh() {
        // In author mode progressPicker is null, so this guard keeps setProgress from
        // dereferencing it there.
        if (!this.authorMode) { //if it a doer mode we need to update the selected progress flag
            final ImageButton dissmissButton = (ImageButton)this.progressPicker.findViewById(R.id.task_progress_dismiss_button);
            final ImageButton progressButton = (ImageButton)progressPicker.findViewById(R.id.task_progress_in_progress_button);
            final ImageButton completeButton = (ImageButton)progressPicker.findViewById(R.id.task_progress_complete_button);
            //set the drawable
            int identifier;
            // Example: for InProgress the dismiss button gets task_status_declined, the progress
            // button task_status_started_selected and the complete button task_status_complete.
            // Assigned has no button of its own and is shown by the not-started image on the
            // dismiss button.
            if (progress == Task.Progress.Assigned) identifier = R.drawable.task_status_notstarted_selected;
            else if (progress == Task.Progress.Declined) identifier = R.drawable.task_status_declined_selected;
            else identifier = R.drawable.task_status_declined;
            dissmissButton.setImageResource(identifier);

            if (progress == Task.Progress.InProgress) identifier = R.drawable.task_status_started_selected;
            else identifier = R.drawable.task_status_started;
            progressButton.setImageResource(identifier);

            if (progress == Task.Progress.Completed) identifier = R.drawable.task_status_completed_selected;
            else identifier = R.drawable.task_status_complete;
            completeButton.setImageResource(identifier);
        }
    }

    private void setupAuthorMode() {
        // As in doer mode, inflate returns the container, so findViewById picks out the button.
        this.deleteButton = (Button)android.view.View.inflate(this.activity, R.layout.task_delete_button_layout, this.container)
                .findViewById(R.id.task_delete_button);
        this.deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatePickerWidget.this.delegate.onDelete();
            }
        });
    }


    private class OnStateClicked implements View.OnClickListener {

        Task.Progress newState;

        private OnStateClicked(Task.Progress newState) {
            this.newState = newState;
        }

        @Override
        public void onClick(View v) {
            // The listener hears of the change first. The local progress and images then update
            // whatever the listener's own outcome turns out to be.
            StatePickerWidget.this.delegate.onProgressSelected(this.newState);
            setProgress(this.newState);
        }
    }

}
