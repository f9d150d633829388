/*
 * Shows one event post read-only, letting its creator cancel it and anyone else accept or reject
 * it. onCreate parses the "eventRec" JSON extra and fills the subject, the description and the
 * disabled start and end date buttons. It picks which buttons to show by comparing the stored
 * userId with the post's from_id. Each button handler builds a JSON request and calls
 * SendZulaCommand, which posts it on a worker thread and passes the reply to ParseResponse.
 * ParseResponse updates the call schedule through CreateEventActivity on the UI thread, sets
 * mEventChanged and the activity result, and may finish. mThread is shared by both threads:
 * onPause nulls it, and the worker then drops any reply.
 */
package com.belrarex.zula.activities;

import static com.belrarex.zula.constants.Definitions.LOG_TAG;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewEventActivity extends Activity 
{
	/**
	 * Must be non-empty for onCreate to continue; the shown code does not otherwise read it.
	 */
	private String		mGroupId = null;
	private JSONObject	mEventRec = null;
	/**
	 * Set from the record's post_id in onCreate, sent as post_id in every request, and passed to
	 * the schedule calls.
	 */
	private String		mPostId = "";
	private String		mSubject = "";
	private String		mDesc = "";
	/**
	 * Start and end in milliseconds, which is the record's seconds times 1000; passed to
	 * ScheduleCall when the event is accepted.
	 */
	private long		dtStart = 0;
	private long		dtEnd = 0;
	Calendar			mStartDate = null;
	Calendar			mEndDate = null;
	/**
	 * Static, so it can still be read after this activity has finished. It is cleared in onCreate
	 * and set true after a successful cancel, accept or reject.
	 */
	public static boolean	mEventChanged = false;
	
	/**
	 * The current request thread, or null when none has started or after KillThreadsAndTasks. The
	 * worker checks it after the HTTP call to decide whether to use the reply.
	 */
	private Thread		mThread = null;
	
	
	/**
	 * While busy, the back button and title are hidden and the label and animated indicator are
	 * shown; the animation drawable must be set as the background before it can be started. When
	 * off, the label and indicator are hidden and the back button and title come back.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn, String title)
	{
		final View btnBack = findViewById(R.id.btnBack); btnBack.setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		final View widgetTitle = findViewById(R.id.widgetTitle1); widgetTitle.setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		
		ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
		TextView tv = (TextView)findViewById(R.id.lblActInd);
		if (bOn)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
			imgActInd.setBackgroundResource(R.drawable.loading_animation);
			AnimationDrawable gyroAnimation = (AnimationDrawable)imgActInd.getBackground();
			gyroAnimation.start();
			imgActInd.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showAlert(final String txt)
	{
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}

	/**
	 * Sends posts_event_cancel with the session token and post id, showing the busy indicator
	 * first. On success ParseResponse unschedules the call and finishes with RESULT_OK. A
	 * JSONException while building the body drops the request silently.
	 */
	private void HandleCancelEvent()
	{
    	JSONObject json1 = new JSONObject();
		try {
	    	String session_token = Session.getInstance().getToken(this);
			json1.put("session_token", session_token);
			json1.put("post_id", mPostId);

			TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
			SendZulaCommand("posts_event_cancel", json1, false);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Sends action_response with a response object holding "yes": true to accept or "no": true to
	 * reject. bAccept is carried through to ParseResponse to choose between scheduling and
	 * unscheduling. Unlike cancel, this path does not turn on the busy indicator.
	 */
	private void HandleAcceptOrRejectEvent(boolean bAccept)
	{
    	JSONObject json = new JSONObject();
		try {
	    	String session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			json.put("post_id", mPostId);

			JSONObject response = new JSONObject();	// "response": { "yes": true }
			if (bAccept)
				response.put("yes", true);
			else
				response.put("no", true);
				
			json.put("response", response);

			SendZulaCommand("action_response", json, bAccept);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Runs on the worker thread, so view changes are posted with runOnUiThread. The reply's
	 * return_code must be the string 200, compared ignoring case. A missing return_code or message
	 * throws JSONException, which SendZulaCommand reports as a connection error. A null or empty
	 * reply does nothing.
	 */
	private void ParseResponse(final Context mContext, String function, String resp, JSONObject json1, final boolean bAccept) throws JSONException, ClientProtocolException, IOException	{
		if ((resp != null) && (resp.length() > 0))
		{
			JSONObject jsonResult = new JSONObject(resp);
			if (jsonResult != null) 
			{
				String returnCode = jsonResult.getString("return_code");
				if (returnCode.equalsIgnoreCase("200"))
				{
					Log.d(LOG_TAG, "dbg: return code=" + returnCode);
					// Each successful reply is recorded as an api response event named after the
					// function.
					GoogleAnalytics.GA_TRACK(this, "api", "response", function, 0L);	
		
					if (function.equalsIgnoreCase("posts_event_cancel"))
					{
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								TurnRotatingIndicatorOnOff(false, "");
								mEventChanged = true;
								CreateEventActivity.UnScheduleCall(ViewEventActivity.this, mPostId);
								setResult(Activity.RESULT_OK);
								if (!isFinishing())
									finish();
							}
						});
				   	}
					// Accept schedules the call with the stored subject, description and times and
					// leaves the activity open with RESULT_OK. Reject unschedules it and finishes
					// unless the activity is already finishing.
					if (function.equalsIgnoreCase("action_response"))
					{
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
		  						TurnRotatingIndicatorOnOff(false, "");
		  						mEventChanged = true;
								if (bAccept)
									CreateEventActivity.ScheduleCall(ViewEventActivity.this, mPostId, mSubject, mDesc, dtStart, dtEnd);
								else
								{
									CreateEventActivity.UnScheduleCall(ViewEventActivity.this, mPostId);
									if (!isFinishing())
									{
										setResult(Activity.RESULT_OK);
										finish();
									}
								}
								setResult(Activity.RESULT_OK);
							}
						});
				   	}
				}
				else
				{
					// Any other return code hides the indicator, logs the server's message and
					// shows it in an alert.
					Log.d(LOG_TAG, "dbg: return code=" + returnCode);	
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
	  						TurnRotatingIndicatorOnOff(false, "");
						}
					});
					String message = jsonResult.getString("message");
					Log.d(LOG_TAG, "dbg: error message=" + message);
					showAlert(message);
				}
			}
		}
	}
	
	
	/**
	 * Interrupts the worker and clears mThread. The null check after execute in SendZulaCommand is
	 * what stops a worker already waiting on the server from handling its reply.
	 */
	private void KillThreadsAndTasks()
	{
		if (mThread != null)
		{
			Log.d(LOG_TAG,"dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
		}
	}
	
	/**
	 * Each call replaces mThread with a new worker. The URL puts the function name both in the
	 * path and in request_id; for example "action_response" gives BASE_URL +
	 * "action_response?request_id=action_response". The body is the JSON sent as UTF-8 with the
	 * server's content type, and the connect timeout is 10 seconds.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json1, final boolean bAccept)
	{
		final Activity activity = this;
		mThread = new Thread(){

			@Override
			public void run() 
			{
				// The looper is quit just before Looper.loop() at the end of run(), so the thread
				// ends once the request is handled.
				Looper.prepare();
				HttpClient client = new DefaultHttpClient();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
				
			    try {
					Log.i(LOG_TAG, "dbg:");
					Log.i(LOG_TAG, "dbg: " + function);
					LogUtils.sens(LOG_TAG, "dbg: >>> " + json1.toString());
					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(json1.toString(),HTTP.UTF_8);  
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE));  
					post.setEntity(se);			

					HttpResponse response = client.execute(post);
					// onPause cleared mThread while the request was in flight, so the reply is
					// ignored and nothing on screen changes.
					if (mThread == null)
					{
						Log.d(LOG_TAG,"dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
						response = null;
					}
					
					if(response != null)
					{
						InputStream in = response.getEntity().getContent(); //Get the data in the entity
							
						if(in != null)
						{
							final String resp = StreamUtils.readToString(in);
							ParseResponse(activity, function, resp, json1, bAccept);
						}
					}
				} catch (final Exception e) {
					// Any failure, including a JSON error raised in ParseResponse, hides the
					// indicator and shows the exception message, but only while the activity is
					// not finishing.
					e.printStackTrace();
					final String errMsg = e.getMessage();
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if (!isFinishing())
							{
    							TurnRotatingIndicatorOnOff(false, "");
    							showAlert("Can not establish connection: " + errMsg);
							}
						}
					});
				}
				finally
				{
					// Releases the client's connections whether or not the request succeeded.
					client.getConnectionManager().shutdown();
				}

			    Looper.myLooper().quit();
			    Looper.loop();
			}};
			
			mThread.start();
		}
	

	@Override
	public void onPause() 
	{
		// Stops any running request before the activity leaves the foreground so its reply will
		// not touch the UI.
		KillThreadsAndTasks();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resets the busy state every time the activity returns to the foreground.
		TurnRotatingIndicatorOnOff(false, "");
	}
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
        setContentView(R.layout.zula_view_event);
        // Reset on each launch so a later reader sees only changes made by this instance.
        mEventChanged = false;

		Bundle data = getIntent().getExtras();
		String recString = null;
		if (data != null)
		{
			mGroupId = data.getString("zulaId");
			recString = data.getString("eventRec");
		}
		
		// A missing or empty zulaId or eventRec, or an eventRec that is not valid JSON, closes the
		// activity before any view is set up.
		if ((mGroupId == null) || (mGroupId.length() == 0))
		{
			finish();
	        return;
		}
		if ((recString == null) || (recString.length() == 0))
		{
			finish();
	        return;
		}

		try {
			mEventRec = new JSONObject(recString);
		} catch (JSONException e2) {
			finish();
	        return;
		}
        
     	View view = (View) findViewById(R.id.btnBack);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();			
			}
		});
   
    	/* "eventRec": {
    	  "from_id": "...", 
    	  "zula_id": "...", 
    	  "post_id": "...", 
    	  "content": {
    	    "action": {
    	      "type": "event", 
    	      "event_info": {
    	        "official_owner_id": "", 
    	        "calendars": [
    	          "business"
    	        ], 
    	        "timezone": "...", 
    	        "description": "...", 
    	        "invitees": [
    	          {
    	            "response": "yes"
    	          }
    	        ], 
    	        "subject": "...", 
    	        "probabilities": [
    	          {
    	            "occurred": 0, 
    	            "scheduled": 1348999200, 
    	            "probability": 90
    	          }
    	        ], 
    	        "location": "...", 
    	        "ends": 1348992000, 
    	        "priority": 5, 
    	        "starts": 1348988400
    	      }, 
    	      "responses": {
    	        "<user id>": {
    	          "yes": true
    	        }
    	      }
    	    }
    	  }, 
    	  "post_time": 1349007291, 
    	  "type": 30
			}
    	 */
        String event_start_time = "";
        String event_end_time = "";
        boolean bIAccepted = false;
        boolean bIRejected = false;
        
        // The stored id of the signed-in user, or empty if none is stored; it is compared
        // case-insensitively with from_id and with the keys of responses.
        String userId = Preferences.getStringPref(this, "userId", "");
        String fromId = JsonParser.getString(mEventRec, "from_id");
        mPostId = JsonParser.getString(mEventRec, "post_id");
        try {
        	JSONObject content = mEventRec.getJSONObject("content");
        	if (content != null)
        	{
        		JSONObject action = content.getJSONObject("action");
        		if (action != null)
        		{
        			String type = JsonParser.getString(action, "type");
        			// Subject, description and dates are read only when action.type is event;
        			// otherwise they stay empty.
        			if (type.equalsIgnoreCase("event"))
        			{
                		try {
                			JSONObject event_info = action.getJSONObject("event_info");
                			if (event_info != null)
                			{
                				mSubject = JsonParser.getString(event_info, "subject");
                				mDesc = JsonParser.getString(event_info, "description");
                				
                				// Example: a starts value of 1348988400 seconds becomes
                				// 1348988400000 ms before it is formatted.
                				dtStart = JsonParser.getLong(event_info, "starts") * 1000;
                				event_start_time = DateTimeUtils.LongToDateAndTimeString(dtStart);
                				dtEnd = JsonParser.getLong(event_info, "ends") * 1000;
                				event_end_time = DateTimeUtils.LongToDateAndTimeString(dtEnd);
                			}
						} catch (JSONException e) {
						}
        			}
        			
    				// "responses": {
		    		//   "<user id>": {
		    		//     "yes": true
		    		//   }
		      		// }
        			try {
        				JSONObject responses = action.getJSONObject("responses");
        				if (responses != null)
        				{
        					// Only the entry keyed by the user's own id is read, and the loop
        					// stops after it; other users' responses are skipped.
        					JSONArray arrIds = responses.names();
        					if (arrIds != null)
        					{
        						int tot = arrIds.length();
        						for (int i = 0; i < tot; i++)
        						{
        							String id;
        	        				try {
	        							id = arrIds.getString(i);
        	        				} catch (JSONException e) {
        	        					continue;
									}
        							if (id == null)
        								continue;
        							if (!id.equalsIgnoreCase(userId))
        								continue;
        	        				try {
	        							JSONObject dict = responses.getJSONObject(id);
	        							if (dict != null)
	        							{
	        								// Both flags stay false when the user has not
	        								// responded, so both buttons remain enabled.
	        								bIAccepted = JsonParser.getBoolean(dict, "yes");
	        								bIRejected = JsonParser.getBoolean(dict, "no");
	        							}
        	        				} catch (JSONException e) {
									}
									break;
        						}
        					}
        				}
        			} catch (JSONException e) {
					}
        		}
        	}
        } catch (JSONException e2) {
        }
        
        ((TextView)findViewById(R.id.txtSubject)).setText(mSubject);
        ((TextView)findViewById(R.id.txtDescription)).setText(mDesc);
        
        Button btnStartDate = (Button)findViewById(R.id.btnStartDate);
        btnStartDate.setText(event_start_time);
        // The date buttons only display the times; disabling them keeps the event read-only.
        btnStartDate.setEnabled(false);
        
        Button btnEndDate = (Button)findViewById(R.id.btnEndDate);
        btnEndDate.setText(event_end_time);
        btnEndDate.setEnabled(false);
        
        // The event's creator sees only the cancel button; everyone else sees accept and reject.
        if (userId.equalsIgnoreCase(fromId))
        {
        	findViewById(R.id.relCancelEvent).setVisibility(View.VISIBLE);
        	findViewById(R.id.linAcceptReject).setVisibility(View.GONE);
        	Button btnCancelEvent = (Button)findViewById(R.id.btnCancelEvent);
   	     	btnCancelEvent.setOnClickListener(new OnClickListener()
	        {
				public void onClick(View v) 
				{
					// With no network connection, this and the accept and reject handlers only
					// show a toast and send nothing.
					if (NetworkState.isConnected(ViewEventActivity.this) == false) 
						Toasts.GlobShowToast(ViewEventActivity.this, R.string.toast_no_internet);
					else	
						HandleCancelEvent();
				}
	        });
       }
       else
       {
       	findViewById(R.id.relCancelEvent).setVisibility(View.GONE);
       	findViewById(R.id.linAcceptReject).setVisibility(View.VISIBLE);
       	Button btnAccept = (Button)findViewById(R.id.btnAccept);
       	// The button matching the user's current response is disabled and gray, so the same answer
       	// cannot be sent twice; the other button stays purple and active.
       	btnAccept.setEnabled(!bIAccepted);
       	btnAccept.setBackgroundResource(bIAccepted ? 
       			R.drawable.rounded_rect_gray : R.drawable.rounded_rect_purple);
   	    btnAccept.setOnClickListener(new OnClickListener()
	        {
				public void onClick(View v) 
				{
					if (NetworkState.isConnected(ViewEventActivity.this) == false) 
						Toasts.GlobShowToast(ViewEventActivity.this, R.string.toast_no_internet);
					else	
						HandleAcceptOrRejectEvent(true);
				}
	        });
   		Button btnReject = (Button)findViewById(R.id.btnReject);
   		btnReject.setEnabled(!bIRejected);
   		btnReject.setBackgroundResource(bIRejected ? 
       			R.drawable.rounded_rect_gray : R.drawable.rounded_rect_purple);
		
        btnReject.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v) 
			{
				if (NetworkState.isConnected(ViewEventActivity.this) == false) 
					Toasts.GlobShowToast(ViewEventActivity.this, R.string.toast_no_internet);
				else	
					HandleAcceptOrRejectEvent(false);
			}	
        });

	}
       
        TurnRotatingIndicatorOnOff(false, "");
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;

		// Back finishes the activity, Menu is consumed with no action, and every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		    handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			handled = true;
		}
		else
		   handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
}
