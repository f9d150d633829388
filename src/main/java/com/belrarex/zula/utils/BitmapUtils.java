/*
 * Loads, caches and displays images for ImageViews, and also provides the decoding, sampling,
 * scaling, cropping and rotation helpers that this loading relies on. A request goes to
 * offlineReadImageFromUrl. It first checks a weak in-memory register keyed by URL. On a miss it
 * joins or creates an entry in pendingJobs, and a DecodingJob runs on a fixed thread pool. That
 * job tries the on-disk cache file, whose name is the Base64 form of the URL, and downloads the
 * image when the cache has nothing usable. BitmapDecodedListener then posts the result to the main
 * thread, and every view still waiting for that URL is updated. Per-file read/write locks keep a
 * cache file from being read, downloaded and deleted at the same time.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belrarex.zula.PurpleContact;
import com.belrarex.zula.R;
import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BitmapUtils {
	public static final long DONT_CHECK_PHOTO_AGE = -1;
	public static final String IMG_LOG_TAG = BitmapUtils.class.getSimpleName();
	/**
	 * Size of the fixed pool that createThreadPoolIfMissing builds, so at most five decoding jobs
	 * run at once and later submissions wait in the executor's queue.
	 */
	public static final int MAX_POOL_THREADS = 5;
	
	/**
	 * Bound to the main looper because ImageView changes must happen on the UI thread, so decoding
	 * results are posted through it.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Built lazily and rebuilt after shutdown by createThreadPoolIfMissing; joinOrStartDecodingJob
	 * submits to it, so the pool must exist before that call, which offlineReadImageFromUrl
	 * arranges.
	 */
	public static ExecutorService pool = null;
	/**
	 * In-memory cache keyed by URL with "%2F" turned back into "/"; weak values let the collector
	 * free bitmaps no view holds, and a cleared reference reads as a miss.
	 */
	private static ConcurrentHashMap<String,WeakReference<Bitmap>> bitmapRegister = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
	/**
	 * One lock per cache file path, created on demand by getLockForFile and never removed, so all
	 * threads touching the same file share it.
	 */
	private static ConcurrentHashMap<String,ReentrantReadWriteLock> fileLocks = new ConcurrentHashMap<String,ReentrantReadWriteLock>();
	/**
	 * Requests in flight, keyed like bitmapRegister; each descriptor lists the views waiting for
	 * that URL, so a second request for the same URL joins the first instead of starting another
	 * job.
	 */
	private static ConcurrentHashMap<String,DecodingJobDescriptor> pendingJobs = new ConcurrentHashMap<String,DecodingJobDescriptor>();
	/**
	 * Handled in LoadBitmapFromFileWithoutVMBudgetError: FIT scales to cover the target box and
	 * then centre-crops, LETTERBOX scales to fit inside it, STRETCH scales each axis separately,
	 * LEAVE_AS_IS keeps the sub-sampled decode, and JUST_CROP crops without scaling.
	 */
	public static enum ScaleMode {FIT, LETTERBOX, STRETCH, LEAVE_AS_IS, JUST_CROP};

	/**
	 * Only the header is read because inJustDecodeBounds is set, so no pixel memory is allocated;
	 * callers should treat a non-positive width or height as an undecodable file.
	 */
	public static Point getPhotoSize(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int photoW = options.outWidth;
		int photoH = options.outHeight;
		return new Point(photoW,photoH);
	}
	
	/**
	 * A missing key makes get(baseUrl) return null, and the NullPointerException from calling
	 * get() on it is turned into a miss; a cleared weak reference returns null without throwing
	 * and its entry stays in the map.
	 */
	private static synchronized Bitmap fetchBitmapFromCache(String baseUrl){
		Bitmap result = null;
		try {
			result = bitmapRegister.get(baseUrl).get();
		} catch (NullPointerException nexc){
			bitmapRegister.remove(baseUrl);
		}
		return result;
	}
	
	private static synchronized void setBitmapForUrl(String baseUrl, Bitmap bmp){
		bitmapRegister.put(baseUrl, new WeakReference<Bitmap>(bmp));
	}

	/**
	 * With a non-zero angle the input is recycled whenever a new bitmap comes back, so callers
	 * must only use the returned bitmap; rotating a 640x480 bitmap by 90 gives 480x640.
	 */
	public static Bitmap rotateByAngle(Bitmap bitmapToRotate, float orientationAngle) {
		if(bitmapToRotate == null)
			return null;
		if(orientationAngle != 0){
			Matrix matrix = new Matrix();
			matrix.postRotate(orientationAngle);
			Bitmap result = Bitmap.createBitmap(bitmapToRotate, 0, 0,
					bitmapToRotate.getWidth(), bitmapToRotate.getHeight(), matrix, true);
			if(!result.equals(bitmapToRotate)){
				bitmapToRotate.recycle();
			}
			bitmapToRotate = result;
		}
		return bitmapToRotate;
	}

	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	public static String getSDCardPath() {
		File path = Environment.getExternalStorageDirectory();
		return path.getAbsolutePath();
	}
	
	/**
	 * Uses a "zula" folder on external storage, created if needed, when storage is mounted, and
	 * otherwise the data directory; the result of mkdirs is not checked.
	 */
	public static File getSavePath() {
        File path = null;
        if (hasSDCard()) {
            path = new File(getSDCardPath() + "/zula/");
            path.mkdirs();
        } else {
            path = Environment.getDataDirectory();
        }
        return path;
    }
	
	/**
	 * URL-safe Base64 without padding or line breaks gives a name made only of letters, digits,
	 * '-' and '_', so it works as a file name; for example "ab" (bytes 0x61 0x62) becomes "YWI".
	 */
	public static String convertUrlToFilename(String url){
		return Base64.encodeToString(url.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
	}

	/**
	 * The directory follows the storage state at the time of the call, so the same URL can map to
	 * different paths if external storage is mounted or removed in between.
	 */
	public static String cacheKeyFunction(String baseUrl) {
		File f = getSavePath();
		return f.getAbsolutePath() + "/" + convertUrlToFilename(baseUrl);
	}

	/**
	 * tryLock skips the whole removal, without waiting, while any job holds the read or write lock
	 * for this file; the memory entry is removed under the same "%2F"-normalised key that
	 * offlineReadImageFromUrl uses.
	 */
	private static void removeImageFromCaches(String baseUrl) {
		String cachedFileName = cacheKeyFunction(baseUrl);
		ReentrantReadWriteLock lock = getLockForFile(cachedFileName);
		if(lock.writeLock().tryLock()){
			bitmapRegister.remove(baseUrl.replaceAll("%2F", "/"));
			File f = new File(cachedFileName);
			if (f.exists()) {
				f.delete();
				Log.d(IMG_LOG_TAG, "dbg: ###@@@ FILE DELETED " + f.getAbsolutePath() + " $$$###");
			}
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a power of two, capped at 128, for BitmapFactory sub-sampling, based on the bounds
	 * already stored in options by a decode with inJustDecodeBounds set.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight, boolean oneStepAbove) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Doubling stops as soon as either dimension would no longer exceed the request; for a
		// 4000x3000 source and 640x640 it goes 1, 2, 4, 8 and stops because 500 is not above 640.
		// A zero request keeps doubling up to 128.
		while (inSampleSize < 128 && (height / inSampleSize) > reqHeight
				&& (width / inSampleSize) > reqWidth) {
			inSampleSize *= 2;
		}

		// Going back one step keeps both decoded dimensions above the request whenever the source
		// was larger; the 4000x3000 example then decodes at 4, giving 1000x750.
		if (oneStepAbove) {
		    inSampleSize = Math.max(1, inSampleSize/2);
		}

		return inSampleSize;
	}

	/**
	 * Loads the image file without rescaling it to the requested size.
	 */
	public static Bitmap loadImageFromFile(final String baseUrl,
			int reqWidth, int reqHeight) {
		return loadImageFromFile(baseUrl, reqWidth, reqHeight, ScaleMode.LEAVE_AS_IS);
	}
	
	/**
	 * Decodes in the given mode and then rotates by the EXIF orientation angle; the path is taken
	 * as a file name, and a missing file returns null without deleting anything.
	 */
	public static Bitmap loadImageFromFile(final String baseUrl,
			int reqWidth, int reqHeight, ScaleMode scaleMode) {

		boolean completed = false;
		Bitmap result = null;

		File sourceFile = new File(baseUrl);
		if(!sourceFile.exists()){
			Log.d(IMG_LOG_TAG, "---- the file " + sourceFile.getAbsolutePath() + " was not found");
			return null;
		} else {
			try{
				Bitmap rebuiltResult = LoadBitmapFromFileWithoutVMBudgetError(baseUrl, reqWidth, reqHeight, scaleMode);
				Log.d(IMG_LOG_TAG, String.format("Bitmap loaded before rotation: (%dx%d)->%s.", reqWidth, reqHeight, rebuiltResult));
				result = rotateByAngle(rebuiltResult, new ExifUtils(baseUrl).getOrientationAngle());
				completed = result != null;
			} catch(Exception exc){
				Log.w(IMG_LOG_TAG, "Bitmap loading fails with " + exc.toString());
			} finally {
				// completed stays false both after an exception and after a null result, so any
				// existing file that fails to decode is deleted and can be fetched again next
				// time.
				if(!completed && sourceFile != null){
					String deleteOutcome = sourceFile.delete() ? "done" : "skipped";
					Log.d(IMG_LOG_TAG, "---- the file " + sourceFile.getAbsolutePath() + " cleaned up from cache. The file was corrupted. Deleting " + deleteOutcome);
				}
			}
			return result;
		}
	}

	/**
	 * The target is the cache path derived from baseUrl, not baseUrl itself, and any existing file
	 * there is overwritten.
	 */
	public static void saveImageToFile(String baseUrl, Bitmap bmp) {
		String cachedFileName = cacheKeyFunction(baseUrl);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(cachedFileName);
			// PNG is lossless, so the quality value has no effect. Write failures are logged.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
		} catch (Exception excg) {
			Log.w(IMG_LOG_TAG, "Bitmap saving fails with " + excg.toString());
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException excgIgnore) {
				}
			}
		}
	}

	/**
	 * This function proportionally scales(reduces) bitmap if it exceeds maxWidth and maxHeight
	 * by more than compressionRatioTolerance.
	 * The bitmap is returned as-is if its width and height satisfy the limits or it is null.
	 * Otherwise new bitmap is created.
	 */
	public static Bitmap proportionallyScaleToLimits(final Bitmap originalBitmap, int maxWidth, int maxHeight, float compressionRatioTolerance){
		if(originalBitmap == null)
			return null;
		
		// Ratios above 1 mean the bitmap exceeds the limit; a 1920x1080 bitmap against 640x640
		// gives 3.0 and 1.6875.
		final float xProportion = (float) originalBitmap.getWidth() / maxWidth;
		final float yProportion = (float) originalBitmap.getHeight() / maxHeight;
		// Using the smaller ratio makes the short side meet its limit while the long side may stay
		// above its own; the example becomes 1137x640.
		final float scaleProportion = Math.min(xProportion, yProportion);
		// A ratio up to the tolerance leaves the bitmap untouched, so 768x768 against 640 (ratio
		// exactly 1.2) comes back unchanged.
		if(scaleProportion > compressionRatioTolerance){
			return Bitmap.createScaledBitmap(originalBitmap, 
					(int)(originalBitmap.getWidth() / scaleProportion), 
					(int)(originalBitmap.getHeight() / scaleProportion), 
					true);
		}
		return originalBitmap;
	}

	public static Bitmap LoadBitmapFromFileForSending(String bitmapFileName){
		// Defaults to a 640x640 bound.
		return LoadBitmapFromFileForSending(bitmapFileName, 640, 640);
	}

	/**
	 * Loads bitmap and optionally scales it if it exceeds given boundaries
	 */
	public static Bitmap LoadBitmapFromFileForSending(String bitmapFileName, int photoWidth, int photoHeight){
		// Decodes sub-sampled to at least the bound and then shrinks the result proportionally.
		// Unlike loadImageFromFile, a failure here deletes nothing.
		Bitmap originalBitmap = LoadBitmapFromFileWithoutVMBudgetError(bitmapFileName, photoWidth, photoHeight, ScaleMode.LEAVE_AS_IS);
		Bitmap scaledBitmap = proportionallyScaleToLimits(originalBitmap, photoWidth, photoHeight, 1.2f);
		if(scaledBitmap == null){
			return null;
		}
		
		//get rid of the original bitmap if it was scaled
		if(!originalBitmap.equals(scaledBitmap)){
			originalBitmap.recycle();
		}
		// Rotation runs after scaling, so it works on the smaller bitmap.
		scaledBitmap = rotateByAngle(scaledBitmap, new ExifUtils(bitmapFileName).getOrientationAngle());
		return scaledBitmap;
	}
	
	public static Bitmap LoadBitmapFromFileWithoutVMBudgetError(String imgFileNameToLoad, int width, int height) {
		return LoadBitmapFromFileWithoutVMBudgetError(imgFileNameToLoad, width, height, ScaleMode.LEAVE_AS_IS);
	}

	/**
	 * This function uses two-pass approach. 
	 * First pass: create an empty picture info object, measure 
	 * boundaries of the picture, then specify the most requisite simpleSample that yields image with
	 * required dimensions.
	 * Second pass: load the image, doubling the sub-sampling when memory runs out.
	 */
	public static Bitmap LoadBitmapFromFileWithoutVMBudgetError(String imgFileNameToLoad, int width, int height, ScaleMode scaleMode) {
		// An invalid name or a missing file gives null before any decoding.
		if (!StrUtils.allValid(imgFileNameToLoad) || !new File(imgFileNameToLoad).exists()) {
			return null;
		}
		// checks if resource can be loaded
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFileNameToLoad, options );
		int photoW = options.outWidth;
		int photoH = options.outHeight;
		Bitmap bitmap = null;

		// A non-positive size from the bounds pass means the header could not be read.
		if (photoW <=0 || photoH<=0) {
			Log.i(IMG_LOG_TAG, String.format("dbg: ### ERROR DECODING FILE %s ###", imgFileNameToLoad));
			return null;
		} else {
			
			int scaleFactor = calculateInSampleSize(options, width, height, true); //one step less sub-sampling for a better resolution
			boolean completed = false;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			
			options.inPurgeable = true; // Tell to gc that whether it needs free
										// memory, the Bitmap can be cleared
			options.inDither = false;
			// Disabling density scaling makes the output size depend only on inSampleSize; at
			// ARGB_8888 (4 bytes per pixel) a 1000x750 decode takes about 3 MB.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Each OutOfMemoryError doubles the sampling and retries. Starting at 4, the tries are
			// 4, 8, 16, 32 and 64, after which the value reaches 128, the loop ends with completed
			// false and null is returned. Any other Throwable returns null at once.
			while (!completed && options.inSampleSize < 128) {
				try {
					bitmap = BitmapFactory.decodeFile(imgFileNameToLoad, options);
					completed = true;
					if (bitmap == null) {
						return null;
					}
				} catch (OutOfMemoryError memException) {
					completed = false;
					options.inSampleSize *= 2;
					Log.d(IMG_LOG_TAG, "Retrying to decode " + imgFileNameToLoad + " with sub-sampling=" + options.inSampleSize);
				} catch (Throwable e) {
					Log.d(IMG_LOG_TAG, "Some naughty exception during decode " + e.toString());
					return null;
				}
			}
			if(!completed){ //give up
				return null;
			}
			
			// Ratios of the decoded size to the target; decoding 1000x750 for 200x200 gives 5 and
			// 3.75.
			float xRatio = (float)bitmap.getWidth()/(float)width;
			float yRatio = (float)bitmap.getHeight()/(float)height;
			Bitmap correctlyScaledBitmap = null;
			// FIT uses the smaller ratio, 3.75, giving 267x200, which is then centre-cropped to
			// 200x200. LETTERBOX uses 5, giving 200x150, which the crop leaves whole. STRETCH
			// keeps both ratios and gives 200x200 with distortion.
			if(scaleMode == ScaleMode.FIT){
				float maxRatio = Math.min(xRatio, yRatio);
				yRatio = maxRatio;
				xRatio = maxRatio;
			} else if(scaleMode == ScaleMode.LETTERBOX){
				float maxRatio = Math.max(xRatio, yRatio);
				yRatio = maxRatio;
				xRatio = maxRatio;
			} else if(scaleMode == ScaleMode.LEAVE_AS_IS){
				return bitmap;
			} else if(scaleMode == ScaleMode.JUST_CROP){
				return getCentreCroppedBitmap(bitmap, width, height);
			}
			// Adding 0.5 before truncating rounds to the nearest pixel, so 1000/3.75 = 266.67
			// becomes 267.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 
					(int)(0.5+bitmap.getWidth()/xRatio), 
					(int)(0.5+bitmap.getHeight()/yRatio),
					true);
			if(!scaledBitmap.equals(bitmap)){
				bitmap.recycle();
			}
			// If cropping throws, the scaled but uncropped bitmap is returned.
			try{
				correctlyScaledBitmap = getCentreCroppedBitmap(scaledBitmap, width, height);
			} catch (Throwable t){
				correctlyScaledBitmap = scaledBitmap;
			}
			return correctlyScaledBitmap;
		}
	}

	/**
	 * Offsets centre the window; when the bitmap is smaller than the target on an axis, the offset
	 * is 0 and the whole extent is kept, so the result can be smaller than requested. For 267x200
	 * to 200x200: xOff 33, yOff 0, size 200x200.
	 */
	private static Bitmap getCentreCroppedBitmap(Bitmap bitmap, int width,
			int height) {
		int xOff = Math.max(0, bitmap.getWidth() - width)/2;
		int yOff = Math.max(0, bitmap.getHeight() - height)/2;
		int newWidth = Math.min(width, bitmap.getWidth() - xOff);
		int newHeight = Math.min(height, bitmap.getHeight() - yOff);
		Bitmap correctlyScaledBitmap = 
				Bitmap.createBitmap(bitmap, 
						xOff, yOff, 
						newWidth, newHeight);
		if(!correctlyScaledBitmap.equals(bitmap)){
			bitmap.recycle();
		}
		return correctlyScaledBitmap;
	}

	
	/**
	 * Reads the whole stream into memory and decodes it with a sub-sampling
	 * suited to the required size.
	 */
	public static Bitmap LoadBitmapFromStreamWithoutVMBudgetError(InputStream is,
			int width, int height) throws IOException {

		// Starts empty and grows on demand; when the next chunk would not fit, the array is
		// replaced by one twice the needed size, so the first 1024-byte read allocates 2048 bytes.
		byte[] bytes = new byte[0];
		byte[] buf = new byte[1024];
		int len = 0;
		int count = 0;
		try {
			// read returns -1 at end of stream; zero-length reads add nothing.
			while ((len = is.read(buf)) > -1) {
				if (len != 0) {
					if (count + len > bytes.length) {
						byte[] newbuf = new byte[(count + len) * 2];
						System.arraycopy(bytes, 0, newbuf, 0, count);
						bytes = newbuf;
					}

					System.arraycopy(buf, 0, bytes, count, len);
					count += len;
				}
			}

			// checks if resource can be loaded
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only count bytes are decoded, because the tail of the array past count is unused.
			BitmapFactory.decodeByteArray(bytes, 0, count, options);
			int photoW = options.outWidth;
			int photoH = options.outHeight;

			if (photoW <= 0 || photoH <= 0) {
				Log.i(IMG_LOG_TAG, "dbg: ### ERROR DECODING STREAM ###");
				return null;
			} else {
				int scaleFactor = calculateInSampleSize(options, width, height, true);
				if(scaleFactor < 1){
					scaleFactor = 1;
				}
				options.inSampleSize = scaleFactor;
				Log.i(IMG_LOG_TAG, String.format("dbg: ### stream scale=%d (src=%d,%d) ###", scaleFactor, photoW, photoH));
				
				options.inPurgeable = true;
                // Paired with inPurgeable, this lets the decoder keep a reference to the input
                // array instead of copying it.
                options.inInputShareable = true;
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inDither = false;
				options.inScaled = false;
				return BitmapFactory.decodeByteArray(bytes, 0, count, options);
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * This method shows the user avatar in the given ImageView, loading it in the background.
	 * The default image is shown while loading and when there is no avatar.
	 * Cached avatars older than photoCreatedAt (in seconds) are dropped first.
	 */
	public static void getImageForUserId(final Context mContext, String session_token, String userid, long photoCreatedAt, ImageView iv, int width, int height, final int defaultImageResource){
		// An invalid id shows the default image at once. Otherwise, a cache file older than
		// photoCreatedAt seconds (times 1000 gives milliseconds) is removed, and the default
		// resource serves as both placeholder and failure image.
		if (!StrUtils.isValid(userid)) {
			iv.setImageResource(defaultImageResource);
		} else {
			String baseUrl = urlForUserId(session_token, userid);
			clearItemOlderThan(baseUrl, photoCreatedAt, 1000);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			offlineReadImageFromUrl(mContext, baseUrl, iv, width, height, defaultImageResource, defaultImageResource);
		}
	}
	
	/**
	 * Uri.encode percent-encodes characters such as '/', which appear as "%2F";
	 * offlineReadImageFromUrl turns those back into "/" for its memory and job keys.
	 */
	public static String urlForUserId(String session_token, String userid) {
		return String.format("%s?s=%s&id=%s",
				Definitions.PHOTO_URL,
				Uri.encode(session_token),
				Uri.encode(userid));
	}

	/**
	 * Uses the overload whose failure resource is 0, so when loading fails the placeholder simply
	 * stays in the view.
	 */
	public static void getThumbnailForId(
			final Context mContext, String session_token, 
			String doc_id, ImageView iv, int width, int height, final int defaultImageResource) {
		if (!StrUtils.isValid(doc_id)) {
			iv.setImageResource(defaultImageResource);
		} else {
			String baseUrl = urlForDocId(session_token, doc_id);
			offlineReadImageFromUrl(mContext, baseUrl, iv, width, height, defaultImageResource);
		}
	}

	public static String urlForDocId(String session_token, String doc_id) {
		return String.format("%s?doc_id=%s&session_token=%s&thumb=true",
				Definitions.THUMB_URL,
				Uri.encode(doc_id),
				Uri.encode(session_token));
	}
	
	/**
	 * Builds the pool on first use and builds a new one if it was shut down.
	 */
	private static void createThreadPoolIfMissing(){
		if(pool == null || pool.isShutdown())
			pool = Executors.newFixedThreadPool(MAX_POOL_THREADS);
	}

	/**
	 * The stream is closed in finally whenever it was opened, even if decoding throws.
	 */
	public static Bitmap downloadImage(String url, int imgWidth, int imgHeight)
			throws IOException {
		InputStream is = HttpTransactions.getInputStream(url);
		try {
			return LoadBitmapFromStreamWithoutVMBudgetError(is, imgWidth, imgHeight);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException excIgnore) {
				}
			}
		}
	}

	/**
	 * Class responsible for decoding the bitmap image optionally downloading it
	 * if it wasn't found.
	 */
	public static class DecodingJob implements Runnable{
		private Context context;
		private String url;
		private final String cacheKey;
		private int width;
		private int height;
		private DecodingJobListener listener;
		
		/**
		 * Only joinOrStartDecodingJob creates jobs, and each job is tied to one descriptor in
		 * pendingJobs through its url.
		 */
		private DecodingJob(Context context, String url, String cacheKey, int width, int height, DecodingJobListener listener){
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
			this.width = width;
			this.height = height;
			this.listener = listener;
		}

		/**
		 * Tries url as a local path first and then the cache file; when either file exists but
		 * fails to decode, loadImageFromFile deletes it.
		 */
		private Bitmap readBitmap(){
			Bitmap result = BitmapUtils.loadImageFromFile(url , width , height);
			if (result == null) {
				result = BitmapUtils.loadImageFromFile(cacheKey, width, height);
			}
			return result;
		}
		
		/**
		 * Without connectivity it returns null without touching the cache. Otherwise the download
		 * goes straight into the cache file and is decoded through loadImageFromFile, so a corrupt
		 * download is deleted.
		 */
		private Bitmap downloadBitmap() {
			Bitmap result = null;
			if (!ShShGeneralUtils.IsInternetConnected(context)) {
				Log.w(IMG_LOG_TAG, "Connectivity reports faulty");
				return null;
			}
			try {
				File jpegFile = new File(cacheKey);
				Log.d(IMG_LOG_TAG, "---- Image " + url + " is about to download");
				long dataSize = HttpTransactions.downloadFile(url, jpegFile);
				Log.d(IMG_LOG_TAG, "---- Image " + url + " downloaded " + dataSize + " bytes to " + jpegFile);
				result = BitmapUtils.loadImageFromFile(jpegFile.getAbsolutePath(), width, height);
				Log.d(IMG_LOG_TAG, "---- Image " + url + " reloaded. Width=" + width + " height=" + height + " bitmap=" + result);
			} catch (Exception excg) {
				Log.w(IMG_LOG_TAG, "Downloading Exception! "
						+ excg.toString());
				excg.printStackTrace();
			}
			return result;
		}

		/**
		 * First checks whether any view still waits, then reads under the read lock, then
		 * downloads under the write lock, so removeImageFromCaches cannot delete the file during
		 * either phase. The listener is called in finally while the write lock is still held, so a
		 * failure still reports null and waiting views get the default image.
		 */
		public void run() {
			if(!listener.willStartDecoding(url)){
				return;
			}
			
			Thread.currentThread().setName(url);
			ReentrantReadWriteLock lock = getLockForFile(cacheKey);
			Bitmap result = null;
			try {
				lock.readLock().lock();
				result = readBitmap();
			}catch(Throwable t){
				Log.w(IMG_LOG_TAG, "Bitmap reading fails " + url + " : " + t.toString());
			} finally {
				lock.readLock().unlock();
			}
			
			try {
				lock.writeLock().lock();
				if (result == null) {
					//not cached, fetch it from the server
					result = downloadBitmap();
				}
			}catch(Throwable t){
				Log.w(IMG_LOG_TAG, "Bitmap downloading fails for " + url + " : " + t.toString());
			} finally {
				listener.decodingCompletedWithBitmap(url, result);
				lock.writeLock().unlock();
			}
		}
		
	}
		
	/**
	 * Links a job to the shared pendingJobs state: a job starts only if a live view waits for it,
	 * and its result goes to every view waiting when the main-thread post runs.
	 */
	private static class BitmapDecodedListener implements DecodingJobListener{
		@Override
		public boolean willStartDecoding(String url){
			return anybodyStillWaitingForThisBitmap(url);
		}

		@Override
		public void decodingCompletedWithBitmap(final String url, final Bitmap bitmap) {
			Log.d(IMG_LOG_TAG, "---- Decoding complete: Bitmap is " + bitmap + " for URL " + url);
			// On failure, views get the default resource only when it is non-zero, otherwise the
			// placeholder stays. The register then holds a reference to null, which reads as a
			// miss.
			if(bitmap == null){
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						DecodingJobDescriptor job = jobCompleted(url);
						if(job != null){
							int defaultResource = job.getDefaultResource();
							if(defaultResource != 0){
								for (WeakReference<ImageView> item : job.waitingListRefs) {
									ImageView iv = item.get();
									if (iv != null) {
										iv.setImageResource(defaultResource);
									}
								}
							}
						}
					}
				});
				setBitmapForUrl(url, bitmap);
			} else {
				// The register is filled before posting, so a request made before the post runs
				// finds the bitmap in memory.
				setBitmapForUrl(url, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// jobCompleted runs on the main thread, so views that joined after
						// decoding finished but before this post still receive the bitmap.
						DecodingJobDescriptor job = jobCompleted(url);
						if(job != null){
							for (WeakReference<ImageView> item : job.waitingListRefs) {
								ImageView iv = item.get();
								if (iv != null) {
									iv.setImageBitmap(bitmap);
								}
							}
						}
					}
				});
			}	
		}
	}

	/**
	 * willStartDecoding runs on the pool thread before any file access;
	 * decodingCompletedWithBitmap runs on the same thread once per job that started, with null on
	 * failure.
	 */
	private interface DecodingJobListener{
		boolean willStartDecoding(String url);
		void decodingCompletedWithBitmap(String url, Bitmap bitmap);
	}
	
	
	
	
	/**
	 * Views are held weakly so a pending job never keeps a destroyed view alive; a default
	 * resource of 0 means failure leaves the views untouched.
	 */
	private static class DecodingJobDescriptor {
		/**
		 * WeakReference compares by identity, so adding the same view twice creates two entries.
		 */
		HashSet<WeakReference<ImageView>> waitingListRefs = new HashSet<WeakReference<ImageView>>();
		DecodingJob decodingJob;
		private int defaultResource;
		
		public DecodingJobDescriptor(DecodingJob decodingJob, WeakReference<ImageView> weakReferences) {
			this.decodingJob = decodingJob;
			this.waitingListRefs.add(weakReferences);
		}

		public void setDefaultResource(int defaultResource) {
			this.defaultResource = defaultResource;
		}
		
		public int getDefaultResource(){
			return defaultResource;
		}
	}

	
	public static DecodingJob offlineReadImageFromUrl(Context ctx, final String baseUrl, final ImageView targetImageView, int imgWidth, int imgHeight, int defaultImageResource){
		return offlineReadImageFromUrl(ctx, baseUrl, targetImageView, imgWidth, imgHeight, defaultImageResource, 0);
	}
	
	/**
	 * An invalid URL shows the default resource if it is non-zero and returns null. A memory hit
	 * is shown synchronously and also returns null. A miss shows the temporary resource and
	 * returns the job that will fill the view.
	 */
	public static DecodingJob offlineReadImageFromUrl(Context ctx, final String baseUrl, final ImageView targetImageView, int imgWidth, int imgHeight, int temporaryImageResource, int defaultImageResource){
		DecodingJob job = null;
		if(!StrUtils.isValid(baseUrl)){
			if(defaultImageResource != 0)
				targetImageView.setImageResource(defaultImageResource);
			return job;
		}
		final String finalDestinationFilename = cacheKeyFunction(baseUrl);
		// Normalised key shared by the memory register and pendingJobs; the disk path above is
		// still derived from the raw URL.
		String s = baseUrl.replaceAll("%2F", "/");
		Log.d(IMG_LOG_TAG, "---- STARTED " + s);
		Bitmap bitmap = fetchBitmapFromCache(s);
		if(bitmap != null){
			Log.d(IMG_LOG_TAG, "---- IN_CACHE " + s);
			// Detaching the view from jobs for other URLs keeps a reused view, such as a list row,
			// from being overwritten later by an older request.
			removePendingJobsForImage(targetImageView, s);
			targetImageView.setImageBitmap(bitmap);
		} else {
			createThreadPoolIfMissing();
			removePendingJobsForImage(targetImageView, s);
			if(temporaryImageResource != 0){
				targetImageView.setImageResource(temporaryImageResource);
			}

			DecodingJobDescriptor decodingJobDescriptor = joinOrStartDecodingJob(ctx, s, finalDestinationFilename, targetImageView, imgWidth, imgHeight, defaultImageResource);
			job = decodingJobDescriptor.decodingJob;
		}
		return job;
	}
	
	public synchronized static void clearAllPendingTasks(){
	}
	
	/**
	 * Removes this view from the waiting list of every job whose URL differs from the given one. A
	 * job left with no waiters is dropped, and if it has not started, its willStartDecoding then
	 * finds no descriptor and skips the work.
	 */
	public static synchronized void removePendingJobsForImage(final View viewToRemove, final String exceptForThoseForUrl) {
		Iterator<Map.Entry<String, DecodingJobDescriptor>> it = pendingJobs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DecodingJobDescriptor> item = it.next();
			String jobUrl = item.getKey();
			if (!jobUrl.equals(exceptForThoseForUrl)) {
				DecodingJobDescriptor job = item.getValue();
				Iterator<WeakReference<ImageView>> refIterator = job.waitingListRefs.iterator();
				while (refIterator.hasNext()) {
					WeakReference<ImageView> imgWeakRef = refIterator.next();
					View img = imgWeakRef.get();
					if (img != null && img == viewToRemove) {
						Log.d(IMG_LOG_TAG, "---- Removing Pending for Image ");
						refIterator.remove();
					}
				}
				if(job.waitingListRefs.size() == 0){
					Log.d(IMG_LOG_TAG, "---- Removing Pending list for job ");
					it.remove();
				}
			}
		}
	}

	/**
	 * Synchronized so that the lookup and the insert form one step, letting only one job per URL
	 * be submitted. The sweep afterwards removes collected views, and removes this view from jobs
	 * for other URLs, but leaves empty jobs in place.
	 */
	public static synchronized DecodingJobDescriptor 
	joinOrStartDecodingJob(final Context context, final String url, final String cacheKey, final ImageView imageView, final int width, final int height, final int defaultResource){
		DecodingJobDescriptor decodingJob = pendingJobs.get(url);
		if(decodingJob == null){
			decodingJob = new DecodingJobDescriptor(new DecodingJob(context, url, cacheKey, width, height, new BitmapDecodedListener()), new WeakReference<ImageView>(imageView));
			decodingJob.setDefaultResource(defaultResource);
			pendingJobs.put(url, decodingJob);
			pool.submit(decodingJob.decodingJob);
			Log.d(IMG_LOG_TAG, "---- Submitting for " + url);
		} else{
			Log.d(IMG_LOG_TAG, "---- Leeching " + decodingJob.waitingListRefs.size() + " for " + url);
			//register ourselves in this bitmap's waiting list in concurrent request
			decodingJob.waitingListRefs.add(new WeakReference<ImageView>(imageView));
		}
		
		//clean up the waiting lists from leftovers in a single loop
		for (DecodingJobDescriptor item : pendingJobs.values()) {
			HashSet<WeakReference<ImageView>> listRef = item.waitingListRefs;
			if (listRef != null) {
				Iterator<WeakReference<ImageView>> refIterator = listRef.iterator();
				while (refIterator.hasNext()) {
					WeakReference<ImageView> ref = refIterator.next();
					ImageView imv = ref.get();
					if (imv == null) {
						refIterator.remove(); // the image view has been garbage collected
					}
					// Runs even right after removing a collected reference; for a null imv, the
					// comparison is true only when imageView is null too.
					if(imv == imageView && !StrUtils.equals(item.decodingJob.url, url)){
						refIterator.remove(); // this image was linked to some other url, we should remove these pending jobs
					}
				}
			}
		}
		return decodingJob;
	}
	
	/**
	 * Returns null for a job that was already removed, for example one dropped because nobody
	 * waited, so late callbacks update no views.
	 */
	public static synchronized DecodingJobDescriptor jobCompleted(String url) {
		DecodingJobDescriptor job = pendingJobs.get(url);
		if(job == null){
			Log.d(IMG_LOG_TAG, "---- Zombie job " + url);
		} else {
			Log.d(IMG_LOG_TAG, "---- Removing " + url + " left with " + job.waitingListRefs.size());
			pendingJobs.remove(url);	
		}
		return job;
	}
	
	/**
	 * This function checks if there are any ImageViews alive that are
	 * still waiting for bitmap to be loaded
	 * @param jobUrl - url of the job whose waiting list is checked
	 */
	private static synchronized boolean anybodyStillWaitingForThisBitmap(String jobUrl){
		try{
			int refCount = 0;
			DecodingJobDescriptor descriptor= pendingJobs.get(jobUrl);
			HashSet<WeakReference<ImageView>> listRef = descriptor.waitingListRefs;
			 for (WeakReference<ImageView> ref : listRef) {
				if(ref.get() != null){
					refCount++;
				}
			}
			if(refCount >= 1){
				return true;
			}
		}catch(NullPointerException npe){
		}
		//there's nobody for this job, remove it from tasks
		jobCompleted(jobUrl);
		return false;
	}

	/**
	 * fileName, mImageView and mContext must be set before execute, and args[0] goes to the
	 * contact photo lookup. The background step tries the path, then its cache file, then the
	 * contact photo, and saves any result to the cache file; the result is kept in the register
	 * under fileName as given.
	 */
	public static class GetContactPhotoTask extends AsyncTask<String, Integer, Bitmap> { 
		public String fileName;
		public ImageView mImageView;
		public Context mContext;
	
		public GetContactPhotoTask(){
			super();
		}
	
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null){
				setBitmapForUrl(fileName, result);
				mImageView.setImageBitmap(result);
			} else {
				mImageView.setImageResource(R.drawable.no_image_contact);
			}
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			// 150x150 is the requested decode size for contact photos.
			Bitmap bmp = loadImageFromFile(fileName, 150, 150);
			if(bmp == null){
				bmp = loadImageFromFile(cacheKeyFunction(fileName), 150, 150);
			}
			if(bmp == null){
				bmp = PurpleContact.getContactPhoto(mContext, args[0]);
			}
			if(bmp != null)
				saveImageToFile(fileName, bmp);
			return bmp;
		}
	}
	
	/**
	 * putIfAbsent followed by get makes concurrent callers for the same path receive the same lock
	 * instance.
	 */
	private static ReentrantReadWriteLock getLockForFile(String fileSpec){
		fileLocks.putIfAbsent(fileSpec, new ReentrantReadWriteLock());
		return fileLocks.get(fileSpec);
	}

	/**
	 * modifyTime is in units of millisPerUnit, and zero or less turns the check off. With
	 * modifyTime 5 and 1000 ms per unit, a file last modified before 5000 ms is removed.
	 */
	public static void clearItemOlderThan(String baseUrl, long modifyTime, long millisPerUnit){
		if(!StrUtils.isValid(baseUrl) || modifyTime <= 0)
			return;
		File f  = new File(baseUrl);
		//we may be called with baseUrl or the cache key depending on what we received
		boolean fileExists = f.exists();
		if(!fileExists){
			f = new File(cacheKeyFunction(baseUrl));
			fileExists = f.exists();
		}
		if(fileExists){
			long fileTimeStamp = f.lastModified();
			// removeImageFromCaches always rebuilds the cache path from baseUrl, and its removal
			// is skipped if a job holds that file's lock.
			if(fileTimeStamp < (modifyTime*millisPerUnit)){
				removeImageFromCaches(baseUrl); //actually remove image
			}
		}
	}
}
