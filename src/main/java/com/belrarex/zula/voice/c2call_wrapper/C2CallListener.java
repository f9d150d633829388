/*
 * Reports the outcome of a login sequence: success, or failure with a reason.
 */
package com.belrarex.zula.voice.c2call_wrapper;

public interface C2CallListener {
    enum FailReason {
        GENERIC,
    }

    void success();
    void failure(FailReason reason);
}
