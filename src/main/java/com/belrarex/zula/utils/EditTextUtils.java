package com.belrarex.zula.utils;

import android.annotation.TargetApi;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A handy static library to include general EditText efficiency methods
 */
public class EditTextUtils {

    /**
     * A typical usage of setTextDirectionMethod
     */
    public static void enableRtl(TextView textView) {
        setTextDirectionMethod(textView, null);
    }

    /**
     * nextEditorListener is held weakly. Once it is collected, editor actions are no longer
     * forwarded.
     */
    public static void setTextDirectionMethod(TextView editText, final WeakReference<TextView.OnEditorActionListener> nextEditorListener) {
        try {
            // Below API 17 setTextDirection does not exist and throws NoSuchMethodError, which the
            // Throwable catch turns into the fallback.
            useJellyBeanWay(editText);
        }
        catch (Throwable throwable) {
            // using jelly bean has failed - let's use an alternative way (which sets the gravity
            // according to whether the first letter of the text is right-to-left)
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int gravity = detectGravityByFirstAlphaChar(v);
                    v.setGravity(gravity);
                    TextView.OnEditorActionListener nextListener = null;
                    if (nextEditorListener != null) {
                        nextListener = nextEditorListener.get();
                    }
                    if (nextListener != null) {
                        nextListener.onEditorAction(v, actionId, event);
                    }
                    // Returning false leaves the action unconsumed whatever nextListener returned,
                    // so default IME handling still runs.
                    return false;
                }

            });
        }
    }

    private static int detectGravityByFirstAlphaChar(TextView v) {
        int gravity = Gravity.LEFT;
        CharSequence charSequence = v.getText();
        int length = charSequence.length();
        for (int i = 0; i < length; i++) {
            char charAt = charSequence.charAt(i);
            // Hebrew, Arabic and other right-to-left scripts
            if (0x0590<=charAt&&charAt<0x0800) {
                gravity = Gravity.RIGHT;
                break;
            }
            if (Character.isLetter(charAt)) {
                break;
            }
        }
        return gravity;
    }

    /**
     * For devices with API level 17 and above, this method should apply the right orientation...
     */
    @TargetApi(17)
    private static void useJellyBeanWay(TextView textView) {
        textView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
	}
}
