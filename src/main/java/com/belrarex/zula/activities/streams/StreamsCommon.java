/*
 * Shared helpers for the stream screens: decoding Base64 thumbnails into ImageViews, building a
 * placeholder post JSON for a post still being sent, loading overscroll drawables, and click
 * listeners for attachments. The document listener downloads a file into the save folder on a
 * JobManager job. It downloads either straight from the record's download URL or, when that is
 * missing, from a link obtained by a document-details request with the session token, and reports
 * through an optional OnDownloadDoneListener. The URL listener opens WebScreenActivity for a link
 * attachment when the network is connected.
 */
package com.belrarex.zula.activities.streams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.WebScreenActivity;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.DocumentTransport;
import com.belrarex.zula.model.server_interface.transport.OnDownloadDoneListener;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.DocDetails;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsCommon {
	
	public static final int OVERSCROLL_SENSITIVITY_MM= 20;
	public static final int OVERSCROLL_MAX_SCROLL_MM = 10;

	private Context context;
	
	public StreamsCommon(Context context) {
		this.context = context;
	}
	
	/**
	 * Flag key set to true on every post built by synthesizePost; the second key carries the local
	 * image path on each synthetic attachment.
	 */
	public static final String SYNTHETIC_JSON_ATTRIBUTE = "SYNTHETIC";
	public static final String SYNTHETIC_POST_LOCAL_IMAGE_PATH = "SYNTHETIC_POST_LOCAL_IMAGE_PATH";
	
	/**
	 * Any exception, such as a null src or bad Base64, is swallowed and leaves the target
	 * unchanged; bytes that BitmapFactory cannot decode give a null bitmap, which clears the
	 * image.
	 */
	static void decodeThumbnailString( String src, ImageView target ) {
		try {
	    	byte[] uncoded = Base64.decode(src.getBytes(), Base64.DEFAULT );
			Bitmap b = BitmapFactory.decodeByteArray(uncoded, 0, uncoded.length);
			target.setImageBitmap(b);
		} catch( Exception ex ) {   }
	}

	/**
	 * Builds a post JSON in the shape of a received post from outgoing content, with the stored
	 * userId (empty if unset) as sender. A JSONException stops the filling, and the object built
	 * so far is returned.
	 */
	JSONObject synthesizePost( OutgoingPostContent record, String imagePath ) {
		JSONObject rec = new JSONObject();
		
		String userId = Preferences.getStringPref(context, "userId", "");
		
		try {
			rec.put("from_id", userId);

			// we don't have the name at hand, but will put something
			rec.put("from_name", "Me");
			// The timestamp is in seconds, not milliseconds: 12345678 ms becomes 12345.
			rec.put("timestamp", new Date().getTime()/1000L );
			
			JSONArray attachmentsJson= new JSONArray();

			// fill in the attachments first
			for( OutgoingPostContent.AttachmentRecord attachmentRecord : record.getAttachments() ) {
				String link= null, type= null;
				
				// A link URL wins over a body URL; with neither, the attachment gets no link key
				// at all.
				if( StrUtils.allValid(attachmentRecord.linkUrl) ) {
					link= attachmentRecord.linkUrl;
					type= "link_url";
				} else if( StrUtils.allValid(attachmentRecord.bodyUrl) ) {
					link= attachmentRecord.bodyUrl;
					type= "download_url";
				}

				JSONObject jsonObject = new JSONObject();
				if( StrUtils.allValid(link,type))
					jsonObject.put(type, link);
				// Every attachment gets the same imagePath as its photo_url (the chat row reads it)
				// and under SYNTHETIC_POST_LOCAL_IMAGE_PATH (the stream row reads that), and is
				// marked not completed.
				jsonObject.put("completed", false).put(
								"photo_url",
								imagePath).put(SYNTHETIC_POST_LOCAL_IMAGE_PATH, imagePath);
				jsonObject.put("mime_type", attachmentRecord.getMimeType()).put("name", attachmentRecord.getName());
				attachmentsJson.put(jsonObject);
				
				String thumbString = attachmentRecord.getThumbnailJpegAsString();
                if( StrUtils.allValid(thumbString) )
                    jsonObject.put("thumb", thumbString);
			}

			JSONArray mentionsJson= new JSONArray();

			// fill in the mentions
			for( MentionRecord mention : record.mentions )
				mentionsJson.put(mention.toJson());

			JSONObject contentJson = new JSONObject();
			contentJson.put("text", record.getText());
			contentJson.put("attention", record.isShout());

			// Empty attachment or mention lists are left out of content rather than stored as
			// empty arrays.
			if( attachmentsJson.length() > 0 )
				contentJson.put("attachments", attachmentsJson);

			if( mentionsJson.length() > 0 )
				contentJson.put("mentions", mentionsJson);

			// pack everything into a message we're familiar with
			rec.put("content", contentJson)
				.put(SYNTHETIC_JSON_ATTRIBUTE, true);

		} catch (JSONException e) { /* nothing to do */ }
		
		return rec;
	}

    public static View.OnClickListener urlOnClickHandler(Activity parent, JSONObject jsonRecord) {
		return new OnClickedAttachedUrl(parent,jsonRecord);
	}

    public static View.OnClickListener documentOnClickListener(Activity activity, JSONObject jsonRecord, OnDownloadDoneListener downloadDoneListener ) {
        return new OnClickedDocumentUrl(activity,jsonRecord,downloadDoneListener);
    }

	public static Drawable createOverScrollFooter(Context context) {
		return context.getResources().getDrawable(R.drawable.xml_overscroll_footer_drawable);
	}

	public static Drawable createOverScrollHeader(Context context) {
		return context.getResources().getDrawable(R.drawable.xml_overscroll_header_drawable);
	}

    private static class OnClickedDocumentUrl implements View.OnClickListener {

        private final Activity activity;
        private final JSONObject jsonRecord;
        private final OnDownloadDoneListener onDownloadDoneListener;

        public OnClickedDocumentUrl(Activity activity, JSONObject jsonRecord,
                                    OnDownloadDoneListener downloadDoneListener) {
            this.activity = activity;
            this.jsonRecord = jsonRecord;
            this.onDownloadDoneListener = downloadDoneListener;
        }
        @Override
        public void onClick(View v) {
            final String downloadUrl= JsonParser.getString(jsonRecord, "download_url" );
            final String mimeType= JsonParser.getString(jsonRecord, "mime_type" );
            final String name= JsonParser.getString(jsonRecord, "name" );
            final String docId= JsonParser.getString(jsonRecord,"doc_id");

            // An unsupported file name only shows a dialog, and no download starts.
            if(!FileUtils.FileTypeSupported(name)) {
                SimpleDialogue.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.file_type_not_supported ));
            } else {
                // With both download_url and mime_type present, the file is fetched directly under
                // the record's name; otherwise the doc_id is looked up first.
                if(StrUtils.allValid(downloadUrl, mimeType)) {
                    JobManager mgr = new JobManager();
                    mgr.submit(new Runnable() {
                        @Override
                        public void run() {
                            File dst = new File(FileSystemUtils.getSavePath(), name);
                            try {
                                // The folder check runs before the started callback, so a rejected
                                // name produces done with zero bytes and the IOException, with no
                                // started call.
                                requireInSaveFolder(dst);
                                callListenerOnStart();
                                int bytesWritten = HttpTransactions.downloadFile(downloadUrl, dst);
                                callListener(dst, bytesWritten, mimeType, null);
                            } catch (IOException e) {
                                // A byte count of 0 together with the exception marks a failed
                                // download.
                                callListener(dst, 0, null, e);
                            }
                        }
                    });
                } else {
                    JobManager mgr= new JobManager();
                    mgr.submit(new Runnable() {
                        @Override
                        public void run() {

                            DocumentTransport docGetter = new DocumentTransport();
                            // If the request fails, the details are invalid or there is no link
                            // URL, the job ends without any listener call.
                            TransportResult tr = docGetter.docDetails(Session.getInstance().getToken(activity),docId);

                            boolean success= tr.isSuccess();
                            DocDetails dd= null;
                            if( success ) {
                                dd= new DocDetails().fromJson(tr.getJsonObject());
                                success= dd.isValid() && StrUtils.allValid(dd.linkUrl);
                            }

                            if( success ) {
                                // compute output file name
                                String outputName= StrUtils.allValid(dd.name)? dd.name: "DOC_" + System.currentTimeMillis();
                                String suffix= "file", tempSuffix= null;
                                if( StrUtils.allValid(dd.mimeType) )
                                    tempSuffix= MimeTypeMap.getSingleton().getExtensionFromMimeType(dd.mimeType);
                                if( StrUtils.allValid(tempSuffix) )
                                    suffix= tempSuffix;
                                if( !suffix.startsWith(".") ) suffix= "." + suffix;

                                outputName+= suffix;

                                File dst = new File(FileSystemUtils.getSavePath(), outputName);
                                try {
                                    requireInSaveFolder(dst);
                                    callListenerOnStart();
                                    int bytesWritten = HttpTransactions.downloadFile(dd.linkUrl, dst);
                                    callListener(dst, bytesWritten, dd.mimeType, null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callListener(dst, 0, null, e);
                                }

                            }
                        }
                    });
                }
            }
        }

        /**
         * Throws IOException unless dst's canonical path lies inside the canonical save folder.
         * The folder is canonicalized through a child named x and its parent. A trailing separator
         * is added so that a sibling folder such as docs2 does not pass as starting with docs.
         * Example: a name of ../a.txt resolves to the folder's parent and is rejected.
         */
        private static void requireInSaveFolder(File dst) throws IOException {
            File base = new File(FileSystemUtils.getSavePath(), "x").getCanonicalFile().getParentFile();
            String basePath = base.getPath();
            if( !basePath.endsWith(File.separator) ) basePath += File.separator;
            if( !dst.getCanonicalPath().startsWith(basePath) )
                throw new IOException("File name points outside of the save folder");
        }

        /**
         * The listener is optional; both callbacks are skipped when it is null.
         */
        private void callListenerOnStart() {
            if( OnClickedDocumentUrl.this.onDownloadDoneListener !=null )
                onDownloadDoneListener.started();
        }

        private void callListener(File savedFile, int bytesWritten, String mimeType, Exception thrown) {
            if ( OnClickedDocumentUrl.this.onDownloadDoneListener !=null )
                onDownloadDoneListener.done(savedFile,bytesWritten,mimeType,thrown);
        }
    }

	public static class OnClickedAttachedUrl implements View.OnClickListener {

		Activity context;
		JSONObject jsonRecord;

		private OnClickedAttachedUrl( Activity context, JSONObject jsonRecord ) {
			this.context    = context;
			this.jsonRecord = jsonRecord;
		}

		@Override
		public void onClick(View v) {
			// Nothing happens without a link_url; without a connection, only a toast is shown.
			String url = JsonParser.getString(jsonRecord, "link_url");
            String title = JsonParser.getString(jsonRecord, "name");
			if( StrUtils.allValid(url) ) {
				if( !NetworkState.isConnected(context) ) {
					Toasts.GlobShowToast(context, R.string.toast_no_internet);
				} else {
					Intent intent = new Intent(context,WebScreenActivity.class);
					intent.putExtra("Url", url);
                    intent.putExtra("WindowTitle",title);
					// Request code 9 is passed to startActivityForResult; handling any result is
					// up to the parent activity.
					context.startActivityForResult(intent, 9);
				}
			}
		}
	}
}
