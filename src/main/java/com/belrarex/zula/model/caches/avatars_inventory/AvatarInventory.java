package com.belrarex.zula.model.caches.avatars_inventory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class can be used to fill, keep track, and manage the cache of default Avatar photos that
 * Zula provides to its users.<p>
 * This class controls the amount of downloaded and saved photos, keeps track of their used/unused
 * state, and offers quick interface to easily obtain a random avatar photo (as a local path)
 * to be used in the UI.
 */
public class AvatarInventory {
    /**
     * Also used as the target number of new images one download task tries to add, not only as the
     * pool size.
     */
    public static final int MAX_DOWNLOADER_THREADS = 5;
    public static final String CACHED_URLS = "cachedUrls";
    public static final String USED_URLS = "usedUrls";
    /**
     * Below this many cached images a download task is started; at or above it, enoughImagesReady
     * is signalled right away.
     */
    public static final int INVENTORY_FILL_THRESHOLD = 5;

    /**
     * Written into every register file; a stored file with any other version has its list ignored
     * and old avatar files removed.
     */
    private static final String DATABASE_VERSION = "1.1";
    private static final String METADATA = "Metadata";
    private static final String METADATA_VERSION_KEY = "Version";
    private static final String AVATAR_INVENTORY_FILENAME = "AvatarInventory.json";
    /**
     * Number of photo links asked from the server per batch.
     */
    private static final int AMOUNT_OF_ITEMS_TO_REQUEST = 10;

    private ExecutorService threadPool;
    /**
     * Holds two lists, keyed USED_URLS and CACHED_URLS; both are recreated empty on every
     * fillInventory call.
     */
    private HashMap<String,ArrayList<InventoryObject>> inventory = new HashMap<>();
    private JsonStorageUtils storageUtils;
    /**
     * Held weakly, so the inventory does not keep the listener alive; every callback checks that
     * it is still there.
     */
    private WeakReference<ImageReadyListener> imagesReadyListener;
    private NextImagePickerMethod nextImagePickerMethod = new DefaultNextIndexFetchMethod();
    private LooperThread looperThread;

    /** Sets the method used to pick the next photo from the inventory. By default, this inventory
     * uses the {@link DefaultNextIndexFetchMethod} which returns a random integer each round.
     * <p>You can override it with other ways of picking photos if needed.
     * @param method an object implementing the {@link NextImagePickerMethod} interface,
     *               or {@code null} to use the default method
     */
    public void setNextImagePickerMethod(NextImagePickerMethod method){
        // Null falls back to the random picker, so nextIndex always has an object to call.
        nextImagePickerMethod = method == null ? new DefaultNextIndexFetchMethod() : method;
    }

    /**
     * Call this method to start filling the inventory.
     * The <b>listeners</b> related methods of this class will be called when needed, with the
     * respective file paths.
     * @param context Android Context object
     */
    public synchronized void fillInventory(Context context) {
        storageUtils = new JsonStorageUtils(context.getApplicationContext());
        // Both lists are reloaded from disk below, so used entries from earlier runs are kept in
        // memory.
        inventory.put(USED_URLS,new ArrayList<InventoryObject>());
        inventory.put(CACHED_URLS,new ArrayList<InventoryObject>());
        looperThread = LooperThread.createIfInvalid(looperThread,"Avatar Inventory master thread");
        // The pool is created once and reused by later calls.
        threadPool = threadPool != null ? threadPool : Executors.newFixedThreadPool(MAX_DOWNLOADER_THREADS);
        // A missing register file or bad JSON ends up in the catch, leaving the cached list empty,
        // which then starts a download.
        try {
            JSONObject inventoryJson = storageUtils.readJson(AVATAR_INVENTORY_FILENAME);
            Metadata metadata = new Metadata(inventoryJson);
            if(metadata.isValid()){ // fill the cache category with the information we know about from previous runs
                populateCategoryFromJson(inventoryJson.getJSONArray(CACHED_URLS),CACHED_URLS);
                populateCategoryFromJson(inventoryJson.getJSONArray(USED_URLS),USED_URLS);
            } else {
                cleanupOldCacheItems();
            }
        } catch (IOException | JSONException ignored) {}

        // Read after loading, so it counts entries restored from the register file.
        int amountOfAvailableImages = inventory.get(CACHED_URLS).size();
        if (amountOfAvailableImages > 0) {
            // The picker must return a value from 0 to amount minus one, or the get below throws.
            int nextIndexToLoad = nextImagePickerMethod.nextIndex(amountOfAvailableImages);
            String fileNameToLoad = inventory.get(CACHED_URLS).get(nextIndexToLoad).getCachedLocation();
            Log.d(Definitions.LOG_TAG,"Picking from Avatar inventory: #"+nextIndexToLoad+"/"+amountOfAvailableImages+" FN="+fileNameToLoad);
            callFirstListener(getAbsolutePath(fileNameToLoad)); // call the listener (the callback in the UI), having at least one photo
        }
        // For example, 3 cached images: one is handed to firstImageReady and a download task is
        // posted; 5 or more: only enoughImagesReady is called.
        if(amountOfAvailableImages < INVENTORY_FILL_THRESHOLD){
            String token = Session.getInstance().getToken(context);
            looperThread.post(new RequestAndLoadTask(token)); // hand the request task to the looper thread
        } else {
            callLastListener(); // call the listener (the callback in the UI)
        }
        looperThread.shutdown();
        looperThread = null;
    }

