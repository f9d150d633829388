/*
 * Launches camera capture or gallery picking from an activity and asks the media scanner to index
 * saved images. takePicture creates an empty JPEG in a zula folder under the public Pictures
 * directory via createImageFile and getAlbumDir, hands it to the camera as output and returns its
 * path for use when the result arrives; selectFromAlbum only launches a picker. Results reach the
 * activity's onActivityResult under the given request code.
 */
package com.belrarex.zula.utils.imaging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.PlatformQueryUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFetcher {

    private final Activity context;
    private static final String JPEG_FILE_PREFIX = "zula_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    public ImageFetcher(Activity activity) {
        this.context = activity;
    }

    /**
     * Sends the scan request only when StrUtils.allValid accepts the path, so the gallery can list
     * the file.
     */
    public static void galleryAddPic(Activity activity, String imagePath) {

        if (StrUtils.allValid(imagePath)) {
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            File f = new File(imagePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        }
    }

    private File getAlbumDir() {
        File devicePicDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File f = new File(devicePicDir, "zula");
        // mkdirs creates the folder and any missing parents, and does nothing if it already
        // exists.
        f.mkdirs();

        Log.d(Definitions.LOG_TAG, String.format("dbg: ### album dir: %s", f.getAbsolutePath()));
        return f;
    }

    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        // createTempFile adds a unique number before .jpg, so two calls within one second get
        // distinct files; the empty file exists from this point.
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
    }


    /**
     * @param takePictureRequestCode
     * @return the path to the image to be taken
     */
    public String takePicture(int takePictureRequestCode) {
        // Stays null when no camera is usable or nothing handles image capture.
        String ret = null;
        if(PlatformQueryUtils.CanUseCamera(context) && PlatformQueryUtils.isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {


            File f;
            try {
                f = createImageFile();
            } catch (IOException io) {
                // No file could be made, so the camera is not started and null is returned.
                return ret;
            }

            ret = f.getAbsolutePath();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

            // Start the image capture intent to take photo
            context.startActivityForResult(takePictureIntent, takePictureRequestCode);
        }
        return ret;
    }


    public void selectFromAlbum(int selectPictureRequestCode) {
        final Intent photoPickerIntent;
        // Before KitKat only ACTION_GET_CONTENT exists; later the document picker is used, and
        // CATEGORY_OPENABLE limits it to files that can be opened as streams.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // Show only images, no videos or anything else
        photoPickerIntent.setType("image/*");
        context.startActivityForResult(photoPickerIntent, selectPictureRequestCode);
    }


}
