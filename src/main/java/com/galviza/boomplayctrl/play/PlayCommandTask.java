/*
 * Sends one play command to the bound play service, reposting itself on the main handler while the
 * service handle is still unset. Once bound, it first registers the client's event callback. It
 * then sends the command, with the shared parameters added, through whichever send call the
 * installed app supports, using a fresh stub around the per-command callback. Bind timeouts and
 * send failures reach that callback through the client's result notice.
 */
package com.galviza.boomplayctrl.play;

import android.os.SystemClock;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplayctrl.utils.BPUtils;

public class PlayCommandTask implements Runnable {
    public final PlayKitClient client;
    public final int command;
    public final String data;
    public final PlayCallback callback;
    /**
     * Zero means no wait has begun. The first unbound run records the start, and the 2000 ms
     * window is measured from that moment.
     */
    public long waitStartTime;
    public PlayCommandTask(PlayKitClient client, int command, String data, PlayCallback callback){
        this.client = client;
        this.command = command;
        this.data = data;
        this.callback = callback;
        waitStartTime = 0;
    }


    @Override
    public void run() {
        if (client.playHandler == null) {
            // Service not bound yet: retry every 10 ms for up to 2 seconds
            long now = SystemClock.elapsedRealtime();
            if (waitStartTime <= 0) {
                waitStartTime = now;
            }
            // After 2000 ms without a binding the task stops reposting, and the callback is told
            // of the failed bind as code 514.
            if (now - waitStartTime <= 2000) {
                AppThread.getMainHandler().postDelayed(this, 10);
            } else {
                client.notifyCommandResult(callback, 514, null);
            }
        } else {
            try {
                // The client's event callback is registered again before every command. A null is
                // passed when the client has none.
                client.playHandler.setCallback(client.callback == null ? null : client.createCallbackStub(client.callback));
                // Command 768 does nothing beyond the callback registration above; all others are
                // sent.
                if (command != 768) {
                    if (BPUtils.isBPSupportSendCmd()) {
                        client.playHandler.sendCmd(command, client.appendCommonParams(data), client.createCallbackStub(callback));
                    } else {
                        client.playHandler.send(command, client.appendCommonParams(data), client.createCallbackStub(callback));
                    }
                }
            } catch (Exception e) {
                // Any exception from the binder calls, including RemoteException, is reported as
                // code 1024 with its message.
                client.notifyCommandResult(callback, 1024, e.getMessage());
            }
        }

    }
}
