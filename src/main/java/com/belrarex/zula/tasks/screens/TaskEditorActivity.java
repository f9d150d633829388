/*
 * Edits an existing task or creates a new one from a form. A missing TASK_ID extra means a new
 * task. For an existing task, a StatePickerWidget is also built, in author mode when the task's
 * creator id matches the stored userId and in doer mode otherwise. The doer comes back from
 * NamesPicker through onActivityResult, and the due date comes from an inline DatePicker that
 * hides the state picker while it is open. Done reads the fields on the main thread, then creates
 * or edits the task through TaskTransport in the background and returns the saved task in the
 * result intent. Delete and progress changes arrive through the widget's listener callbacks.
 */
package com.belrarex.zula.tasks.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.tasks.Task;
import com.belrarex.zula.tasks.TaskTransport;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskEditorActivity extends Activity implements StatePickerWidget.OnStatePickerListener {

    private String sessionId;
    private String taskId;
    private String groupId;
    private Task task;
    /**
     * True when the intent carried no TASK_ID. It selects createTask over editTask on save and
     * decides whether a state picker exists.
     */
    private boolean taskIsNew;
    private StatePickerWidget statePicker;
    private String collapseToActivity;
    private Task.UserSpec from;
    /**
     * What Done actually sends as doers: it comes from the task or from NamesPicker, not from the
     * text of the doer field.
     */
    private Task.UserSpec[] doers;

    // visibility of the state picker before the date picker hid it
    private int statePickerVisibility = View.GONE;
    //used to get in and out of the date picker
    private boolean alreadyHidden = false;
    /**
     * Keeps OnDueClicked from inflating a second picker. Only the background trap's click clears
     * it.
     */
    private boolean datePickerOn = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TaskCommon.featureGate(this)) return;

        setContentView(R.layout.task_edit_form);

        //
        //  assemble the basics
        //
        this.sessionId = Session.getInstance().getToken(this);
        // The group id is stamped on every task saved from this form, and is empty if the
        // preference is unset.
        this.groupId = Preferences.getStringPref(this, "nowInGroupId", "");
        // May be null for a new task opened without a replica; the new-task branch below then
        // replaces it.
        this.task = (Task)getIntent().getSerializableExtra(TaskDefines.TASK_SERIALIZABLE);
        this.collapseToActivity = getIntent().getStringExtra(TaskDefines.ACTIVITY_NAME_TO_COLLAPSE_TO);
        this.taskId = getIntent().getStringExtra(TaskDefines.TASK_ID);

        // The current user, with "--" for any missing preference, sent as the creator on each
        // save.
        this.from = new Task.UserSpec(
                Preferences.getStringPref(this, "userId", "--"),
                Preferences.getStringPref(this, "userName", "--")
        );

        boolean authorIAm;
        // initialize according to if the intent suggests we're editing an existing task, or if we're creating a new one.
        authorIAm = this.taskIsNew = (this.taskId == null);
        if (!this.taskIsNew){
            // For an existing task the default is author mode. If the task, its creator spec or
            // the creator's id is null, the NullPointerException is swallowed and authorIAm stays
            // true.
            authorIAm = true;
            try{ //dont crash if the UserId preference doesn't work for some reason
                String myUserId = Preferences.getStringPref(this, "userId", "");
                authorIAm = this.task.getFrom().userId.equals(myUserId);
            } catch(NullPointerException e){/*Workaround*/}
        }

        //
        //  connect the default form elements and listeners
        //
        findViewById(R.id.done_button).setOnClickListener(new OnDoneButton());
        // Closes without setting a result.
        findViewById(R.id.x_button).setOnClickListener(new OnXButton());
        ((EditText) findViewById(R.id.task_added_for_content))
                .setOnClickListener(new OnDoerClicked());
        ((EditText) findViewById(R.id.task_due_content))
                .setOnClickListener(new OnDueClicked());

        if (this.taskIsNew) {
            ((TextView)findViewById(R.id.form_title)).setText(getString(R.string.new_task));

            // A new task that already has a replica keeps its doers; otherwise it starts from an
            // empty Task.
            if (this.task != null){ //if it's a new task and it's got a Task replica -> it was already edited
                this.doers = this.task.getDoers();
            } else this.task = new Task();//if the task isn't edited just make a new empty task
        } else /* (!taskIsNew) */{
            // set up the state staff (only for existing tasks)
            this.statePicker = new StatePickerWidget(this, this, authorIAm);
            // setProgress also redraws the progress buttons in doer mode.
            this.statePicker.setProgress(this.task.getProgress());
            this.doers = this.task.getDoers();
        }
        populateForm();
    }

    private void populateForm() {
        if (this.task != null) {

            final String doers_text = doersPresentableString(this.task.getDoers());
            final String date;

            // A due of 0 is shown as the "soon" string. On save that text fails to parse as a
            // date, so the due goes back as 0 again.
            if (this.task.getDue() == 0) date = getString(R.string.soon);
            else {
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
                date = dateFormat.format(new Date(this.task.getDue()));
            }


            populateField(R.id.task_title_content, task.getTitle());
            populateField(R.id.task_description_content, task.getDescription());
            populateField(R.id.task_due_content, date);
            populateField(R.id.task_added_for_content, doers_text);
        }
    }

    /**
     * Joins names with a bare comma; for example, doers named "first" and "second" give
     * "first,second". Null input gives an empty string.
     */
    private String doersPresentableString(Task.UserSpec[] doers) {

        String doers_text = "";

        if (doers != null) {
            for (int ii = 0; ii < doers.length; ii++) {
                doers_text += ii == 0 ? "" : ",";
                doers_text += doers[ii].name;
            }
        }

        return doers_text;
    }

    /**
     * Starts the activity named by ACTIVITY_NAME_TO_COLLAPSE_TO with CLEAR_TOP. If the name is
     * null or the class lookup fails, the Throwable is swallowed, and finally still hides the
     * keyboard and finishes this screen.
     */
    private void collapseActivityStack() {
        try {
            Intent activityToOpen = new Intent(getApplicationContext(), Class.forName(this.collapseToActivity));
            activityToOpen.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(activityToOpen);
        } catch(Throwable e){
            //something's wrong..
        }finally {
            (new KeyboardUtils(this)).hideKeyboard(findViewById(R.id.task_due_content));
            this.finish();
        }
    }


    private void populateField(int fieldId, String content) {
        final EditText field = (EditText)findViewById(fieldId);
        // Null content becomes an empty field instead of being passed to setText.
        field.setText((content == null) ? "" : content);
    }

    private String collectFromField(int fieldId) {
        final EditText field = (EditText)findViewById(fieldId);
        return field.getText().toString();
    }


    private class OnDueClicked implements View.OnClickListener {
        @Override
        public void onClick(View v){
            //don't open the picker twice
            if (!datePickerOn) {
                datePickerOn = true;
                final RelativeLayout editZoneContainer = (RelativeLayout) findViewById(R.id.edit_item_container);
                final Button focusLossTrap = (Button) findViewById(R.id.task_date_picker_focus_lost_trap);

                // The trap button covers the background while the picker is open; clicking it
                // undoes each step below.
                focusLossTrap.setVisibility(View.VISIBLE);//show the trap while picker is on

                // in order for the user to get out of the date picker we've set a background clickable button
                focusLossTrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreStatePicker(); //showing the picker again
                        editZoneContainer.removeView(findViewById(R.id.date_picker_container));
                        focusLossTrap.setVisibility(View.GONE);
                        datePickerOn = false;
                    }
                });

                // Hides the state picker before the picker layout is added, saving its visibility
                // so the trap's click can restore it.
                hideTaskStatePicker();

                // Inflated without a parent and then added, so the trap's click can remove it by
                // date_picker_container's id.
                editZoneContainer.addView(View.inflate(TaskEditorActivity.this, R.layout.task_due_picker_layout, null));

                openDatePicker(editZoneContainer);
                (new KeyboardUtils(TaskEditorActivity.this)).hideKeyboard(findViewById(R.id.task_due_content));
            }
        }
    }

    private class OnDoerClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Intent pickerIntent = new Intent(TaskEditorActivity.this, NamesPicker.class);
            // The request code is matched in onActivityResult to take the picked member.
            startActivityForResult(pickerIntent, TaskDefines.TASK_LIST_REQUEST_CODE);
        }
    }

    private class OnXButton implements View.OnClickListener {
        @Override
        public void onClick(View v) { TaskEditorActivity.this.finish(); }
    }

    private class OnDoneButton implements View.OnClickListener {

        /**
         * Saved on each click so that a failed save can restore the original text colours.
         */
        private ColorStateList doneColors;

        @Override
        public void onClick(View v) {
            doneColors = ((Button)v).getTextColors();
            ((Button)v).setTextColor(Color.GRAY);
            // Blocks a second save while this one runs. A failed save makes the button clickable
            // again.
            v.setClickable(false);
            (new DoneButtonHandler()).execute();
        }

        /**
         * onPreExecute reads the form on the main thread; doInBackground then works only from
         * these copied strings.
         */
        private class DoneButtonHandler extends AsyncTask<Object, Object, Exception> {

            private String dueText;
            private String titleText;
            private String descriptionText;

            @Override
            protected void onPreExecute() {
                dueText = collectFromField(R.id.task_due_content);
                titleText = collectFromField(R.id.task_title_content);
                descriptionText = collectFromField(R.id.task_description_content);
            }

            @Override
            protected Exception doInBackground(Object... params) {

                // Due stays null when the text does not parse in the locale date format, and is
                // then sent as 0.
                Date dueDate = null;

                final java.text.DateFormat dateFormat =
                        DateFormat.getDateFormat(TaskEditorActivity.this);

                try {
                    dueDate = dateFormat.parse(dueText);
                } catch (ParseException e) {
                    // don't handle this exception
                }

                // at this point, the form should be collected, and the various parts of this function should proceed as normal.
                final Task editedTask = new Task(
                        groupId,
                        titleText, descriptionText,
                        doers, (dueDate != null) ? dueDate.getTime() : 0L,
                        (statePicker != null) ? statePicker.getProgress() : Task.Progress.Assigned ,
                        from
                );

                // The task built above takes the widget's progress, or Assigned for a new task
                // with no picker, and uses the doers array rather than the field's text.
                final TaskTransport taskTransport = new TaskTransport();

                // here we try to save the data, and upon positive response, go back to previous activity.
                try {
                    if (taskIsNew) {
                        // If createTask returns null, taskId and task keep their old values and
                        // the save still reports success with that task.
                        final Pair<String, Task> taskFrame = taskTransport.createTask(sessionId, editedTask);
                        if (taskFrame != null) {
                            taskId = taskFrame.first;
                            task = taskFrame.second;
                        }
                    } else /*(!taskIsNew) */{
                        // The form's task replaces the current one first, so the editTask
                        // arguments and the result both fall back to it when the server returns
                        // null.
                        TaskEditorActivity.this.task = editedTask;
                        final Task returnFrame = taskTransport.editTask(
                                sessionId, taskId,
                                task.getProgress(),
                                task.getTitle(), task.getDescription(),
                                task.getDoers(), task.getDue()
                        );
                        if (returnFrame != null)
                            TaskEditorActivity.this.task = returnFrame;
                    }
                    return null; //Returning null if everything was done
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                if (exception == null) { // if there was no error
                    Intent resultIntent = new Intent();
                    // The caller receives the saved task as a Serializable extra under
                    // TASK_SERIALIZABLE.
                    resultIntent.putExtra(TaskDefines.TASK_SERIALIZABLE, TaskEditorActivity.this.task);
                    TaskEditorActivity.this.setResult(RESULT_OK, resultIntent);
                    TaskEditorActivity.this.finish();
                } else {
                    // Undoes the greying and the click block set in onClick so the user can try
                    // again.
                    final Button doneButton = (Button) findViewById(R.id.done_button);
                    doneButton.setTextColor(doneColors);
                    doneButton.setClickable(true);
                    SimpleDialogue.show(TaskEditorActivity.this, "error" , "Can't save task");
                }
            }
        }
    }



    /**
     * This handles the delete while in author mode.
     */
    @Override
    public void onDelete() {
        (new AsyncTask<String, Object, Exception>() {
            // params[0] is the session token and params[1] the task id, in the order passed to
            // execute below.
            @Override
            protected Exception doInBackground(String... params) {
                final TaskTransport transport = new TaskTransport();
                try {
                    boolean succeeded = transport.deleteTask(params[0], params[1]);
                    // A false result becomes an exception so both kinds of failure take the same
                    // path in onPostExecute.
                    return succeeded ? null : new RuntimeException("delete fails");
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e == null) {
                    // After a delete this screen is left through collapseActivityStack rather than
                    // with a result.
                    collapseActivityStack();
                } else {
                    SimpleDialogue.show(TaskEditorActivity.this, "Error!", "Delete fails");
                }
            }
        }).execute(this.sessionId, this.taskId);
    }

    /**
     * Sends only the new progress, with nulls for the other fields, and copies the returned
     * progress into the task. The widget has already shown the new selection, and on failure only
     * a dialog appears.
     */
    @Override
    public void onProgressSelected(Task.Progress newProgress) {
        (new AsyncTask<Object, Object, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                Task returnedTask;
                final TaskTransport transport = new TaskTransport();
                try {
                    returnedTask = transport.editTask(
                        ((String) params[0]), ((String) params[1]),
                        ((Task.Progress) params[2]), null, null,
                        null, null
                    );
                    TaskEditorActivity.this.task.setProgress(returnedTask.getProgress());
                    return null; //Returning null if everything was done
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e != null) {
                    SimpleDialogue.show(TaskEditorActivity.this, "Error!", "Update fails");
                }
            }
        }).execute(this.sessionId, this.taskId, newProgress);
    }

    /**
     * Handle picker results. This includes doers picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from the doer picker counts; a cancel leaves the doers as they were.
        // The single picked member replaces any earlier doers.
        if (requestCode == TaskDefines.TASK_LIST_REQUEST_CODE && resultCode == RESULT_OK) {
            this.doers =
                    new Task.UserSpec[]{new Task.UserSpec(
                            data.getStringExtra(TaskDefines.USER_ID),
                            data.getStringExtra(TaskDefines.USER_NAME)
                    )};
            populateField(R.id.task_added_for_content, doersPresentableString(this.doers));
        }
    }

    private void restoreStatePicker() {
        if (this.statePicker != null) {
            // Brings back the visibility saved by hideTaskStatePicker and allows the next hide to
            // save again.
            this.statePicker.setVisibility(this.statePickerVisibility);
            alreadyHidden = false;
        }
    }

    private void hideTaskStatePicker(){
        // alreadyHidden keeps a second hide from saving GONE over the visibility that was really
        // there before.
        if (this.statePicker != null && !alreadyHidden) {
            this.statePickerVisibility = this.statePicker.getVisibility();
            this.statePicker.setVisibility(View.GONE);
            alreadyHidden = true;
        }
    }

    private void openDatePicker(View pickerOpeningRootView){
        final DatePicker datePicker = (DatePicker)pickerOpeningRootView.findViewById(R.id.date_picker);
        // The initial date comes from the task's stored due, or today when it is 0, not from the
        // due field's current text.
        Date intialDate = (dueIsKosher()) ? new Date(task.getDue()) : new Date();
        final GregorianCalendar gcalNow = new GregorianCalendar();
        gcalNow.setTime(intialDate);

        // GregorianCalendar's MONTH is zero-based, like DatePicker's month, so it is passed
        // unchanged.
        datePicker.init(
                gcalNow.get(GregorianCalendar.YEAR),
                gcalNow.get(GregorianCalendar.MONTH),
                gcalNow.get(GregorianCalendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        //show the picked date in the due field
                        final GregorianCalendar gcalDueDate =
                                new GregorianCalendar(year, monthOfYear, dayOfMonth);

                        final Date dueDate = gcalDueDate.getTime();

                        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(TaskEditorActivity.this);

                        ((EditText) findViewById(R.id.task_due_content))
                                .setText(dateFormat.format(dueDate));
                    }
                }
        );
    }

    private boolean dueIsKosher(){
        // Zero is the "no due date" value, which is shown as "soon".
        return ((this.task != null) && (this.task.getDue() != 0));
    }
}
