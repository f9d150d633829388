/*
 * Shows a web page inside an embedded WebView, with a title bar and, unless a lean layout is
 * requested, a bottom bar with back, forward, refresh and open-externally buttons. onCreate reads
 * the URL, title and layout flag from the launching Intent, configures the WebView and its
 * clients, then arms a 200 ms timer whose task performs the actual loadUrl. The WebViewClient
 * keeps every navigation inside the view, except the LinkedIn OAuth callback scheme, which is
 * broadcast to this app's own package before the screen closes with RESULT_OK. The timer's start
 * time is the shared flag: zero means no load is pending, and onDestroy cancels any pending load
 * before destroying the WebView.
 */
package com.belrarex.zula.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;

public class WebScreenActivity extends Activity
{
	/**
	 * Set from the URL extra in onCreate and may be null when that extra is absent, which is why
	 * the timer task and the external-browser button both check it for null and emptiness.
	 */
	public String		urlToOpen		= "";
	public String		windowTitle = "";
	private WebView		webView			= null;

	public static final String URL = "Url";
	public static final String WINDOW_TITLE = "WindowTitle";
	public static final String MINIMALISTIC_LAYOUT = "MinimalisticLayout";


	private Handler  mOpenWebTimerHandler  	 = new Handler();
	/**
	 * Zero means no load is pending; any other value means the delayed load task is queued and
	 * StartOpenWebTimer will not queue another.
	 */
	private long	  mOpenWebTimerStartTime = 0;
	
	/**
	 * Runs once per arming: it clears the pending flag first, so a later StartOpenWebTimer call
	 * can arm it again, and loads nothing when the URL is null or empty.
	 */
	private Runnable mOpenWebTimerTask = new Runnable()
	{
		public void run()
		{
			if (mOpenWebTimerStartTime != 0)
			{
				mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
				mOpenWebTimerStartTime = 0;
				
				if (urlToOpen != null && urlToOpen.length() > 0)
				{
					webView.loadUrl(urlToOpen);
				}
			}
		}
	};
	
	/**
	 * Returns true for every URL, so the WebView never hands a link to another app; ordinary links
	 * are reloaded in this same view.
	 */
	private class WebViewEventInterceptionClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			Log.i(Definitions.LOG_TAG, String.format("dbg: shouldOverrideUrlLoading??? %s", url));

			// For the OAuth callback the full URL, including its query parameters, becomes the
			// Intent data of a broadcast limited to this package, so only receivers inside the app
			// can see it.
			if (url.startsWith("x-oauthflow-linkedin://zulaLinkedInCallback"))
			{
				Intent myIntent = new Intent();
				myIntent.setPackage(getPackageName());
				myIntent.setData(Uri.parse(url));
				sendBroadcast(myIntent);

				setResult(RESULT_OK);

				// Teardown is posted to the handler rather than run here, so the WebView is
				// detached and cleared only after this callback has returned to it.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						killWebViewSafely();
						finish();
					}
				});

			}
			else
			{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Focus is requested after each page finishes, so input fields on the loaded page can
			// take keyboard input without an extra tap.
			webView.requestFocusFromTouch();

			Log.i(Definitions.LOG_TAG, String.format("dbg: loaded %s", url));
		}
	}

	/**
	 * Requires the WebView to still have a parent. After the OAuth path has detached it, onDestroy
	 * sees a null parent and skips this method, calling only destroy.
	 */
	private void killWebViewSafely()
	{
		((ViewGroup) webView.getParent()).removeView(webView);
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.setOnTouchListener(null);
	}

	/**
	 * The 200 ms delay means the page load starts after onCreate has returned; a second call while
	 * a load is still pending does nothing.
	 */
	private void StartOpenWebTimer()
	{
		if (mOpenWebTimerStartTime == 0)
		{
			mOpenWebTimerStartTime = System.currentTimeMillis();

			mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
			mOpenWebTimerHandler.postDelayed(mOpenWebTimerTask, 200);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a queued load first, so the timer task cannot call loadUrl on a WebView that is
		// about to be destroyed.
		mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
		if (webView != null)
		{
			if (webView.getParent() != null)
			{
				killWebViewSafely();
			}
			webView.destroy();
		}
		super.onDestroy();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zula_web_screen);

		GoogleAnalytics.GA_SCREEN(this, "URL Viewer");

		Intent intent = getIntent();

		urlToOpen = intent.getStringExtra(URL);
		windowTitle = intent.getStringExtra(WINDOW_TITLE);
		final boolean lean = intent.getBooleanExtra(MINIMALISTIC_LAYOUT, false);

		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(windowTitle);

		webView = (WebView) findViewById(R.id.web_view);
        // JavaScript must be on for pages to raise the alerts handled by the chrome client below.
        webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewEventInterceptionClient());

		// A scale of 0 leaves the initial zoom to the WebView; together with overview mode and a
		// wide viewport, the page opens zoomed out to fit its width.
		webView.setInitialScale(0);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// Any exception thrown while hiding the on-screen zoom buttons is ignored, so pinch zoom
		// stays enabled and screen setup goes on either way.
		try
		{
			webView.getSettings().setDisplayZoomControls(false);
		}
		catch (Exception e)
		{
		}

		// Grabs focus on touch down or up if the view lacks it; returning false lets the WebView
		// still process the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
					break;
				}
				return false;
			}

		});

		// Replaces the page's alert with a native dialog that cannot be cancelled. The script
		// resumes only when OK calls result.confirm(), and returning true tells the WebView the
		// alert has been handled here.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(WebScreenActivity.this);
				builder.setTitle("javaScript dialog")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			};
			});

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		// In lean mode the lower-bound view is pinned to the parent's bottom with a height of 1 px
		// and the bottom bar is hidden. Its four navigation buttons then get no click listeners.
		if (lean)
		{
			View zeroHeightLine = findViewById(R.id.webview_lowerbound);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			zeroHeightLine.setLayoutParams(layoutParams);

			View bottomBar = findViewById(R.id.bottom_bar);
			bottomBar.setVisibility(View.GONE);

		}
		else
		{
			findViewById(R.id.btnWebBackward).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					webView.goBack();
				}
			});

			findViewById(R.id.btnWebForward).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					webView.goForward();
				}
			});

			findViewById(R.id.btnWebRefresh).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					webView.reload();
				}
			});

			// Opens the URL the screen was started with, not whatever page the user has since
			// navigated to.
			findViewById(R.id.btnWebExternal).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (urlToOpen != null && urlToOpen.length() > 0)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlToOpen));
						startActivity(intent);
					}
				}
			});
		}

		StartOpenWebTimer();
	}

}
