/*
 * Reports whether two JSON objects have the same keys and, per key, string values that are equal
 * ignoring case.
 */
package com.belrarex.zula.utils.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDiff {

    public static boolean compareJSONObjects(JSONObject rec1, JSONObject rec2){

        // Equal sizes plus every rec1 key being found in rec2 implies identical key sets.
        if(rec1.length() != rec2.length())
            return false;


        JSONArray array = rec1.names();
        // names() is null for an empty object; both are empty here
        if(array == null)
            return true;
        for(int i=0; i<array.length(); i++) {

            try {
                String fieldName = array.getString(i);
                String val1 = rec1.getString(fieldName);
                String val2 = rec2.getString(fieldName);
                // "ABC" and "abc" match; a key absent from rec2 makes getString throw, which
                // returns false.
                if(!val1.equalsIgnoreCase(val2)) {
                    return false;
                }
            } catch (JSONException ex) {
                return false;
            }
        }
        return true;
    }
}
