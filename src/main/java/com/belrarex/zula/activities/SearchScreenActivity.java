/*
 * Lets the user search the posts of one group and hands the picked post's timestamp back to the
 * activity that started this one. Each edit of the search field restarts a 750 ms timer. When it
 * fires with at least two characters, the list is emptied and a "posts_search" request goes out on
 * a background thread. That worker hands results to the UI thread only while mThread still refers
 * to it, so a newer request or a pause silently drops older replies. The static mItems list is the
 * shared store that the adapter copies from and the row click handler reads.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BinarisingStrings;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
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

public class SearchScreenActivity extends Activity {

	/**
	 * Key of the result extra that carries the picked post's "timestamp" value as a string.
	 */
	public static final String TIMESTAMP_EXTRA = "TimestampExtra";
	/**
	 * Static, so it is shared by every instance of this activity and outlives it, which is why
	 * onCreate clears it. It is changed only on the UI thread: by the clear button, by the query
	 * launch, and by the runnable that delivers results.
	 */
	private static ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	/**
	 * Created during construction on the main thread, so runnables posted through it run there;
	 * ShowAlertInUIThread relies on this to reach the views from the worker.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Group to search in, taken from the "zulaId" extra; it stays "" when the intent has no
	 * extras, and each query sends it as "group_id".
	 */
	private String groupId;

	@Override
	public void onStart()
	{
		super.onStart();
		// Pairs with activityStop in onStop so analytics records the span in which the screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


	/**
	 * While on, the back button and title are hidden (INVISIBLE keeps their layout space), clear
	 * is disabled, and the hourglass shows with the given text; off hides both and ignores text.
	 */
	public void TurnRotatingIndicatorOnOff(boolean bOn, String text)
	{
		findViewById(R.id.btnBack).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.lblTitle).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.btnClearSearch).setEnabled(!bOn);

		final ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
		final TextView tv = (TextView)findViewById(R.id.lblActInd);
		if (bOn)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
			ImageViewUtils.startHourglassAnimation(imgActInd);
			imgActInd.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Resets the spinner each time the screen returns, since onPause cut off any worker that
        // would have turned it off.
        TurnRotatingIndicatorOnOff(false, "");
    }

	private void InitOurList()
	{
		// Drops results left in the static list by an earlier instance.
		SearchScreenActivity.mItems.clear();
	}


	private void InitList()
	{
		// Installs row click handling once, then draws the initial empty list without the
		// no-results label.
		final ListView lv = (ListView)findViewById(R.id.lstPeople);
		lv.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Guards against a position past the current list, since the adapter shows a copy
				// that can differ from mItems.
				if (position < mItems.size())
				{
					JSONObject rec = mItems.get(position);
					takeKeyboardDown();
					Intent responseIntent = new Intent();
					responseIntent.putExtra(TIMESTAMP_EXTRA, JsonParser.getString(rec, "timestamp"));
					setResult(RESULT_OK, responseIntent);
					finish();
				}
			}
		});
		UpdateList(false);
	}


	/**
	 * Builds a new adapter from a snapshot of mItems on each call. The no-results label shows only
	 * when the caller asks for it and the list is empty: after a finished search, not after
	 * clearing or while typing.
	 */
	private void UpdateList(boolean bDisplayNoResultsIfNeedTo)
	{
		final ListView lv = (ListView)findViewById(R.id.lstPeople);
		lv.setAdapter(new ItemsListAdapter(this, mItems));
		boolean bNoResults = bDisplayNoResultsIfNeedTo && mItems.size() <= 0;
		findViewById(R.id.lblNoResults).setVisibility(bNoResults == false ? View.GONE : View.VISIBLE);
	}


	public void onPause()
	{
		// Cancels the worker, whose reply is then dropped, and any pending bitmap loads before the
		// screen leaves the foreground.
		KillThreadsAndTasks();
		takeKeyboardDown();
		super.onPause();
	}


	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.zula_search_screen);

		GoogleAnalytics.GA_SCREEN(this, getString(R.string.search_space));

		groupId = "";
		String groupName = "";
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			groupId = data.getString("zulaId");
			groupName = data.getString("zulaName");
		}
		Log.d(Definitions.LOG_TAG, "dbg: rec id: " + groupId);

		// The title becomes "<search> - <group name>" only when the name passes StrUtils.isValid;
		// otherwise the layout's own title stays.
		if (StrUtils.isValid(groupName))
		{
			TextView tv = (TextView)findViewById(R.id.lblTitle);
			tv.setText(getString(R.string.search) + " - " + groupName);
		}

		InitOurList();

		findViewById(R.id.btnClearSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = (EditText)findViewById(R.id.txtSearch);
				// Setting "" also fires afterTextChanged, which schedules a query; when it fires,
				// LaunchAutoCompleteQuery skips it because the text is shorter than two
				// characters.
				et.setText("");
				mItems.clear();
				UpdateList(false);
			} });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				takeKeyboardDown();
				// Backing out returns no extra, so the caller can tell it from a pick.
				setResult(RESULT_CANCELED);
				finish();
            } });

		final EditText et = (EditText)findViewById(R.id.txtSearch);

		// Runs before the watcher is added, so it schedules no query.
		et.setText("");

		// text changed action
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Every keystroke reschedules, so only the last edit within 750 ms leads to a
				// query.
				AskQueryTrigger(R.id.txtSearch);
			}
		});
		
		TurnRotatingIndicatorOnOff(false, "");

		InitList();

		et.requestFocus();
	}

	// ****************************************************************************
	// Run an auto complete query if user does not interfere in time.
	// ****************************************************************************

	private Handler mQueryTriggerHandler = new Handler();
	/**
	 * Used only as a flag, non-zero while a trigger is pending; the stored time itself is never
	 * read.
	 */
	private long mQueryTriggerStartTime = 0;
	/**
	 * View id of the field to read when the trigger fires, so the runnable knows which EditText to
	 * query.
	 */
	private int mQueryTriggerField = 0;

	// ----------------------------------------------------------------------------

	private void AskQueryTrigger(int nField)
	{
		// Any pending trigger is removed so at most one stays queued. For example, typing "ab" and
		// then "c" 300 ms later fires one query for "abc", 750 ms after the "c".
		if (mQueryTriggerStartTime != 0)
		{
			mQueryTriggerHandler.removeCallbacks(mQueryTriggerTask);
			mQueryTriggerStartTime = 0;
		}
		mQueryTriggerField = nField;
		mQueryTriggerStartTime = System.currentTimeMillis();
		mQueryTriggerHandler.removeCallbacks(mQueryTriggerTask);
		mQueryTriggerHandler.postDelayed(mQueryTriggerTask, 750);
	}

	// ----------------------------------------------------------------------------

	private Runnable mQueryTriggerTask = new Runnable()
	{
		// Runs on the UI thread, because the handler was created there; it clears the pending flag
		// and then launches the query for the remembered field.
		public void run()
		{
			mQueryTriggerHandler.removeCallbacks(mQueryTriggerTask);
			mQueryTriggerStartTime = 0;
			LaunchAutoCompleteQuery(mQueryTriggerField);
		}		    
	};

	// ----------------------------------------------------------------------------

	private void LaunchAutoCompleteQuery(int queryTriggerField)
	{
		EditText et = (EditText)findViewById(queryTriggerField);
		// Needs at least two characters: typing only "a" leaves the current list untouched.
		if (et != null && et.getText() != null && et.getText().length() >= 2)
		{
			String txt = et.getText().toString();
			// Empties the list before the request so that stale rows do not show while the search
			// runs.
			mItems.clear();
			UpdateList(false);
			ZulaSearchWords(txt);
		}
	}

	// ****************************************************************************
	// Query Zula
	// ****************************************************************************

	private void ZulaSearchWords(String words)
	{
		// Drops the previous request first; its worker discards its response if it finds mThread
		// no longer pointing at it once execute returns.
		KillThreadsAndTasks();

		// Request body holds the token, the group, the words, an empty "from" and a cap of 200
		// results.
		JSONObject json = new JSONObject();
		try
		{
			String session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			json.put("group_id", groupId);
			json.put("words", words);
			json.put("from", "");
			json.put("max_results", 200);

			// Set only after the body is built, so a failure while building never shows the
			// spinner; once a request is sent, the worker path that ends it turns the spinner off.
			TurnRotatingIndicatorOnOff(true, getString(R.string.searching));

			SendZulaCommand("posts_search", json);
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * Runs on the worker thread. It copies the "posts" array into a local list, then the UI thread
	 * replaces mItems only if this worker is still current. For example, after typing "ab" and
	 * then "abc", the "ab" reply finds mThread pointing at the "abc" worker and is dropped.
	 */
	private void ParseSearchResults(JSONObject jsonResult)
	{
		final ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		// Captured here because, inside the runnable, currentThread would be the UI thread.
		final Thread self = Thread.currentThread();
		try
		{
			// A missing "posts" key throws, which lands in the catch below: the spinner goes off
			// and the list stays empty.
			JSONArray posts = jsonResult.getJSONArray("posts");
			int tot = posts.length();
			for (int i = 0; i < tot; ++i)
			{
				JSONObject rec = posts.getJSONObject(i);
				results.add(rec);
			}

			runOnUiThread( new Runnable() {
				public void run() {
					if (mThread != self)
						return;
					mItems.clear();
					mItems.addAll(results);
					TurnRotatingIndicatorOnOff(false, "");
					// Passes true so that an empty result set shows the no-results label.
					UpdateList(true);
				} } );

		}
		catch (JSONException e)
		{
			Log.d(Definitions.LOG_TAG, String.format("dbg: err %s", e.getMessage()));
			runOnUiThread( new Runnable() {
				public void run() {
					TurnRotatingIndicatorOnOff(false, "");
				} } );
		}
	}

	// ****************************************************************************
	// Zula Web Services
	// ****************************************************************************

	private void KillThreadsAndTasks()
	{
		if (mThread != null)
		{
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			// Clearing the reference is what makes the worker drop its reply, since it compares
			// mThread with itself after execute returns and again before showing results.
			mThread = null;
		}

		// Also drops queued thumbnail loads started by the adapter's rows.
		BitmapUtils.clearAllPendingTasks();
	}

	// ----------------------------------------------------------------------------

	private Thread mThread = null;

	/**
	 * Passed to readFileFromUrl as its completion callback to hide the spinner; the thread it runs
	 * on depends on that helper.
	 */
	private Runnable onFileDownloadDone = new Runnable() {
		public void run() {
			TurnRotatingIndicatorOnOff(false, "");
		} };

	// ----------------------------------------------------------------------------

	protected void SendZulaCommand(final String function, final JSONObject json)
	{
		// Posts json to BASE_URL plus the function name, with request_id repeating it; for example
		// "posts_search" gives "…posts_search?request_id=posts_search". The field is assigned
		// before start, so the checks inside run already see this thread as current.
		mThread = new Thread()  
		{
			public void run() 
			{ 
				// Gives the worker its own Looper, which the quit and loop calls at the end of run
				// operate on.
				Looper.prepare();
				
				HttpClient client = new DefaultHttpClient();
				client.getConnectionManager().getSchemeRegistry()
						.register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
				// Only connection setup is bounded here, at 10 s; no read timeout is set on these
				// params.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);  

				try 
				{
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json.toString());

					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s",  function, function);
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(json.toString(), "UTF-8");
					se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);
					// Blocks the worker until the server answers or the request fails.
					HttpResponse response = client.execute(post);

					// the user might have canceled or replaced the current request (in which case mThread is not this thread) ...
					if (mThread != this)
					{
						Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");

						// Nulling the response skips all further handling, so a replaced request
						// neither fills the list nor shows an error.
						response = null;
					}
					
					if (response != null)
					{
						InputStream in = response.getEntity().getContent();
						if (in != null)
						{
							String resp = StreamUtils.readToString(in);
							// A null stream or an empty body ends the request with no UI change.
							if (resp != null && resp.length() > 0)
							{
								JSONObject jsonResult = new JSONObject(resp);
								String returnCode = jsonResult.getString("return_code");
								// Success is judged by the JSON "return_code" string, compared
								// ignoring case, not by the HTTP status.
								if (returnCode.equalsIgnoreCase("200"))
								{
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);

									GoogleAnalytics.GA_TRACK(SearchScreenActivity.this, "api", "response", function, 0L);

									// For document info, the file type is checked, the MIME type
									// is adjusted, and a download may start.
									if (function.equalsIgnoreCase("doc_get_info"))
									{
										String download_url = JsonParser.getString(jsonResult, "download_url");
										String mime_type = JsonParser.getString(jsonResult, "mime_type");
										String link_url = JsonParser.getString(jsonResult, "link_url");
										String name = JsonParser.getString(jsonResult, "name");

										// *****************************************************************
										// make sure the file type is supported
										// *****************************************************************

										boolean fileTypeIsSupported = FileUtils.FileTypeSupported(name);
										if (!fileTypeIsSupported)
										{
											SimpleDialogue.show(SearchScreenActivity.this,
													getString(R.string.app_name),
													getString(R.string.file_type_not_supported));
											// Leaves run at once: the finally block still shuts
											// the client down, but the Looper calls at the end are
											// skipped.
											return;
										}
										// *****************************************************************
										// patch mime_type in case it's application/octet-stream
										// for a photo that is not a link
										// *****************************************************************

										if (mime_type.equalsIgnoreCase("application/octet-stream"))
										{
											if (link_url.length() == 0 && name.equalsIgnoreCase("photo.jpg"))
												mime_type = "image/*";
										}

										if (mime_type.length() == 0)
											mime_type = "image/*";

										// *****************************************************************
										// maybe go download data from a URL
										// *****************************************************************

										if (download_url.length() > 0)
										{
											try
											{
												// A non-null return switches the spinner to
												// "downloading", to be hidden later through
												// onFileDownloadDone; a null return hides it at
												// once.
												if (FileSystemUtils.readFileFromUrl(SearchScreenActivity.this, download_url, mime_type, name, "SearchScreenActivity", onFileDownloadDone) != null)
													runOnUiThread( new Runnable() {
														public void run() {
															TurnRotatingIndicatorOnOff(true, getString(R.string.downloading_file));
														} } );
												else
													runOnUiThread( new Runnable() {
														public void run() {
															TurnRotatingIndicatorOnOff(false, "");
														} } );
											} catch (IOException e) {
											}

										}
									}

									// ****************************************************************************************************************************
									if (function.equalsIgnoreCase("posts_search"))
									{
										// Called on this worker thread; ParseSearchResults does
										// its own switch to the UI thread.
										ParseSearchResults(jsonResult);
									}
								}
								else
								{
									// On a non-200 code the spinner goes off and the server's
									// "message" is shown in a dialog; a missing "message" throws
									// into the catch below.
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
									runOnUiThread( new Runnable() {
										public void run() {
											TurnRotatingIndicatorOnOff(false, "");
										} } );
									String message = jsonResult.getString("message");
									Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);

									ShowAlertInUIThread(message);
								}
							}
						}
					}
				}
				catch (final Exception e)
				{
					// Any exception, including a body that is not valid JSON, shows "Can not
					// establish connection: " followed by the exception message.
					runOnUiThread( new Runnable() {
						public void run() {
							TurnRotatingIndicatorOnOff(false, "");
						} } );
					e.printStackTrace();
					ShowAlertInUIThread("Can not establish connection: " + e.getMessage());
				}
				finally
				{
					// Releases the connection manager on every path out of the try block,
					// including the early return.
					client.getConnectionManager().shutdown();
				}

				// A search posts nothing to this Looper, so it is quit first and the loop returns
				// at once; for other functions this blocks and keeps the thread alive to run
				// messages posted to its Looper until that Looper quits.
				if (function.equalsIgnoreCase("posts_search"))
					Looper.myLooper().quit();
				Looper.loop();
			} };
			
		mThread.start(); 
	}

	// ----------------------------------------------------------------------------

	public void ShowAlertInUIThread(String text)
	{
		// Callable from any thread: the spinner change and the dialog run on the UI thread through
		// mHandler.
		Log.i(Definitions.LOG_TAG, "dbg: ### " + text);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TurnRotatingIndicatorOnOff(false, "");
				SimpleDialogue.show(SearchScreenActivity.this, getString(R.string.app_name), text);
			}
		});
	}

	// ----------------------------------------------------------------------------

	private void takeKeyboardDown()
	{
		// Hides the soft keyboard tied to the search field's window; used before finishing and
		// when pausing.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			EditText et = (EditText)findViewById(R.id.txtSearch);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	// ****************************************************************************
	// Our List Adapter
	// ****************************************************************************

	public class ItemsListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		/**
		 * A copy made in the constructor, so later changes to mItems do not reach an attached
		 * adapter until UpdateList builds a new one.
		 */
		public ArrayList<JSONObject> appStrings;

		private SearchScreenActivity pMainClass;

		public ItemsListAdapter(Context c, ArrayList<JSONObject> theStrings)
		{
			mInflater = LayoutInflater.from(c);
			appStrings = new ArrayList<JSONObject>(theStrings);
			// The context must be this activity; the cast throws otherwise, and the reference is
			// used for the session token and image loads.
			pMainClass = (SearchScreenActivity)c;
		}

		public int getCount()
		{
			return appStrings.size();
		}

		public Object getItem(int position)
		{
			// Returns the position rather than the record; rows read their records straight from
			// appStrings.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder holder;

			// Reuses recycled rows; the holder in the view's tag saves repeating the view lookups.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.zula_item_notification, null);
				assert convertView != null;
				holder = new ItemViewHolder();
				holder.imgCheckbox = (ImageView) convertView.findViewById(R.id.imgCheckbox);
				holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
				holder.lblTime = (TextView) convertView.findViewById(R.id.lblTime);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.lblBody = (TextView) convertView.findViewById(R.id.lblBody);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder)convertView.getTag();
			}

			// Keeps rows from taking focus so that the list's item click listener receives the
			// taps.
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);

			// ****************************************************************************

			JSONObject rec = appStrings.get(position);

			String body = "";
			boolean bShowedImage = false;
			// Resets to the placeholder first, because a recycled row may still show the previous
			// row's image.
			holder.imgImage.setImageResource(R.drawable.no_image_dark);

			String time = "";
			try
			{
				// Converts server seconds to milliseconds; a value of 0 leaves the time empty, and
				// a missing key leaves it "" through the catch.
				long timestamp = rec.getLong("timestamp") * 1000;
				if (timestamp != 0)
					time = DateTimeUtils.stringDateSimplified(timestamp);
				else
					time = "";
			}
			catch (JSONException e)
			{
			}

			// The sender's name is the default label; a non-image attachment replaces it below.
			String name = JsonParser.getString(rec, "from_name");

			try {
				JSONObject content = rec.getJSONObject("content");

				body = JsonParser.getString(content, "text");

				// A missing "content" or "attachments" throws and skips the attachment steps, so
				// the sender's avatar is loaded further down; a body read just before is kept.
				JSONArray attachments = content.getJSONArray("attachments");
				if (attachments != null && attachments.length() > 0)
				{
					// Only the first attachment is used. The image is chosen in order: a link
					// icon, then an embedded base64 thumb, then an asynchronous thumbnail fetched
					// by doc_id.
					JSONObject dict = attachments.getJSONObject(0);
					String mime_type = JsonParser.getString(dict, "mime_type");
					// if not image, show the file name
					if (mime_type.length() > 0 && !mime_type.contains("image"))
					{
						// Applies only when the MIME type is non-empty and lacks "image"; for
						// example, "application/pdf" shows the file name.
						name = JsonParser.getString(dict, "name");
					}
					String link_url = JsonParser.getString(dict, "link_url");
					if (link_url.length() > 0)
					{
						holder.imgImage.setImageResource(R.drawable.icon_web_link32);
						bShowedImage = true;
					}
					if (!bShowedImage)
					{
						String thumb = JsonParser.getString(dict, "thumb");
						if (thumb.length() > 0)
						{
							Bitmap bmp = BinarisingStrings.decodeBase64(thumb);
							if (bmp != null)
							{
								holder.imgImage.setImageBitmap(bmp);
								bShowedImage = true;
							}
						}
					}
					if (!bShowedImage)
					{
						String session_token = Session.getInstance().getToken(pMainClass);
						// A missing doc_id throws here, leaving bShowedImage false, so the sender
						// avatar below is used instead.
						String doc_id = dict.getString("doc_id");
						BitmapUtils.getThumbnailForId(pMainClass, session_token, doc_id, holder.imgImage, 150, 150, R.drawable.no_image_dark);
						bShowedImage = true;
					}
				}
			} catch (JSONException e) {
			}

			// Falls back to the sender's avatar when there is no attachment or none of the
			// attachment steps set an image.
			if (!bShowedImage)
			{
				String fromId = JsonParser.getString(rec, "from_id");
				String session_token = Session.getInstance().getToken(pMainClass);
				BitmapUtils.getImageForUserId(pMainClass, session_token, fromId, 0, holder.imgImage, 150, 150, R.drawable.no_image_dark);
			}

			holder.lblName.setText(name);
			holder.lblTime.setText(time);
			holder.lblBody.setText(body);

			// ****************************************************************************

			return convertView;
		}
		
	} // ItemsListAdapter


	/**
	 * Holds the looked-up views of one row and is stored as that row's tag.
	 */
	static class ItemViewHolder 
	{
		public ImageView imgCheckbox;
		public ImageView imgImage;
		public TextView lblName;
		public TextView lblTime;
		public TextView lblBody;
	}
}
