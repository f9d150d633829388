/*
 * Full-screen activity that runs a video call through a controller. onCreate marks the call state
 * active, makes sure a video slave exists, inflates the layout and creates the controller through
 * overridable hooks, then binds the slave and starts video. Lifecycle, configuration and back-key
 * events are forwarded to the controller, and a Finish event from it closes the activity.
 * Subclasses can change the layout through the sc_extra_layout intent extra, the view description,
 * or a factory.
 */
package com.belmevia.sdk.pub.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belmevia.lib.android.jni.AudioJNI;
import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.R;
import com.belmevia.sdk.lib.util.NetworkUtil.AudioRouteHelper;
import com.belmevia.sdk.lib.util.state.VideoCallState;
import com.belmevia.sdk.lib.video.manage.VideoCallManager;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.gui.core.controller.IControllerRequestListener;
import com.belmevia.sdk.pub.gui.core.controller.SCViewDescription;
import com.belmevia.sdk.pub.gui.core.events.SCBaseControllerEvent;
import com.belmevia.sdk.pub.gui.core.events.SCControllerEventType;
import com.belmevia.sdk.pub.gui.videocall.controller.IVideoCallController;
import com.belmevia.sdk.pub.gui.videocall.controller.SCVideoCallController;
import com.belmevia.sdk.pub.gui.videocall.controller.SCVideoCallFactory;
import com.belmevia.sdk.pub.video.IVideoSlave;

/**
 * Base class for video call activities.
 */
public class SCVideoCallActivity extends SCBaseActivity implements IControllerRequestListener {
	
    private IVideoCallController _controller;
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Ln.d("fc_video", "onCreate()");
        super.onCreate(savedInstanceState);
        // A restored instance is not supported, but finish() only schedules the close, so the rest
        // of onCreate still runs and builds the controller.
        if(savedInstanceState == null) {
        	VideoCallState.getInstance().setActive(true);
        	// Speakerphone routing is switched on only when the native audio library is loaded.
        	if(AudioJNI.isLoaded()) {
        		AudioRouteHelper.setSpeakerphone(this, true);
        	}
        } else {
        	Ln.w("fc_video", "* * * Warning: onCreate() - activity was restored this is not supported -> finih()");
        	finish();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        IVideoSlave videoSlave = VideoCallManager.getInstance().getVideoSlave();
        if(videoSlave == null) {
        	Ln.w("fc_tmp", "* * * Warning: SCVideoCallActivity.onCreate() - video slave is null -> re-initialize!");
        	// A missing slave is replaced by the result of resetVideoSlave rather than failing
        	// here.
        	videoSlave = VideoCallManager.getInstance().resetVideoSlave();
        }
        Ln.d("fc_video", "VideoCallActivity.onCreated() - videoSlave: %s", videoSlave);
        
        int layoutResId = getIntent().getIntExtra("sc_extra_layout", R.layout.sc_videocall);
        
       	final View view = LayoutInflater.from(this).inflate(layoutResId, null);
       	
       	SCViewDescription viewDesc = onCreateViewDescription();
        // A subclass returning null from onCreateViewDescription stops creation here with an
        // IllegalStateException.
        if(viewDesc == null)
        	throw new IllegalStateException("ViewDescription must not be null!");
        
        // The controller is built before the view is set as content. The steps below then run
        // controller onCreate, the post-create hook, slave binding and video start, in that order.
        _controller = onCreateController(view, viewDesc, videoSlave);
        
        setContentView(view);
        
        _controller.onCreate(this, null);
        onPostCreateController(_controller);
        
        onBindVideoSlave(videoSlave);

        onStartVideo();
        
        Ln.d("fc_video", "onCreate() - done.");
    }

	public IVideoCallController getController() {
		return _controller;
	}
    /**
     * Called after the controller has been created.
     * This allows you to do some post (i.e. UI) initialization on the controller 
     * before the video slave is bound.
     */
	protected void onPostCreateController(final IVideoCallController controller) {
	}

	protected void onBindVideoSlave(final IVideoSlave videoSlave) {

        _controller.setVideoSlave(videoSlave);
	}

	protected SCViewDescription onCreateViewDescription() {
    	return C2CallSdk.vd().videoCall();
    }

	/**
	 * With no factory, which is the default, the built-in SCVideoCallController gets the view and
	 * the description. A factory builds the controller from the activity and view alone, without
	 * the description.
	 */
	protected IVideoCallController onCreateController(View view, SCViewDescription viewDesc, IVideoSlave videoSlave) {
		SCVideoCallFactory factory = getVideoCallFactory(videoSlave);
		if(factory != null) {
			return factory.createController(this, view);
		} else {
			return new SCVideoCallController(view, viewDesc);
		}
	}
	
	protected void onStartVideo() {
        _controller.startVideo();
	}

	protected SCVideoCallFactory getVideoCallFactory(IVideoSlave videoSlave) {
        return null;
    }
	
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        Ln.d("fc_video", "onConfigurationChanged()");
	        if(_controller != null) {
	        	_controller.onConfigurationChanged(newConfig);
	        }
	        super.onConfigurationChanged(newConfig);
	    }

	    @Override
	    protected void onDestroy() {
	    	Ln.d("fc_video", "onDestroy()");
	        if(_controller != null) {
	        	_controller.onDestroy();
	        }
	        super.onDestroy();
	    }

	    /**
	     * Start and resume reach the controller after the framework callback, while stop and
	     * destroy reach it before, so the controller only works while the activity is active.
	     */
	    @Override
	    protected void onStart() {
	        super.onStart();
	        if(_controller != null) {
	        	_controller.onStart();
	        }
	        Ln.d("fc_video", "onStart()");
	    }

	    @Override
	    protected void onResume() {
	    	Ln.d("fc_video", "onResume()");
	        super.onResume();
	        if(_controller != null) {
	        	_controller.onResume();
	        }
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        if(_controller != null) {
	        	_controller.onPause();
	        }
	    }

	    @Override
	    protected void onStop() {
	    	Ln.d("fc_video", "onStop()");
	        if(_controller != null) {
	        	_controller.onStop();
	        }
	        super.onStop();
	    }

	    @Override
	    protected boolean ignoreBackPressedHandling() {
	    	// Returning false turns on the base class back-key tracking, which ends in
	    	// onBackButtonPressed.
	    	return false;
	    }
	    
	    @Override
	    protected void onBackButtonPressed() {
	        // The controller decides what back does; the activity does not finish by itself here.
	        _controller.onBackPressed();
	    }
	    
	    @Override 
		public void onLowMemory() {
	    	Ln.d("fc_tmp", "******** LOW MEMORY ******* ");
	    	super.onLowMemory();
	    }

		public void onControllerEvent(SCBaseControllerEvent event) {
			// Only the Finish event type closes the activity; other controller events are ignored
			// here.
			if(event.getEventType() == SCControllerEventType.Finish) {
				finish();
			}
		}

}
