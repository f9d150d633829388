/*
 * Checks how the avatar inventory treats a photo and its register left in the cache directory by
 * an earlier run. When the register is marked 1.1, the stored photo is reported first and server
 * photos are added beside it. When it is marked 1.0, the photo is deleted. Each test signs up
 * through the app, writes both files, then fills a new inventory and waits for the listener's
 * "enough" signal. The listener writes into one list that the assertions read.
 */
package com.belrarex.zula.model.caches.avatars_inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrarex.zula.AppTest;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AvatarInventoryTest extends AppTest {

    /**
     * Ready events in the order the inventory reported them: file names for first-ready images,
     * then "enough". JUnit makes a new instance for each test, so the list starts empty every
     * time.
     */
    private final List<String> ready = new ArrayList<>();

    private final AvatarInventory.ImageReadyListener listener = new AvatarInventory.ImageReadyListener() {
        public void firstImageReady(String path) {
            ready.add(new File(path).getName());
        }

        public void enoughImagesReady() {
            ready.add("enough");
        }
    };

    /** A photo file and the register that lists it, as an earlier run left them. */
    private File storedPhoto(String version, String url) throws Exception {
        // The name must match the register's cachedLocation below, or the inventory could not tie
        // this file to its URL.
        File photo = new File(app.getCacheDir(), "ZulaAvatar_1_0");
        Files.write(photo.toPath(), new byte[] {1});
        String register = "{\"Metadata\":{\"Version\":\"" + version + "\"},\"cachedUrls\":[{\"OriginUri\":\"" + url
                + "\",\"cachedLocation\":\"ZulaAvatar_1_0\"}],\"usedUrls\":[]}";
        Files.write(new File(app.getCacheDir(), "AvatarInventory.json").toPath(), register.getBytes(StandardCharsets.UTF_8));
        return photo;
    }

    private void fill() {
        AvatarInventory inventory = new AvatarInventory();
        inventory.setImagesReadyListener(listener);
        inventory.fillInventory(app);
        // The ready calls are not asserted right after fillInventory; the test polls until the
        // "enough" marker is in the list.
        waitUntil("enough photos", () -> ready.contains("enough"));
    }

    @Test
    public void aStoredPhotoIsShownFirstAndTheServerStockIsAddedWithoutIt() throws Exception {
        registerThroughTheApp();
        storedPhoto("1.1", server.getUrl() + "/photo?stock=0");

        fill();

        assertEquals("ZulaAvatar_1_0", ready.get(0));
        // Ten files with the ZulaAvatar_ prefix in the cache, the stored one counted among them.
        assertEquals(10, app.getCacheDir().list((dir, name) -> name.startsWith("ZulaAvatar_")).length);
    }

    @Test
    public void photosOfAnOlderRegisterAreRemoved() throws Exception {
        registerThroughTheApp();
        File photo = storedPhoto("1.0", server.getUrl() + "/photo?stock=0");

        fill();

        // A register marked 1.0 makes the inventory delete the photo it lists.
        assertFalse(photo.exists());
    }
}
