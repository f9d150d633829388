/*
 * Uploads a local media file to an Amazon S3 bucket and reports status and progress to an optional
 * per-upload listener and to the rich messaging manager's listener. run checks the file, has
 * AwsHandler build the put request and the remote name, and derives the media type from that name.
 * For types that carry a thumbnail, it renders a PNG thumbnail and uploads that first, then the
 * main file, then sends a Finished status. Each failure inside run's try block becomes an Error
 * status with a negative code.
 */
package com.belmevia.sdk.lib.messaging.transfer;

import android.graphics.Bitmap;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.media.video.VideoFrameExtractor;
import com.belmevia.sdk.lib.download.MediaType;
import com.belmevia.sdk.lib.download.RichMessagingManager;
import com.belmevia.sdk.lib.tools.util.FileStorage;
import com.belmevia.sdk.lib.tools.util.MediaPathResolver;
import com.belmevia.sdk.lib.tools.util.StringUtils;
import com.belmevia.sdk.pub.core.SCDownloadType;
import com.belmevia.sdk.pub.richmessage.DownloadState;
import com.belmevia.sdk.pub.richmessage.IDownloadListener;
import com.belmevia.sdk.pub.util.Out;
import com.belmevia.sdk.thirdparty.amazon.AwsBucket;
import com.belmevia.sdk.thirdparty.amazon.AwsHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AwsUploadWorker implements Runnable {
	private final RichMessagingManager transferHub;
	private final String filePath;
	private final String[] fileKeys;
	private final AwsBucket bucket;
	private IDownloadListener listener;
	/**
	 * Passed to createPutRequest as the prefix for the main object key; it stays null unless
	 * setKeyPrefix is called before run.
	 */
	private String keyPrefix;
	
	
	public AwsUploadWorker(RichMessagingManager transferHub, String[] keys, final String filePath, final AwsBucket bucket, IDownloadListener listener) {
		this.keyPrefix  = null;
		this.transferHub = transferHub;
		this.filePath = filePath;
		this.bucket = bucket;
		this.fileKeys = keys;
		this.listener = listener;
	}
	
	public final void setKeyPrefix(String keyPrefix){
		this.keyPrefix = keyPrefix;
	}

	@Override
	public void run() {
		// When AwsHandler is unavailable, nothing is reported, not even an error.
		if(AwsHandler.isAvailable("AwsUploadWorker.run()")==false)
		return;
		
		String file = null;
		MediaType type = null;
		try {
			long len = 0;
			File localFile = new File(filePath);
			// A missing path or a directory yields code -2 with null url, path and type.
			if (localFile.exists() == false || localFile.isFile() == false) {
				Ln.d("fc_error", "* * * Error: AwsUploadWorker.run() - error reading file: %s", filePath);
				reportError(-2);
				return;
			} else {
				len = localFile.length();
			}
			
			Out<String> keyHolder = new Out<String>();
			final Out<String> fileHolder = new Out<String>();
			
			// The name that createPutRequest writes into fileHolder is used as the url in every
			// later notification about the main file.
			PutObjectRequest request = (PutObjectRequest) AwsHandler.instance().createPutRequest(filePath, bucket, false, keyPrefix, fileHolder);	
			if(request == null){
				Ln.e("fc_error", "* * * Error: AwsUploadWorker.run() - creation of request failed: %s / %s", filePath, bucket);
				reportError(-1);
				return;
			}
			
			Ln.d("fc_tmp", "AwsUploadWorker.run() - request created  %s // %s", filePath, fileHolder.value);
			
			file = fileHolder.value;
			type = MediaType.fromUrl(file);
			
			// For example, a main key of a/b.jpg gives the name thumb-a/b.jpg, which saveThumb
			// turns into a local thumbnail path through FileStorage.
			final String thumbName = "thumb-" + request.getKey();
			String thumb;
			if (!type.hasThumb()) {
				thumb = null;
			} else {
				switch (type) {
				case Image:
				case UserImage:
					thumb = createImageThumb(filePath, thumbName, type);
					break;
				case Video:
					thumb = createVideoThumb(filePath, thumbName);
					break;
				default:
					Ln.e("fc_tmp", "AwsHandler.createImageThumb() - thumb not handled for file: %s / %s", filePath, type);
					thumb = null;
					break;
				}
			}

			if(thumb!= null){
				// The main key serves as the prefix for the thumbnail key, and keyHolder receives
				// the thumbnail's remote name; the thumbnail's Finished status is sent before its
				// upload starts.
				PutObjectRequest requestThumb = (PutObjectRequest) AwsHandler.instance().createPutRequest(thumb, bucket, true, request.getKey(), keyHolder);
				final String url = keyHolder.value;
				notifyStatus(url, thumb, DownloadState.Finished, SCDownloadType.Thumb, null, false);
				// Size -1 keeps the progress listener off, so only the main file reports progress.
				submitFile(requestThumb, url, -1, type);
			}
			
			submitFile(request, file, len, type);
			notifyStatus(file, filePath, DownloadState.Finished, type.getDownloadType(), null, false);
		} catch (AmazonS3Exception e) {
			e.printStackTrace();
			// S3 answers 403 with RequestTimeTooSkewed when the device clock is too far from the
			// server's; that case gives -100, any other S3 error gives -1.
			final int error = (e.getStatusCode() == 403 && e.getErrorCode().equals("RequestTimeTooSkewed")) ? 
					-100 : 
					-1;
			// type is still null when the failure happened before the remote name was known, so
			// the error then carries no download type.
			final SCDownloadType downloadType = (type != null) ? type.getDownloadType() : null;
			onError(error, file, filePath, downloadType);	
		} catch (Exception e) {
			e.printStackTrace();
			final SCDownloadType downloadType = (type != null) ? type.getDownloadType() : null;
			onError(-1, file, filePath, downloadType);	
		}
	}
	
	/**
	 * Tells the per-upload listener first, when one is set, then the manager's listener, which is
	 * called without a null check.
	 */
	private void notifyStatus(String url,
			String filetName,
			DownloadState state,
			SCDownloadType downloadType, 
			Object data, 
			boolean isRetry) {
		if(listener != null) 
			listener.onDownloadStatus(url, filetName, state, downloadType, data, false);
		
		transferHub.getListener().onDownloadStatus(url, filetName, state, downloadType, data, false);
	}

	protected final void notifyProgress(String url, int progress, SCDownloadType downloadType) {
		if(listener != null) 
			listener.onDownloadProgress(url, progress, downloadType);
		
		transferHub.getListener().onDownloadProgress(url, progress, downloadType);
	}
	
	/**
	 * Used for failures before any remote name exists, so url, path and type are all null.
	 */
	private void reportError(int rc) {
		Ln.e("fc_error", "* * * Error: AwsUploadWorker.onError(): %d", rc);
		onError(rc, null, null, null);
	}
	
	protected void onError(int rc, String url, String filePath, SCDownloadType downloadType) {
		Ln.e("fc_error", "* * * Error: AwsUploadWorker.onError(): %d", rc);
		notifyStatus(url, filePath, DownloadState.Error, downloadType, rc, false);
	}

	
	/**
	 * Returns only after putObject does; any exception it throws reaches run, which maps it to an
	 * error code.
	 */
	private void submitFile(PutObjectRequest request, final String file, final long size, final MediaType mediaType) {
		Ln.d("fc_tmp", "AwsHandler.subimtFile() - %s / %s", request.getKey(), file);
		
			ProgressListener progressListener = new ProgressListener() {
				private long transferred = 0;
				public void progressChanged(ProgressEvent progressEvent) {
					transferred += progressEvent.getBytesTransfered();
					// Bytes are summed across events, then taken as a rounded percent of size: 500
					// of 2000 bytes gives 25.
					long progress = Math.round(((double)transferred/size) * 100.0);
					Ln.d("fc_tmp", "AwsHandler.subimtFile() - Progress: %d / %d", transferred, progress);
					notifyProgress(file, (int) progress, mediaType.getDownloadType());
					
		        }
			};
			
			// Keeps the division above from running with a zero or negative size.
			if(size > 0)
				request.setProgressListener(progressListener);
			
			((AmazonS3Client) AwsHandler.instance().getS3client()).putObject(request);
	}
	
	private String createImageThumb(final String file, final String thumbPath, final MediaType mediaType) {
		if(StringUtils.isEmpty(file)==false){
			try {
				// Scaled to the width and height the media type defines; a failure here or in
				// saving yields null, which skips the thumbnail upload.
				Bitmap bitmap = MediaPathResolver.loadScaledBitmap(file, mediaType.getWidth(), mediaType.getHeight());
				return saveThumb(thumbPath, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String createVideoThumb(final String videoPath, final String thumbPath) {
		// Needs API level 8 or later; below that, or for an empty path, null is returned.
		if(StringUtils.isEmpty(videoPath)==false && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			try {
				Ln.d("fc_error", "* * * Error: AwsUploadWorker.createVideoThumb() - %s / %s", videoPath, thumbPath);
				// take a single frame of the video as thumbnail
				Bitmap bitmap = VideoFrameExtractor.extractFrame(videoPath,1);
				
				Ln.d("fc_error", "* * * Error: AwsUploadWorker.createVideoThumb() - %s", bitmap);
                return saveThumb(thumbPath, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static String saveThumb(final String thumbPath, Bitmap bitmap) throws FileNotFoundException, IOException {
		String path = null;
		if(bitmap == null){
			Ln.d("fc_error", "* * * Error: AwsUploadWorker.saveThumb() - error creating thumbnail!");
		} else {
			path = FileStorage.getPath(SCDownloadType.Thumb, thumbPath, true);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
			// PNG is lossless, so the quality value 90 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out); 

			out.close();
			bitmap.recycle();
		}
		// null when no bitmap was produced, so the caller skips the thumbnail.
		return path;
	}

	

}
