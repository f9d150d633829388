/*
 * Shows the documents shared in one group as a list, and lets the user open a document or flip its
 * pinned (important) flag. onCreate schedules a first doc_list request 200 ms later. Every server
 * call goes through SendZulaCommand, which posts JSON on a new background thread and hands the
 * reply to ParseResponse; that method switches on the function name and posts any UI change back
 * with runOnUiThread. A doc_change success triggers a fresh doc_list, and a doc_list reply
 * replaces mFilesList and rebuilds the adapter, while hourglass shows or hides the busy indicator
 * around these calls.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.utility_activities.SimpleImageViewer;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedFilesActivity extends Activity {
	/**
	 * Records from the last doc_list reply, in server order; the list is replaced as a whole,
	 * never edited in place, and each new adapter copies it.
	 */
	private ArrayList<JSONObject> mFilesList;
	/**
	 * Group whose documents are listed, sent as group_id; it stays empty when the activity starts
	 * without extras, and is null when the extras lack zulaId.
	 */
	private String mGroupId;
	/**
	 * The same object as this, kept so inner classes and listeners can reach the activity.
	 */
	private SharedFilesActivity mThis;

	/**
	 * Toggles the busy state: while on, the back button and title are hidden and the spinner and
	 * its label take their place; while off, the label and spinner are hidden and the header
	 * returns. It touches views, so it must run on the UI thread, which is why background code
	 * wraps it in runOnUiThread.
	 */
	public void hourglass(boolean bOn, String txt) {
		findViewById(R.id.btnBack).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.lblTitle).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		ImageView imgActInd = (ImageView) findViewById(R.id.actInd);
		TextView tv = (TextView) findViewById(R.id.lblActInd);
		if (bOn) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(txt);
			// Setting the background resource on each call gives a fresh AnimationDrawable, which
			// is then started.
			imgActInd.setBackgroundResource(R.drawable.loading_animation);
			AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
			gyroAnimation.start();
			imgActInd.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Created along with the activity, so the delayed task runs on the main thread's looper.
	 */
	private Handler mFirstQueryTimerHandler = new Handler();
	/**
	 * Non-zero while a first query is pending; it doubles as the guard against posting the task
	 * twice.
	 */
	private long mFirstQueryTimerStartTime = 0;
	private Runnable mFirstQueryTimerTask = new Runnable() {
	    public void run() {
	    	// The start time is reset to zero before the request so StartFirstQueryTimer can
	    	// schedule again later; if it is already zero, the run does nothing.
	    	if (mFirstQueryTimerStartTime != 0) {
		        mFirstQueryTimerHandler.removeCallbacks(mFirstQueryTimerTask);
		        mFirstQueryTimerStartTime = 0;
				ZulaGetFilesList();
	    	}
	    }
	};	
	/**
	 * Schedules the first doc_list request 200 ms ahead, after onCreate has attached the empty
	 * list. A second call while one is pending is ignored, because the start time is then
	 * non-zero.
	 */
	private void StartFirstQueryTimer() {
		if (mFirstQueryTimerStartTime==0) {
			mFirstQueryTimerStartTime = System.currentTimeMillis();
	        mFirstQueryTimerHandler.removeCallbacks(mFirstQueryTimerTask);
	        mFirstQueryTimerHandler.postDelayed(mFirstQueryTimerTask, 200);	
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Clears any spinner left on, for example after returning from the web or image screens.
		hourglass(false,"");
	}
	
	@Override
	public void onPause() {
		// Stops the in-flight request before the activity goes to the background, so its reply is
		// dropped.
		KillThreadsAndTasks();
		super.onPause();
	}
	
	/**
	 * A record with a link_url opens in the web screen, titled with its name; otherwise its doc_id
	 * is used to ask the server for download details. A record with neither does nothing.
	 */
	private void OpenDoc(JSONObject rec) {
		String name = JsonParser.getString(rec, "name");
		String link_url = JsonParser.getString(rec, "link_url");
		if (link_url.length() > 0) {
			Intent intentA = new Intent(mThis, WebScreenActivity.class);
			intentA.putExtra("Url", link_url);
			intentA.putExtra("WindowTitle", name);
			mThis.startActivityForResult(intentA, 0);
		}
		else {
			String doc_id = JsonParser.getString(rec, "doc_id");
			if (doc_id.length() > 0) {
				GetDocInfo(doc_id);
			}
		}
	}
	
	/**
	 * A new adapter is built each time. It copies mFilesList, so later changes to that list do
	 * not change the rows shown until the next call.
	 */
	private void  UpdateList() {
		ListView lv = (ListView) findViewById(R.id.lstFiles);
		lv.setAdapter(new FilesListAdapter(this, mFilesList));
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_shared_list);
		GoogleAnalytics.GA_SCREEN(this, "Shared Files");

		mThis = this;
		mFilesList = new ArrayList<JSONObject>();
		mGroupId = "";
		Bundle data = getIntent().getExtras();
		if (data!=null) {
			mGroupId = data.getString("zulaId");
		}

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});						
		
		hourglass(false,"");
		// Attaches an empty adapter so the list exists before the first reply arrives.
		UpdateList();
		StartFirstQueryTimer();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
	}
	
	/**
	 * Sends the inverse of the row's current important flag. The local record is not changed; the
	 * list is refreshed from the server once doc_change succeeds.
	 */
	private void HandleImportantToggle(JSONObject rec){
		boolean impo = JsonParser.getBoolean(rec, "important");
		impo = !impo;
		String doc_id = JsonParser.getString(rec, "doc_id");
		ZulaChangeImportance(doc_id, impo);
	}
    
	/**
	 * Asks the server for a document's download details with the spinner on; the reply is handled
	 * by the doc_get_info branch of ParseResponse.
	 */
	private void GetDocInfo(String doc_id) {
		Session sess = Session.getInstance();
		JSONObject json1;
		json1 = new JSONObject();
		try {
			String session_token = sess.getToken(this);
			json1.put("session_token", session_token);
			json1.put("doc_id", doc_id);
			hourglass(true,getString(R.string.downloading_file));
			SendZulaCommand("doc_get_info", json1, /*iv*/null);
		} catch (JSONException e1) {
		}		
	}

	/**
	 * No spinner is shown for this request.
	 */
	private void ZulaChangeImportance(String doc_id, boolean bOn) {
		Session sess = Session.getInstance();
		JSONObject json1;
		json1 = new JSONObject();
		try {
			String session_token = sess.getToken(this);
			json1.put("session_token", session_token);
			json1.put("doc_id", doc_id);
			json1.put("important", bOn);
			SendZulaCommand("doc_change", json1, /*iv*/null);
		} catch (JSONException e1) {
		}		
	}

	/**
	 * Requests all documents of mGroupId, not only the important ones.
	 */
	private void ZulaGetFilesList() {
		Session sess = Session.getInstance();
		JSONObject json1;
		json1 = new JSONObject();
		try {
			String session_token = sess.getToken(this);
			json1.put("session_token", session_token);
			json1.put("group_id", mGroupId);
			json1.put("important_only", false);
			hourglass(true,getString(R.string.sending_request));
			SendZulaCommand("doc_list", json1, /*iv*/null);
		} catch (JSONException e1) {
		}
	}

	/**
	 * Runs on the request thread, so every view change here is posted with runOnUiThread. Any
	 * return_code other than "200" (case-insensitive) is treated as an error, and the reply's
	 * message is shown. A missing return_code, message or documents field makes org.json throw,
	 * and that exception reaches the catch in SendZulaCommand. A null or empty body is ignored.
	 */
	private void ParseResponse(Context mContext, String function, String resp, JSONObject json1,ImageView iv) throws JSONException, ClientProtocolException, IOException {
		if (resp != null && resp.length() > 0) {
			JSONObject json = new JSONObject(resp);		
			String ret_val = json.getString("return_code");
			if (ret_val.equalsIgnoreCase("200")) {
				Log.d(Definitions.LOG_TAG,"dbg: return code=" + ret_val);
				GoogleAnalytics.GA_TRACK(this, "api", "response", function, 0L);
				// After a change, the whole list is requested again rather than patched, so the
				// pin icons reflect the server's state.
				if (function.equalsIgnoreCase("doc_change")) {			
					runOnUiThread(new Runnable() {
						public void run() {
							ZulaGetFilesList();
						}
					});					
				}
				if (function.equalsIgnoreCase("doc_get_info")) {
					final String downloadUrl = JsonParser.getString(json, "download_url");
					String mimeType = JsonParser.getString(json, "mime_type");
					String link_url = JsonParser.getString(json, "link_url");
					final String name = JsonParser.getString(json, "name");
					// Unsupported file types end here, with the spinner off and a notice, before
					// any download starts.
					if (!FileUtils.FileTypeSupported(name)) {
						runOnUiThread(new Runnable() {
							public void run() {
								hourglass(false,"");
							}
						});
						SimpleDialogue.show(mThis, getString(R.string.app_name), getString(R.string.file_type_not_supported));
						return;
					}
					// Two cases are treated as an image: an octet-stream upload named photo.jpg
					// with no link, and an empty mime_type. For example, mime_type "" with name
					// "scan.png" goes to the image viewer rather than to the file download.
					if (mimeType.equalsIgnoreCase("application/octet-stream") && link_url.length()==0 && name.equalsIgnoreCase("photo.jpg")) {
						mimeType = "image/*";
					}
					if (mimeType.length()==0)
						mimeType = "image/*";
					if (StrUtils.allValid(downloadUrl)) {
						// Images are shown directly from the URL in the image viewer; anything
						// else is downloaded through FileSystemUtils.
						if (StrUtils.allValid(mimeType) && mimeType.startsWith("image/")) {
							final String finalMimeType = mimeType;
							runOnUiThread(new Runnable() {
								public void run() {
									SimpleImageViewer.showImage(SharedFilesActivity.this, downloadUrl, null, finalMimeType, name);
									hourglass(false,"");
								}
							});							
						}
						else {
							try {
								FileSystemUtils.DownloadFileTask diTask = FileSystemUtils.readFileFromUrl(
										mThis, downloadUrl, mimeType, name, "SharedFilesActivity",onDownloadDone);
								// A returned task means the download started, so the spinner stays
								// on until onDownloadDone turns it off. A null task means nothing
								// started, and the spinner is cleared now.
								if (diTask!=null) {
									runOnUiThread(new Runnable() {
										public void run() {
											hourglass(true,getString(R.string.downloading_file));
										}
									});							
								}
								else {
									runOnUiThread(new Runnable() {
										public void run() {
											hourglass(false,"");
										}
									});							
								}
							} catch (IOException e) {						
								final String errMsg = e.getMessage();
								runOnUiThread(new Runnable() {
									public void run() {
										hourglass(false,"");
										if (!isFinishing()) {
											showAlert("Can not download file: " + errMsg);
										}
									}
								});
							}
						}
					}
					else {
						// Without a usable download URL, the request ends silently with the
						// spinner off.
						runOnUiThread(new Runnable() {
							public void run() {
								hourglass(false,"");
							}
						});
					}
				}
				if (function.equalsIgnoreCase("doc_list")) {
					// The list is built off the UI thread and only swapped into mFilesList on the
					// UI thread, so the adapter never sees a half-filled list.
					final ArrayList<JSONObject> newList = new ArrayList<JSONObject>();
					JSONArray theArray=null;
					theArray = json.getJSONArray("documents");
					if (theArray != null) {
						for (int i = 0; i < theArray.length(); i++) {
							JSONObject rec = theArray.getJSONObject(i);
							if (rec != null) {
								newList.add(rec);
							}
						}
					}			
					runOnUiThread(new Runnable() {
						public void run() {
							hourglass(false,"");
							mFilesList = newList;
							UpdateList();
						}
					});
				}
			}
			else {
				Log.d(Definitions.LOG_TAG,"dbg: return code=" + ret_val);
				runOnUiThread(new Runnable() {
					public void run() {
						hourglass(false,"");
					}
				});
				String message = json.getString("message");
				Log.d(Definitions.LOG_TAG,"dbg: error message=" + message);
				showAlert(message);
			}
		}
	}
	
	/**
	 * The most recent request thread. Each SendZulaCommand overwrites it, so only the latest
	 * request can be stopped. Setting it to null is what tells a running request to drop its
	 * reply.
	 */
	private Thread mThread = null;
	/**
	 * Passed to the file download so the spinner is cleared when the download finishes.
	 */
	private final Runnable onDownloadDone = new Runnable() {
	    public void run() {
	    	hourglass(false,"");
	    }
	};

	/**
	 * Interrupts the tracked thread and nulls the field; the thread checks that field once
	 * client.execute returns and discards the reply. Thumbnail loads still pending from the list
	 * rows are also cleared.
	 */
	private void KillThreadsAndTasks() {
		if (mThread!=null) {
			Log.d(Definitions.LOG_TAG,"dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
		}
		BitmapUtils.clearAllPendingTasks();
	}
	
	/**
	 * Posts json1 as a UTF-8 body to BASE_URL followed by the function name, with the function
	 * also sent as request_id; for doc_list, the path ends in doc_list?request_id=doc_list.
	 * Connecting times out after 10000 ms. The reply body is read to a string and passed to
	 * ParseResponse on this same thread. Any exception, whether from the network or from parsing,
	 * clears the spinner and shows an alert unless the activity is finishing. The client's
	 * connections are shut down in every case.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json1,final ImageView iv) {
		final Context mContext=SharedFilesActivity.this;
		mThread = new Thread() {
			@Override public void run() {
				Looper.prepare();
				HttpClient client = new DefaultHttpClient();
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", socketFactory , 443));
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
				try {
					HttpResponse response = null;
					Log.i(Definitions.LOG_TAG,"dbg:");
					Log.i(Definitions.LOG_TAG,"dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG,"dbg: >>> " + json1.toString());
					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(json1.toString(), "UTF-8");
					se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);
					response = client.execute(post);
	        	    // KillThreadsAndTasks may have run while the request was in flight; in that
	        	    // case the reply is discarded.
	        	    if (mThread==null) { 
	        	        Log.d(Definitions.LOG_TAG,"dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
	        	        response = null;        	    	
	        	    }
					if (response != null) {
						InputStream data = response.getEntity().getContent();
						if (data != null) {
							final String resp = StreamUtils.readToString(data);
							ParseResponse(mContext, function, resp, json1, iv);
						}
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
					final String errMsg = ex.getMessage();
					runOnUiThread(new Runnable() {
			        	public void run() {
			        		if (!isFinishing()) {
			        			hourglass(false, "");
								showAlert("Can not establish connection: "+ errMsg);
			        		}
			        	}
					});
				} finally {
					client.getConnectionManager().shutdown();
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		mThread.start();
	}

	private void showAlert(String txt) {
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed, so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true; // do nothing
		}
		return (super.onKeyDown(keyCode, event));
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class FileViewHolder {
		TextView lblName;
		TextView lblTime;
		TextView lblFileName;
		ImageView imgImage;
		Button btnPin;
		View relMidFrame;
	}

	/**
	 * Shows one row per document record from a private copy of the list: uploader, file name,
	 * upload time, pin state, and a thumbnail or link icon.
	 */
	public class FilesListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ArrayList<JSONObject> appStrings;
		private SharedFilesActivity pMainClass;

		public FilesListAdapter(Context c, ArrayList<JSONObject> theStrings) {
			mInflater = LayoutInflater.from(c);
			appStrings = new ArrayList<JSONObject>(theStrings);
			pMainClass = (SharedFilesActivity) c;
		}

		public int getCount() {
			return appStrings.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FileViewHolder holder;
			// Only a fresh row inflates the layout; a recycled row reuses the holder stored in its
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.zula_item_shared_list, null);
				holder = new FileViewHolder();
				holder.btnPin = (Button) convertView.findViewById(R.id.btnPin);
				holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.lblTime = (TextView) convertView.findViewById(R.id.lblTime);
				holder.lblFileName = (TextView) convertView.findViewById(R.id.lblFileName);
				holder.relMidFrame = convertView.findViewById(R.id.relMidFrame);
				convertView.setTag(holder);
			} else {
				holder = (FileViewHolder) convertView.getTag();
			}

			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);

			JSONObject rec = appStrings.get(position);
			
			String name = JsonParser.getString(rec, "uploader_name");
			holder.lblName.setText(name);
			
			String fname = JsonParser.getString(rec, "name");
			holder.lblFileName.setText(fname);

			String time = "";
			try {
				// The server time is in seconds and is scaled to milliseconds, so 90 becomes
				// 90000. A zero value leaves the time blank, and so does a missing timestamp,
				// which makes getLong throw.
				long timestamp = rec.getLong("timestamp") * 1000;
				if (timestamp!=0) {
					time =  DateTimeUtils.stringDateSimplified(timestamp);
				}
				else
					time = "";
				
			} catch (JSONException e) {
			}
			holder.lblTime.setText(time);
			
			boolean bImportant = JsonParser.getBoolean(rec, "important");
			holder.btnPin.setBackgroundResource(bImportant ? R.drawable.xml_pin_on : R.drawable.xml_pin_off);
			// The record is stored in the button's tag, so the listener reads the row's current
			// record even after the row view is reused for another position.
			holder.btnPin.setTag(rec);
			holder.btnPin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject rec = (JSONObject) v.getTag();
					HandleImportantToggle(rec);
				}
			});			

			// The same tag scheme applies here: tapping the middle of a row opens the document
			// currently shown in it.
			holder.relMidFrame.setTag(rec);
			holder.relMidFrame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject rec = (JSONObject) v.getTag();
					OpenDoc(rec);
				}
			});			

			// Reset first, so a reused row whose thumbnail cannot be requested shows the
			// placeholder instead of an earlier row's picture.
			holder.imgImage.setImageResource(R.drawable.no_image);
			String link_url = JsonParser.getString(rec, "link_url");
			if (link_url.length()>0) {
				holder.imgImage.setImageResource(R.drawable.icon_web_link32);
			}
			else {			
				try {
					Session sess = Session.getInstance();
					String session_token = sess.getToken(pMainClass);
					String doc_id = rec.getString("doc_id");
					// Requests a 40 by 40 thumbnail for the doc_id, with no_image as the fallback;
					// a record without a doc_id keeps the placeholder.
					BitmapUtils.getThumbnailForId(pMainClass, session_token, doc_id, holder.imgImage, 40, 40, R.drawable.no_image);
				} catch (JSONException e) {
				}
			}
			
			return convertView;
		}
	}

}
