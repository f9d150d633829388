package com.belrarex.zula.utils.ui_utils;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use to limit the number of popups a user gets
 */
public class PopupManager implements Serializable {

    /**
     * Just map of what popups are required
     */
    private ConcurrentHashMap<String, Boolean> map = new ConcurrentHashMap<>();

    /** reset current state */
    public void reset() {
        map.clear();
    }

    /**
     * If the popup is required, returns true and toggle it to false
     *
     * @param popupId
     * @return required or not
     */
    public boolean popupRequired(String popupId) {
        // put stores false and returns the previous value in one atomic step, so a popup is
        // reported as required once per require() call. An id never required returns false.
        Boolean required = map.put(popupId, false);
        return required != null ? required : false;
    }

    /**
     * Mark popup as required
     *
     * @param popupId
     */
    public void require(String popupId) {
        map.put(popupId, true);
    }
}
