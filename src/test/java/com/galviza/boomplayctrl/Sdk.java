/*
 * Shared setup for the boomplayctrl tests. reset must come first, since the library keeps its
 * state in statics that would otherwise carry over between tests; start then runs a fresh
 * ServiceServerStub, points env 0's base URL at it and runs init; stop shuts that server. await
 * drives the main looper, where request results are posted.
 */
package com.galviza.boomplayctrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galviza.boomplaycore.request.BPRequestHelper;
import com.galviza.boomplayctrl.page.BPNavigator;
import com.galviza.boomplayctrl.play.PlayKitClient;
import com.galviza.stubs.ServiceServerStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the library's static state cleared, the server stand-in started, and
 * init called as an app calls it.
 */
final class Sdk {
    static final String CHANNEL = "test-channel";
    static final String TOKEN = "test-token";
    /**
     * Replaced by each start; stop shuts only the latest one.
     */
    static ServiceServerStub server;

    static void reset() {
        // Without this, calls would see the init of an earlier test.
        BPPlayControl.isInited = false;
        PlayKitStorage.playerId = null;
        PlayKitStorage.iconsJson = null;
        PlayKitClient client = PlayKitClient.PlayKitClientHolder.instance;
        client.playHandler = null;
        client.callback = null;
        BPNavigator.BPNavigatorHolder.instance.hitCount = 0;
        BPNavigator.BPNavigatorHolder.instance.missCount = 0;
    }

    static Application start() throws Exception {
        reset();
        server = new ServiceServerStub(CHANNEL, TOKEN);
        // Set before init, so any request made during init already goes to this server.
        System.setProperty(BPRequestHelper.BASE_URL_PROPERTY + "0", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        BPPlayControl.init(app, CHANNEL, TOKEN, "NG");
        return app;
    }

    static void stop() {
        server.stop();
    }

    /** Runs the main looper until done holds, for five seconds at the most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Fails the test rather than hanging once five seconds pass.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs tasks due within the next 10 ms of looper time; the sleep lets request threads
            // finish in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