    // Removes previously downloaded avatar files from the storage directory.
    private void cleanupOldCacheItems() {
        try {
            // Any exception here, such as a failed listing, is swallowed so startup carries on.
            for (File file :storageUtils.getBasePath().listFiles()){
                if(file.getName().matches("ZulaAvatar_[0-9_]+")){
                    file.delete();
                }
            }
        } catch (Exception e){
            // don't explode ever. IO error probably
        }
    }

    /** Call this method before destructing this object to shutdown the instance.
     * Do not use this object again after calling this method
     */
    public void shutdown(){
        // Already submitted downloads may still finish; downloadPhotos checks isShutdown and stops
        // submitting new ones.
        if(threadPool != null && !threadPool.isShutdown()){
            threadPool.shutdown();
        }
        if (LooperThread.isValid(looperThread)) {
            looperThread.shutdown();
            looperThread = null;
        }
    }

    private String getAbsolutePath(String fileNameToLoad) {
        return storageUtils.getFile(fileNameToLoad).getAbsolutePath();
    }

    /** Use this method to set the object that will receive call-backs when there's at least
     * one image in the inventory
     * @param listener an object to use for call backs
     */
    public void setImagesReadyListener(ImageReadyListener listener){
        this.imagesReadyListener = new WeakReference<>(listener);
    }

    /** Returns a list of all the locations of downloaded/cached photos.
     * @return a <b>newly allocated</b> array of the cached locations for all files listed as "cachedUrls"
     */
    public synchronized String[] pathsForPhotos(){
        ArrayList<String> pathsList = new ArrayList<>();
        for(InventoryObject object: inventory.get(CACHED_URLS)){
            pathsList.add(object.getCachedLocation());
        }
        // Sized exactly, so toArray fills and returns this same array.
        String[] paths = new String[pathsList.size()];
        return pathsList.toArray(paths);
    }

    /** Call this method with the <b>path</b> of the photo being used in the UI from the inventory,
     * so that this inventory can mark it as consumed, and not be prone to return it in the future.
     * @param absolutePath the absolute location of the downloaded file
     * @return the given path
     */
    public synchronized String consumePhoto(String absolutePath){
        try {
            ArrayList<InventoryObject> usedUrls = inventory.get(USED_URLS);
            Iterator<InventoryObject> iterator =  inventory.get(CACHED_URLS).iterator();
            while(iterator.hasNext()){
                InventoryObject object = iterator.next();
                // Matched by suffix because callers pass an absolute path while the register
                // stores only the file name; every matching entry is moved to the used list.
                if(absolutePath.endsWith(object.getCachedLocation())){
                    iterator.remove();
                    usedUrls.add(object);
                }
            }
        }catch (Exception ignored){}

        // The register is saved even when nothing matched or an exception was ignored.
        updateCacheRegister();
        return absolutePath;
    }

    /**
     * The list for the category must already exist; fillInventory creates it before this is
     * called.
     */
    private void populateCategoryFromJson(JSONArray array, String category) throws JSONException {
        int amountOfObjects = array.length();
        ArrayList<InventoryObject> categoryList = inventory.get(category);
        for (int i = 0; i < amountOfObjects; i++) {
            JSONObject objectJson = array.getJSONObject(i);
            categoryList.add(new InventoryObject(objectJson));
        }
    }

