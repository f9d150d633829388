/*
 * Reads values from org.json objects, with most getters returning a default (false, 0, empty
 * string, or empty array, list or map) instead of throwing when the object is null, the key is
 * missing or the type is wrong. convertToMap and convertToList call each other to turn nested JSON
 * into HashMap and ArrayList trees, which parseSubMap applies to one child object. The
 * parseJsonArray variants cast elements to a class, and parseJsonArrayToGenericRecords builds one
 * record per element via fromJson.
 */
package com.belrarex.zula.utils.json;

import com.belrarex.zula.model.server_interface.types.GenericRecordType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {


    public static boolean getBoolean(JSONObject dict, String key){
        boolean ret = false;
        if(dict!=null) try{ ret = dict.getBoolean(key); }catch (JSONException e){
            // A non-boolean value falls back to getInt, so {"f":1} gives true while 0 or a missing
            // key gives false.
            int asInt = getInt(dict, key);
            if(asInt!=0)
                ret = true;
        }
        return ret;

    }
    public static int getInt(JSONObject dict, String key){
        int ret = 0;
        // Returns 0 for a null dict, a missing key or a non-numeric value.
        if(dict!=null) try{ ret = dict.getInt(key); }catch (JSONException e){};
        return ret;
    }

    public static long getLong(JSONObject dict, String key){
        long ret = 0;
        if(dict!=null) try{ ret = dict.getLong(key); }catch (JSONException e){};
        return ret;
    }


    public static String getString(JSONObject dict, String key){
        String ret = "";
        try{ ret = dict==null ? "" : dict.getString(key); }catch (JSONException e){};
        return ret;

    }


    public static double getDouble(JSONObject jsonObject, String name) {
        // Any exception, including one from a null jsonObject, leaves the default 0.
        double val = 0.;
        try {
            val = jsonObject.getDouble(name);
        }catch (Exception e){

        }
        return val;
    }

    public static JSONArray getJsonArray(JSONObject jsonObject, String name){
        JSONArray jArr;
        try{
            jArr = jsonObject.getJSONArray(name);
        }catch (Exception e){
            // Callers always get an array to iterate, empty when the key is missing or not an
            // array.
            jArr = new JSONArray();
        }
        return jArr;
    }


    public static String[] parseStringArray(JSONObject jsonObject, String key){
        String[] arr;
        try{
            JSONArray jArr = jsonObject.getJSONArray(key);
            int len = jArr.length();
            arr = new String[len];

            for(int i=0; i<len; i++) {
                // An unreadable element becomes an empty string, so every slot keeps its original
                // index.
                String str = "";
                try{
                    str = jArr.getString(i);
                }catch(Exception e){

                }
                arr[i] = str;
            }

        }catch (Exception e){
            // A missing key, a non-array value or a null jsonObject yields a zero-length array
            // rather than null.
            arr = new String[0];
        }
        return arr;
    }


    /**
     * This function returns a map of key values from JSON object,
     * where the value might be an array of objects
     * or hashmaps which in turn might have nested objects or arrays/maps
     * this function recursivly builds the whole record
     */
    public static Map<String, Object> parseSubMap(JSONObject jsonObject, String key) {

        Map<String, Object> map;
        try{
            JSONObject subObj = jsonObject.getJSONObject(key);
            // Recursively converts the child object; a missing or non-object key gives an empty
            // map.
            map = convertToMap(subObj);
        }catch (Exception e){
            map = new HashMap<>();
        }

        return map;

    }



    /**
     * Copies each key into a HashMap, turning nested JSONArray values into ArrayLists and nested
     * JSONObject values into maps, so {"a":[1,{"b":2}]} becomes a=[1, {b=2}]; other values,
     * JSONObject.NULL included, are stored as they are.
     */
    public static Map<String, Object> convertToMap(JSONObject jsonObject) {

        Map<String, Object> ret = new HashMap<>();
        Iterator<String> iter = jsonObject.keys();
        while(iter.hasNext()) {

            String key = null;

            try {
                key = iter.next();
            } catch (ClassCastException e) {
                continue;
            }

            Object obj = null;
            try {
                obj = jsonObject.get(key);

                if (obj instanceof JSONArray)
                    ret.put(key, convertToList((JSONArray) obj));
                else if (obj instanceof JSONObject)
                    ret.put(key, convertToMap((JSONObject) obj));
                else
                    ret.put(key, obj);

            } catch (JSONException e) {
                // A key whose value cannot be read is left out of the result.
                continue;
            }
        }
        return ret;
    }

    /**
     * Same conversion for arrays; an element that cannot be read is skipped, so later elements
     * shift down one index.
     */
    public static ArrayList<Object> convertToList(JSONArray jsonArray) {
        ArrayList<Object> arr = new ArrayList<>();
        int len = jsonArray.length();
        for(int i=0; i<len; i++) {
            Object obj = null;
            try {
                obj = jsonArray.get(i);
                if (obj instanceof JSONArray)
                    arr.add(convertToList((JSONArray) obj));
                else if (obj instanceof JSONObject)
                    arr.add(convertToMap((JSONObject) obj));
                else
                    arr.add(obj);
            }catch (JSONException e){
                continue;
            }
        }
        return arr;
    }

    public static JSONObject getJsonObject(JSONObject dict, String key){
        JSONObject ret;
        try{ ret = dict.getJSONObject(key); }catch (JSONException e){ ret= new JSONObject(); };
        return ret;

    }

    /**
     * Collects elements in order until one fails to be read or cast; the catch then returns those
     * gathered so far, e.g. ["a","b",3] with String.class gives [a, b].
     */
    public static <T> ArrayList<T> parseJsonArray(JSONObject jsonObject, String key, Class<? extends T> targetObjectsClass) {
        ArrayList<T> arr = new ArrayList<>();
        try{
            JSONArray jarr = jsonObject.getJSONArray(key);
            int len = jarr.length();

            for(int i=0; i<len; i++)
                arr.add(targetObjectsClass.cast(jarr.get(i)));

        }catch(Exception e){}

        return arr;
    }


    public static <T>ArrayList<T> parseJsonArray(JSONArray jsonArr, Class<T> type) {

        ArrayList<T> arr = new ArrayList<>();
        // A null or empty array gives an empty list.
        if(jsonArr!=null && jsonArr.length()>0){

            int len = jsonArr.length();
            for(int i=0; i<len; i++)
                try {
                    arr.add(type.cast(jsonArr.get(i)));
                } catch (JSONException e) {
                    // continue, failed fetching an object!
                }
        }

        return arr;
    }


    /**
     * Needs a public no-argument constructor on type, since each element gets a fresh instance
     * whose fromJson result is cast back to type; the first failure ends the loop and returns the
     * records built so far.
     */
    public static <T extends GenericRecordType> ArrayList<T> parseJsonArrayToGenericRecords(JSONObject jsonObject, String key, Class<T> type) {
        ArrayList<T> arr = new ArrayList<>();
        try {
            JSONArray jArr = jsonObject.getJSONArray(key);
            int len = jArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                Object value = type.newInstance().fromJson(jObj);
                arr.add(type.cast(value));
            }
        } catch (Exception e) {
            // continue, failed to get array, so no records for this
        }
        return arr;
    }
}
