package com.belrarex.zula.utils.dex_assets;

/**
 * This class is suppose to ease the use of dex files
 * whenever you want to use a class from a certain dex file put it's file name here as a public static final String constant
 */
public class DexFilesCatalogue {


    /**
     * A simpler version for other JSON parsers, that only parse but do not have all the fancy stuff JSON support in Java contains
     */
    public static final String JSON_SIMPLE = "json_simple.dex";
    /**
     * Names must match a .dex file in the assets root, since only those are copied to the cache.
     */
    public static final String GOOGLE_DRIVE_SERVICES_DEX = "google_drive_services.dex";

}