    // returns true if the given link is already listed in any category of the inventory.
    private synchronized boolean isUrlAlreadyPresent(String originUri) {
        for (Map.Entry<String, ArrayList<InventoryObject>> entry : inventory.entrySet()) {
            for (InventoryObject object : entry.getValue()) {
                if (object.getOriginUri().equals(originUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    // saves the current cache register to disk, so it can be loaded from it when this app runs again.
    private synchronized void updateCacheRegister() {
        try {
            storageUtils.write(AVATAR_INVENTORY_FILENAME,toJson());
        } catch (IOException e) {
            Log.w(Definitions.LOG_TAG,"Can not save the register file for avatar inventory: "+e.toString());
        }
    }

    /**
     * Produces {"Metadata":{"Version":"1.1"},"cachedUrls":[...],"usedUrls":[...]}; on failure an
     * empty object is returned, which fails the version check on the next load.
     */
    private JSONObject toJson() {
        JSONObject root;
        try {
            root = new JSONObject();
            root.put(METADATA, new JSONObject().put(METADATA_VERSION_KEY, DATABASE_VERSION));
            for (Map.Entry<String, ArrayList<InventoryObject>> entry : inventory.entrySet()) {
                JSONArray entryArray = new JSONArray();
                for (InventoryObject object : entry.getValue()) {
                    entryArray.put(object.toJson());
                }
                try {
                    root.put(entry.getKey(), entryArray);
                } catch (JSONException ignored) {}
            }
        } catch (JSONException e){
            root = new JSONObject();
        }
        return root;
    }

    // call the consumer (usually from the UI) with the image path for the first image in cache
    private void callFirstListener(final String path){
        // Posted to the main looper so the listener runs on the UI thread; the referent is read
        // again there because it may be collected in between.
        if(imagesReadyListener != null && imagesReadyListener.get() != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imagesReadyListener.get().firstImageReady(path);
                    } catch (NullPointerException ignored) {}
                }
            });
        }
    }

    // call the consumer (usually from the UI) to tell that there is already a certain amount
    // of images that are cached locally and ready to be used by the inventory.
    private void callLastListener() {
        // Same rules as callFirstListener: main thread only, and nothing happens once the listener
        // is gone.
        if(imagesReadyListener != null && imagesReadyListener.get() != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imagesReadyListener.get().enoughImagesReady();
                    } catch (NullPointerException ignored) {}
                }
            });
        }
    }


    //-----------------------------------------------------------------------------------------
    // PRIVATE INNER CLASSES
    //-----------------------------------------------------------------------------------------
    // the worker task that downloads and caches the photos objects.
    private class RequestAndLoadTask implements Runnable {
        private final String sessionToken;
        /**
         * Counts images added across all batches of this task, not per batch.
         */
        private int addedDeFacto = 0; // the amount of images that were added to cache in this task

        public RequestAndLoadTask(String sessionToken) {
            this.sessionToken = sessionToken;
        }

        @Override
        public void run() {
            GroupTransport groupTransport = new GroupTransport();
            int tries = 0;
            try {
                // the outer loop will try 3 times to retrieve a fresh batch of images and download them to local storage
                while (addedDeFacto < MAX_DOWNLOADER_THREADS && tries < 3) {
                    downloadPhotos(groupTransport);
                    tries++;
                }
                // Called even when fewer images than the target were added, but not when an
                // exception left the loop.
                callLastListener();
            } catch (NullPointerException | JSONException | InterruptedException e) {
                // Don't crash; failures are silently ignored
            }
            // Runs on both the normal and the exception path, so whatever was added is saved.
            updateCacheRegister(); // commit caching plan to persistent storage.
        }

        // Requests a batch of stock photo links and downloads the ones not yet in the inventory.
        private void downloadPhotos(GroupTransport groupTransport) throws JSONException, InterruptedException {
            JSONObject photosJson = groupTransport.groupGetStockPhotos(sessionToken, AMOUNT_OF_ITEMS_TO_REQUEST);
            JSONArray jsonArray = photosJson.getJSONArray("photo_urls");
            int amountOfPhotos = jsonArray.length();
            final CountDownLatch latch = new CountDownLatch(amountOfPhotos);
            for (int i = 0; i < amountOfPhotos; i++) {
                String uri = jsonArray.getString(i);
                // Built from the current time in milliseconds plus the batch index, for example
                // ZulaAvatar_<millis>_3; the index keeps names distinct within one batch.
                final String filename = "ZulaAvatar_"+ String.valueOf(new Date().getTime())+"_"+i;

                if (isUrlAlreadyPresent(uri)) {// anti-hammering regimen
                    latch.countDown();
                    continue;
                }
                // Once the inventory is shut down, no further downloads are submitted.
                if(threadPool.isShutdown()){
                    return;
                }
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpTransactions.downloadFile(uri, storageUtils.getFile(filename));
                            InventoryObject inventoryObject = new InventoryObject(uri, filename);
                            synchronized (AvatarInventory.this) {
                            ArrayList<InventoryObject> categoryList = inventory.get(CACHED_URLS);
                            // Only fires when the cached list was empty before this image, i.e.
                            // for the first image of an empty inventory; otherwise fillInventory
                            // already signalled.
                            if(categoryList.size()==0){
                               callFirstListener(getAbsolutePath(inventoryObject.getCachedLocation()));
                            }
                            categoryList.add(inventoryObject); // add result to the local cache register
                            addedDeFacto++;
                            }
                        } catch (IOException ignored) {}
                        // Counted down whether or not the download succeeded; a failed download
                        // adds nothing to the register.
                        latch.countDown();
                    }
                });
            }
            latch.await();
        }
    }


    // private inner class for easier management of file data
    private class InventoryObject {
        public static final String CACHED_LOCATION = "cachedLocation";
        public static final String ORIGIN_URI = "OriginUri";
        private String originUri;
        private String cachedLocation;

        public InventoryObject(JSONObject json){
            originUri = JsonParser.getString(json,ORIGIN_URI);
            cachedLocation = JsonParser.getString(json,CACHED_LOCATION);
        }

        private InventoryObject(String originUri,String cachedLocation){
            this.originUri = originUri;
            this.cachedLocation = cachedLocation;
        }
        public JSONObject toJson(){
            // Returns null if either put fails.
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put(ORIGIN_URI,getOriginUri())
                        .put(CACHED_LOCATION,cachedLocation);
            } catch (JSONException ignored) {}
            return json;
        }

        public String getCachedLocation() {
            return cachedLocation;
        }

        public String getOriginUri() {
            return originUri;
        }
    }

    // a small class that extracts the Metadata information regarding the cache register file.
    private class Metadata{
        private boolean valid;
        public boolean isValid(){
            return valid;
        }

        /**
         * Valid only when a Metadata object exists and its Version equals DATABASE_VERSION
         * exactly; a missing or different version rejects the stored list.
         */
        public Metadata(JSONObject jsonObject){
            Map<String, Object> metaDataMap = JsonParser.parseSubMap(jsonObject,METADATA);
            this.valid = metaDataMap != null;
            if (valid) {
                String dbVer = (String) metaDataMap.get(METADATA_VERSION_KEY);
                valid = StrUtils.allValid(dbVer) && dbVer.equals(DATABASE_VERSION);
            }
        }
    }


    //-----------------------------------------------------------------------------------------
    // INTERFACES
    //-----------------------------------------------------------------------------------------

    /** Implement this method and set it to the current object to allow manipulation with
     * the inventory content from the outside of this class.
     * Examples of implementations may be picking the next available photo (just first).
     */
    public interface NextImagePickerMethod {
        /**
         * This method picks the next cached image to be used.
         * @return the index of the image to be used as the next avatar. Cannot be negative.
         * @param amountOfAvailableImages the current amount of available images in the inventory
         */
        int nextIndex(int amountOfAvailableImages);
    }

    /**
     * Implement this in order to receive confirmation that images are ready to be set in the UI
     */
    public interface ImageReadyListener{
        /**
         * This method is called when the first image is ready
         * @param path a fresh path of the image to set
         */
        void firstImageReady(String path);

        /**
         * This method is called when the current amount of locally-cached images is over the threshold
         */
        void enoughImagesReady();
    }

    private class DefaultNextIndexFetchMethod implements NextImagePickerMethod {
        @Override
        public int nextIndex(int amountOfAvailableImages) {
            Random random = new Random();
            return random.nextInt(amountOfAvailableImages);
        }
    }
}
