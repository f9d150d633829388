/*
 * Base for server records that load from and write to JSON and track whether they are valid, with
 * an optional ready listener. Subclasses implement fromJson and toJson, and DocDetails calls
 * setValid once parsing is done. setValid(true) runs the listener. Setting a listener on a record
 * that is already valid runs it at once. isValid refreshes the cached flag from validate(), which
 * by default returns that same flag. The static helpers convert between JSON arrays and records of
 * a given class.
 */
package com.belrarex.zula.model.server_interface.types;

import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.json.JsonParser;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericRecordType implements Serializable {
    /**
     * Boxed so that null can mean "never set"; isValid throws in that state unless a subclass's
     * validate returns a value.
     */
    private Boolean isValid = null;
    private Runnable onDoneListener = null;

    abstract public GenericRecordType fromJson(JSONObject jsonObject);

    /**
     * The listener can run more than once: here if the record is already valid, and again on each
     * later setValid(true).
     */
    public synchronized void setOnReadyListener(Runnable onReadyListener) {
        // warn if we're replacing another listener - that ought to be on purpose
        if (onDoneListener != null && onReadyListener != null)
            Log.w(Definitions.LOG_TAG, "Watch out! Replacing the listener. (" +
                    onDoneListener.getClass().getSimpleName() + " --> " +
                    onReadyListener.getClass().getSimpleName() + ")" +
                    "Is that on purpose?");

        onDoneListener = onReadyListener;

        // if it happens to be valid already at this moment, let's call it immediately.
        // Valid data doesn't need to wait anymore...we can fire away
        if (onDoneListener != null && isValid()) onDoneListener.run();
    }

    /**
     * Overwrites the cached flag with validate()'s answer, so subclasses that compute validity
     * keep it current.
     */
    final public boolean isValid() {
        isValid = validate();
        if(isValid == null) {
            throw new RuntimeException("IsValid called before ever set!");
        }
        return isValid;
    }

    protected synchronized Boolean validate() {
        return isValid;
    }

    abstract public JSONObject toJson() throws JSONException;

    /**
     * setValid(false) never calls the listener, while every setValid(true) calls it again.
     */
    protected synchronized void setValid(boolean value) {
        isValid = value;
        if(value) signalReady();
    }

    /**
     * With no listener, nothing happens. Exceptions thrown by the listener are logged and not
     * rethrown.
     */
    protected synchronized void signalReady() {
        try {
            if (onDoneListener != null) onDoneListener.run();
        } catch (Exception e) {
            Log.e(Definitions.LOG_TAG, "Ready listener failed", e);
        }
    }

    /**
     * Returns null for a null record, an invalid one, or one whose toJson throws JSONException. A
     * record whose flag was never set makes isValid throw, and that RuntimeException is not caught
     * here.
     */
    final protected JSONObject jsonOrNull(GenericRecordType record){
        JSONObject result = null;

        try {
            if (record != null && record.isValid()) result = record.toJson();
        } catch(JSONException ignored) {}

        return result;
    }

    /**
     * Invalid children are skipped. A null array, or one with no valid children, gives null rather
     * than an empty JSONArray.
     */
    public static JSONArray jsonArrayFromChildren(GenericRecordType[] children) throws JSONException {
        JSONArray result = null;

        if(children != null) {
            result = new JSONArray();

            for(GenericRecordType child : children) {
                if(child.isValid()) result.put(child.toJson());
            }

            if(result.length() <= 0) result = null;
        }
        return result;
    }

    /**
     * Needs a no-argument constructor on clazz. Records are kept even when invalid.
     */
    public static <T extends GenericRecordType> T[] childrenFromJsonArray(
            final JSONObject parent,
            final String key,
            Class<T> clazz) {
        ArrayList<JSONObject> jsons = JsonParser.parseJsonArray(parent, key, JSONObject.class);

        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(clazz, jsons.size());
        int index = 0;
        for(JSONObject json_entry : jsons) {
            try {
                // The index goes up before fromJson runs, so an entry that throws leaves a null
                // slot and later entries keep their places. With three entries where the second
                // fails, the result is [a, null, c].
                result[index++] = clazz.cast(clazz.newInstance().fromJson(json_entry));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The first failure ends the loop and the records parsed so far are returned. If index 2 of 5
     * fails, the list holds 2 records. A null array gives an empty list.
     */
    public static <T extends GenericRecordType> ArrayList<T> fromJsonArray(final JSONArray jsonArray, Class<T> clazz) {
        ArrayList<T> result = new ArrayList<>();
        try {
            int size = jsonArray.length();
            for(int index = 0; index < size; index++) {
                result.add(clazz.cast(clazz.newInstance().fromJson(jsonArray.getJSONObject(index))));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike jsonArrayFromChildren, invalid records are not filtered out. An exception stops the
     * loop and leaves the array holding only the records written before it.
     */
    public static JSONArray toJsonArray(Collection<? extends GenericRecordType> all) {
        JSONArray result = new JSONArray();
        try {
            for (GenericRecordType item : all) {
                result.put(item.toJson());
            }
        } catch(Exception e){ e.printStackTrace(); }
        return result;
    }
}
