package com.belrarex.zula.model.caches.contacts_and_groups_cache;

import android.content.Context;

import com.belrarex.zula.model.caches.CacheArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An interface class for the cached information on the user's contacts list
 */
public class ContactsCache {
    /**
     * File name under which CacheArrayList stores the contacts list; FriendsManager writes the
     * same file. It must differ from the groups list file name.
     */
    public static final String PEOPLE_LIST_FILENAME = "people_list.json";

    public static void save(Context context,ArrayList<JSONObject> contacts){
        CacheArrayList.saveArrayList(context,contacts,PEOPLE_LIST_FILENAME);
    }

    public static ArrayList<JSONObject> load(Context context) {
        return CacheArrayList.readArrayList(context,PEOPLE_LIST_FILENAME);
    }
}
