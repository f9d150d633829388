/*
 * Constants shared by the task screens: string keys for intent extras and integer request codes.
 * USER_ID and USER_NAME carry NamesPicker's result, and TASK_LIST_REQUEST_CODE tags the
 * doer-picker request.
 */
package com.belrarex.zula.tasks.screens;

public class TaskDefines {
    // intent extras keys
    public static final String TASK_SERIALIZABLE = "taskSerializable";
    public static final String USER_ID = "User Id";
    public static final String USER_NAME = "User name";
    public static final String MISSING_PARAMS_EXCEPTION_NAME = "MISSING PARAMS";
    public static final String ERROR_IN_INITIALIZATION = "Error in initialization";

    public static final String ACTIVITY_NAME_TO_COLLAPSE_TO = "ActivityNameToCollapseTo";
    public static final String TASK_ID = "TaskId";



    public static final int TASK_LIST_REQUEST_CODE = 1;
    public static final int TASK_EDIT_REQUEST_CODE = 2;
    public static final int TASK_INFO_REQUEST_CODE = 3;

}
