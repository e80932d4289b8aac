/*
 * Receives named events with a string payload from the play service.
 */
package com.galviza.boomplayctrl.play;

public interface PlayCallback {
    void onEvent(String event, String data);
}
