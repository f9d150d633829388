package com.belrarex.zula.model.caches.contacts_and_groups_cache;

import android.content.Context;

import com.belrarex.zula.model.caches.CacheArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An interface class for the cached information on the groups the user is a member of
 */
public class GroupRecordsCache {
    public static final String GROUPS_LIST_FILENAME = "group_list.dat";

    /**
     * Reads the list stored under GROUPS_LIST_FILENAME, the same file that save writes, so the two
     * must keep using one name.
     */
    public static ArrayList<JSONObject> load(Context context){
        return CacheArrayList.readArrayList(context,GROUPS_LIST_FILENAME);
    }

    public static void save(Context context, ArrayList<JSONObject> groups){
        CacheArrayList.saveArrayList(context,groups,GROUPS_LIST_FILENAME);
    }
}
