/*
 * Takes incoming invite request ids, from the FBRequestIDs extra or from the request_ids query
 * parameter of the launch URI, and claims them against the server one at a time. For a logged-out
 * user the ids are saved in preferences and LandingActivity opens; otherwise they form the
 * mRequestIds queue that HandleRequestIds drains. Each id is posted as invite_claim on a network
 * thread, the group in the reply is offered in a yes/no dialogue, and yes posts group_join. Every
 * ending, whether an answer, a cancel, a server error or an exception, calls HandleRequestIds
 * again on the UI thread, and an empty queue finishes the activity.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

// this activity is used to handle facebook requests
public class LaunchFromFacebook extends Activity 
{
	/**
	 * Pending ids in arrival order; the head is removed right after its claim is sent.
	 */
	private ArrayList<String>	mRequestIds 				= new ArrayList<String>();
	/**
	 * Set when a group_join reply has a result other than already_member; decides whether screens
	 * are refreshed once the queue is empty.
	 */
	private boolean 			bDidJoinAtLeastOneGroup 	= false;
	/**
	 * The most recent network thread; onDestroy nulls it so that a reply arriving later is
	 * dropped.
	 */
	private Thread 				mThread 					= null;


	public void onPause() 
	{
		Log.i(Definitions.NOTIF_TAG, "dbg: LaunchFromFacebook.onPause");
		super.onPause();

	}

	public void onResume() 
	{
		Log.i(Definitions.NOTIF_TAG, "dbg: LaunchFromFacebook.onResume");
		super.onResume();

	}

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		Log.i(Definitions.NOTIF_TAG, "dbg: LaunchFromFacebook.onCreate");

		String requestIds = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			requestIds = extras.getString("FBRequestIDs");
		}

		if(requestIds == null || requestIds.length() == 0)
		{
			// not passed as parameter, so check if passed as a URI
			Uri intentUri = getIntent().getData();

			if (intentUri != null) 
			{
				Log.i(Definitions.NOTIF_TAG, String.format("dbg: handle uri (%s)", intentUri.toString()));

				requestIds = intentUri.getQueryParameter("request_ids");
			}
		}

		if(requestIds != null && requestIds.length() > 0)
		{
			Log.i(Definitions.NOTIF_TAG, String.format("dbg: handle request ids(%s)", requestIds));

			String session_token = Session.getInstance().getToken(this);
			// An empty token is taken as logged out; the ids are kept in the facebookRequestIds
			// preference before control passes to LandingActivity.
			if(session_token.length() == 0)
			{
				Log.i(Definitions.NOTIF_TAG, "dbg: not logged in (no session_token) - activate app");

				Preferences.setStringPref(this, "facebookRequestIds", requestIds);

				Intent myIntent = new Intent(this, LandingActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);  
				finish(); // kill this activity
			}
			else
			{
				this.setContentView(R.layout.popup_handling_join_requests);

				mRequestIds.clear();
				bDidJoinAtLeastOneGroup = false;

				// Example: "111,222" queues two ids; split drops trailing empty parts, so
				// "111,222," also gives two, while "111,,222" queues an empty middle id that is
				// sent as well.
				String[] array = requestIds.split(",");

				for (int i = 0; i < array.length ; i++)
				{
					String requestId = array[i];
					Log.i(Definitions.NOTIF_TAG, String.format("dbg: Request id(%d): %s", i, requestId));

					mRequestIds.add(requestId);
				}

				// lets handle the request now
				HandleRequestIds();
			}
		}
		else
		{
			finish(); // kill this activity
		}
	}

	@Override
	public void onDestroy() 
	{
		Log.i(Definitions.NOTIF_TAG, "dbg: LaunchFromFacebook.onDestroy");
		KillThreadsAndTasks();

		super.onDestroy();
	}

	/**
	 * Drives the queue and is called only on the UI thread: it sends the head id, or it finishes
	 * once none remain.
	 */
	private void HandleRequestIds()
	{
		if(mRequestIds.size() == 0)
		{
			// we are now done, lets teminate this activity

			if(this.bDidJoinAtLeastOneGroup)
			{
				String nowIn = Preferences.getStringPref(this, "nowInScreen", "");				

				if(nowIn.length() == 0)
				{
					// we were not active in any screen, so bring up LandingActivity
					Intent myIntent = new Intent(this, LandingActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
					finish(); // kill this activity
				}
				else if(nowIn.equalsIgnoreCase("MyZulas") == true)
				{
					// we are in MyZulas page, so lets update the list
					Intent intent = new Intent();
					intent.setAction("com.belrarex.zula.refreshZulas");
					sendBroadcast(intent);
				}
				else
				{
					// lets refresh spaces in other screen next tim they activate
					Preferences.setBooleanPref(this, "needRefreshMySpaces", true);
				}

			}

			// Reached whether or not a group was joined; in the LandingActivity branch finish()
			// has already been called.
			this.finish(); // kill this activity
		}
		else
		{
			// send invite_claim
			String request_id = mRequestIds.get(0);
			// The send starts a thread and returns at once, so the removal below happens before
			// any reply is handled; replies come back through runOnUiThread and wait behind this
			// method.
			this.SendClaimInvite(request_id);

			// handled, so remove, note the process continues after server access
			mRequestIds.remove(0);
		}
	}

	/**
	 * Shows the invite from the claim reply; yes sends group_join, while no and cancel go straight
	 * to the next id.
	 */
	private void AskAboutJoinZula(String senderName, String groupName, final String groupId) 
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(this.getString(R.string.app_name));
		dlg.setIcon(R.drawable.ic_launcher);

		String msg = String.format(this.getString(R.string.you_were_invited_format), senderName, groupName);

		dlg.setMessage(msg);
		dlg.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// yes
						GoogleAnalytics.GA_TRACK(LaunchFromFacebook.this, "invitations", "join", "deep link", 0L);

						SendJoinGroup(groupId);
					}
				}
				);

		dlg.setNegativeButton(R.string.no, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						LaunchFromFacebook.this.HandleRequestIds();
					}
				}
				);

		dlg.setOnCancelListener(moveOnWhenCancelled);

		dlg.create();

		// No dialogue is shown while the activity is finishing; then no button fires and nothing
		// drives the queue further.
		if( this.isFinishing() == false)
		{
			dlg.show();
		}
	}

	/** Back or a touch outside a question or notice moves the queue on to the next id. */
	private final DialogInterface.OnCancelListener moveOnWhenCancelled = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			LaunchFromFacebook.this.HandleRequestIds();
		}
	};

	/**
	 * Notice for a group_join reply of already_member; its one button and a cancel both move on to
	 * the next id.
	 */
	private void ShowAlreadyMember()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(this.getString(R.string.app_name));
		dlg.setIcon(R.drawable.ic_launcher);

		String msg = this.getString(R.string.already_member);

		dlg.setMessage(msg);
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				LaunchFromFacebook.this.HandleRequestIds();
			}
		});

		dlg.setOnCancelListener(moveOnWhenCancelled);

		dlg.create();
		if( this.isFinishing() == false)
		{
			dlg.show();
		}
	}

	/**
	 * Called from onDestroy; interrupting mThread and setting it to null together make a running
	 * request drop its reply at the mThread == null check.
	 */
	private void KillThreadsAndTasks()
	{

		if(mThread != null)
		{
			Log.d(Definitions.LOG_TAG,  "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;

		}

		// turn off all tasks
		BitmapUtils.clearAllPendingTasks();
	}

	/**
	 * Posts group_join for the group offered in the claim reply, with the current session token
	 * and an empty access_code.
	 */
	private void SendJoinGroup(String groupId) 
	{

		JSONObject json = new JSONObject();

		try 
		{
			String session_token = Session.getInstance().getToken(this);

			json.put("session_token" 	, session_token);
			json.put("group_id" 		, groupId);
			json.put("access_code" 		, "");

			SendZulaCommand("group_join", json);
		} 
		catch (JSONException e) {
		}

	}

	/**
	 * Posts invite_claim with the id URL-encoded by Uri.encode; for example, a b becomes a%20b.
	 */
	private void SendClaimInvite(String code)
	{

		JSONObject json = new JSONObject();

		try 
		{
			String session_token = Session.getInstance().getToken(this);

			json.put("session_token" 	, session_token);
			json.put("code" 			, Uri.encode(code));

			SendZulaCommand("invite_claim", json);
		} catch (JSONException e) {
		}

	}

	/**
	 * Builds a fresh HttpClient on a new thread for each command, stores that thread in mThread,
	 * and reports back only through runOnUiThread, because the dialogues and HandleRequestIds need
	 * the UI thread.
	 */
	protected void SendZulaCommand(final String in_function, final JSONObject json) 
	{

		// Here we are in UI thread set thread to send stuff

		// Open Network Thread
		mThread = new Thread()
		{
			@Override public void run() 
			{
				Looper.prepare();

				HttpClient client = new DefaultHttpClient();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory",  SSLSocketFactory.getSocketFactory(), 443) );
				// Connection attempts give up after 10000 ms; the exception that follows moves the
				// queue on.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

				HttpResponse response = null;

				try 
				{
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + in_function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json.toString());

					// Add the server command name to the request_id
					// The command name is also the request_id, for example BASE_URL +
					// "invite_claim?request_id=invite_claim".
					String url = Definitions.BASE_URL + String.format("%s?request_id=%s", in_function, in_function);

					// send json to the server
					HttpPost post = new HttpPost(url);
					// The JSON body is sent as UTF-8, labelled with the server content type from
					// Definitions.
					StringEntity se = new StringEntity(json.toString(), "UTF-8");
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);

					response = client.execute(post);

					// thread was cancelled meanwhile: drop the response
					if(mThread == null)
					{
						Log.d(Definitions.LOG_TAG,  "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
						response = null;
					}

					 if(response != null)
					 {
						InputStream in = response.getEntity().getContent();
						if(in == null)
							throw new IOException("no content");
	
						if(in != null)
						{
							String resp = StreamUtils.readToString(in);
							if(resp == null || resp.length() == 0)
								throw new IOException("empty response");
			
							if(resp != null && resp.length() > 0)
							{
			    	  
								JSONObject json_resp = new JSONObject(resp);
			    	  
								// getString throws when return_code is missing; the catch block
								// then moves the queue on.
								String returnCode = json_resp.getString("return_code");
			    	  
								// Only the text 200 counts as success; any other value is handled
								// as a server error.
								if(!returnCode.equalsIgnoreCase("200"))
								{
				  					Log.d(Definitions.LOG_TAG,  "dbg: return code=" + returnCode);

				  					String msg = json_resp.getString("message");
				  					Log.d(Definitions.LOG_TAG,  "dbg: error message=" + msg);

				  					// server error: move on to the next request
				  					LaunchFromFacebook.this.runOnUiThread(new Runnable() {

				  						public void run() {

				  							LaunchFromFacebook.this.HandleRequestIds();
				  						}
				  					});	
								}
								else
								{

									// command accepted
									Log.d(Definitions.LOG_TAG,  "dbg: return code=" + returnCode);
									GoogleAnalytics.GA_TRACK(LaunchFromFacebook.this, "api", "response", in_function, 0L);
			    	  
									// pick up the group information and ask the user whether to join
									if(in_function.equalsIgnoreCase("invite_claim"))
									{
		    	    				  
										final String gn = JsonParser.getString(json_resp, "group_name");
										final String gi = JsonParser.getString(json_resp, "group_id");
										final String sn = JsonParser.getString(json_resp, "from_name");
		    	    				  
										// ok, got what we wanted, now let the user decide
										LaunchFromFacebook.this.runOnUiThread(new Runnable() {
		    					  
											public void run() 
											{
												LaunchFromFacebook.this.AskAboutJoinZula(sn, gn, gi);
											}
										});	
									}
		    	    			
		    	    			// This matches only the group_join command.
		    	    			if(in_function.equalsIgnoreCase("group_join"))
		    	    			{
		    	    				final String joinResult = JsonParser.getString(json_resp, "result");
		    	    				
		    	    				// if already member then claim surrendered
		    	    				LaunchFromFacebook.this.runOnUiThread(new Runnable() {

		    	    				public void run() 
		    	    				{
		    	    					// already_member shows the notice and leaves the join flag
		    	    					// unset; any other result counts as a join and continues
		    	    					// the queue.
		    	    					if(joinResult.equalsIgnoreCase("already_member"))
		    	    					{
		    	    						LaunchFromFacebook.this.ShowAlreadyMember();
		    	    					}
		    	    					else
		    	    					{
		    	    						LaunchFromFacebook.this.bDidJoinAtLeastOneGroup = true;
		    	    						LaunchFromFacebook.this.HandleRequestIds();
		    	    					}
		    	    				}
		    	    				});	
		    	    			}
								 
			    			}
						}
					}
					}
		    	  
				} 
				catch (Exception e) 
				{

					// After an exception the queue moves on to the next request, as after a server error.
					LaunchFromFacebook.this.runOnUiThread(new Runnable() {

						public void run() 
						{
							LaunchFromFacebook.this.HandleRequestIds();
						}
					});	
				  	e.printStackTrace();
				}
				finally
				{
					// The connection manager is shut down on every path, including a dropped reply
					// and an exception.
					client.getConnectionManager().shutdown();
				}

				Looper.myLooper().quit();
				Looper.loop();
			}  
		};

		mThread.start();

		// Close Network Thread
	}

}
