/*
 * Plays the ringout raw resource on the voice-call stream and repeats it with a pause between
 * plays. The constructor prepares a non-looping MediaPlayer. start sets the playing flag and plays
 * from the beginning. Each completion, while still playing, schedules a replay on a Timer after
 * delayMillis (2000 ms through the public constructor), so a tone ending at t starts again at t +
 * 2000 ms. stop clears the flag and pauses.
 */
package com.belmevia.sdk.lib.globalcallpane;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.belmevia.sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public final class RingbackPlayer {
	private final Timer			timer 			= new Timer();
	private long				delayMillis;
	private MediaPlayer			player;
	/**
	 * Checked both when a play completes and again when the delayed task runs, so a stop during
	 * the pause cancels the pending replay.
	 */
	private boolean 			playing 		= false;
    


	public RingbackPlayer(Context context) { 
		this(context, 2000);

	}

    private RingbackPlayer(Context context, long delayMillis) {
		try {
			final Resources res = context.getResources();
			// The descriptor is closed in the finally block right after setDataSource, whether or
			// not that call succeeds.
			final AssetFileDescriptor rawRes = res.openRawResourceFd(R.raw.ringout);
			
			player = new MediaPlayer();
			// Looping is off so that completion fires and the pause can be placed between repeats.
			player.setLooping(false);
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			try {
				player.setDataSource(rawRes.getFileDescriptor(), rawRes.getStartOffset(), 
						rawRes.getLength());
			} finally {
				rawRes.close();
			}
			player.prepare();
			OnCompletionListener listener = new RingbackCompletionListener();
			player.setOnCompletionListener(listener);
			
			this.delayMillis = delayMillis;
		}
		catch(Exception e){
			// After any failure the player is released and set to null, so start and stop then do
			// nothing.
			e.printStackTrace();
			if(player != null){
				player.release();
				player = null;
			}
		}
		System.out.println("init ringbacktoneplaye done");
	}	
	
    /**
     * Rewinds before each play so the tone always starts at the beginning, and calls start only if
     * the player is not already playing.
     */
    private void replay(){
        if(player != null ) {
            player.seekTo(0);
            if(!player.isPlaying())
                player.start();
        }
    }

    public final void start(){
		playing = true;
		replay();
	}
	
	/**
	 * Pauses instead of stopping, which keeps the player prepared for the next start.
	 */
	public final void stop(){
		if(playing == true){
			playing = false;
			if(player != null && player.isPlaying()){
				player.pause();
			}
		}
	}	
	
	

	
	// Replays the ringback tone after a pause while still playing
	private final class RingbackCompletionListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer arg0) {
			if(playing == true)
				timer.schedule(new TimerTask(){
	
					@Override
					public void run() {
						if(playing == true)
							replay();
					}
				}, delayMillis);				
		}
	}
}
