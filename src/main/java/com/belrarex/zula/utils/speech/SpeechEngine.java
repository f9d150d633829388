/*
 * Speaks queued text through Android text-to-speech when the speech feature and the user
 * preference are both on. The engine is created lazily on first use. Text queued before
 * initialisation finishes is held in a list, and the init callback flushes it on the main thread.
 */
package com.belrarex.zula.utils.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.constants.Definitions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class SpeechEngine {

    /**
     * Set only by a successful init; until then every dequeue is skipped and text keeps building
     * up in the list.
     */
    private boolean ready = false;

    Context context;
    TextToSpeech textToSpeech;
    private LinkedList<String> texts = new LinkedList<String>();
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public SpeechEngine(Context context) {
        this.context = context;
    }

    public SpeechEngine speak(String text){
        // The preference defaults to false, so speech stays silent until it is turned on.
        if(Definitions.features.speechEnabled && Preferences.getBooleanPref(context, "SpeechEnabled", false)) {
            if (textToSpeech == null) {
                // The application context keeps the engine from holding on to an Activity.
                textToSpeech = new TextToSpeech(context.getApplicationContext(), new InitListener());
            }
            synchronized (texts) {
                texts.add(text);
            }
            if (ready) {
                dequeue();
            }
        }
        // Returns this so calls can be chained.
        return this;
    }

    private void dequeue() {
        if (ready){
            // Posts to the main thread so the speak calls always run there, whichever thread
            // queued the text.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    dequeueMethod();
                }
            });
        }
    }

    private void dequeueMethod() {
        if (ready) {
            synchronized (texts) {
                Iterator<String> ite = texts.iterator();
                while (ite.hasNext()) {
                    String text = ite.next();
                    ite.remove();
                    // QUEUE_ADD appends each utterance after any already playing, keeping them in
                    // order.
                    textToSpeech.speak(text,
                            TextToSpeech.QUEUE_ADD, null);
                }
            }
        }
    }

    private class InitListener implements TextToSpeech.OnInitListener{
        @Override
        public void onInit(int status) {
            // On ERROR, ready stays false and queued text is never spoken.
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.UK);
                ready = true;
                dequeue();
            }
        }
    }

}
