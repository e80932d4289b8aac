/*
 * Drives the public calls of BPPlayControl against ServiceServerStub and PlayerAppStub inside a
 * Robolectric test, printing each answer. Every callback adds one to the static counter answers,
 * whether it is the global one, a Printer or send's own. runMainLooperUntil waits on that counter,
 * so each wait names a running total: the two getData answers bring it to 2, and send adds two
 * more for 4.
 */
package com.galviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galviza.boomplaycore.request.BPRequestHelper;
import com.galviza.boomplayctrl.BPPlayControl;
import com.galviza.boomplayctrl.data.DataCallback;
import com.galviza.stubs.PlayerAppStub;
import com.galviza.stubs.ServiceServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calls an app makes, in order, each printing what came back. Robolectric is the Android
 * host; this does the host's part and no more: it starts the server stand-in, puts in the player
 * stand-in, points the core's base-URL setting at the server and runs the main looper so that
 * the answers arrive. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Shared by all callbacks and never reset during the run, so the counts passed to
     * runMainLooperUntil are cumulative totals, not per-step counts.
     */
    private static int answers;

    @Test
    public void run() throws Exception {
        ServiceServerStub server = new ServiceServerStub("example-channel", "example-token");
        // buildUrl appends the env code copied from BPCoreConfig.envCode to this property name, so
        // requests reach this server only while that code is 0.
        System.setProperty(BPRequestHelper.BASE_URL_PROPERTY + "0", server.baseUrl());
        // Puts a player in place so that openPage and send below find one; OpenPageTest shows
        // openPage returning 513 when none is installed.
        PlayerAppStub.install(6000);

        BPPlayControl.init(RuntimeEnvironment.getApplication(), "example-channel", "example-token", "NG");
        System.out.println("init: done");
        // Registered before send, so the link-state event raised while send connects to the player
        // is printed and counted here.
        BPPlayControl.setCallback((event, data) -> {
            System.out.println("callback: " + event + " " + data);
            answers++;
        });

        BPPlayControl.getData("data_songs", "{\"count\":2}", new Printer("data_songs"));
        BPPlayControl.getData("data_search_songs", "{\"key\":\"calm\",\"isRecommend\":\"F\"}", new Printer("data_search_songs"));
        // Returns after both Printer answers or after five seconds; a timeout does not fail the
        // run, it just goes on with fewer answers.
        runMainLooperUntil(2);

        // openPage returns its int code at once; the intent it started is read back from
        // Robolectric's record of started activities.
        System.out.println("openPage page_artist_detail: " + BPPlayControl.openPage("page_artist_detail", "{\"id\":\"201\"}"));
        System.out.println("  opened " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        BPPlayControl.send(4, "{\"id\":\"101\"}", (event, data) -> {
            System.out.println("send: " + event + " " + data);
            answers++;
        });
        // the link state reaches the global callback, then the command's result reaches send's
        runMainLooperUntil(4);
        server.stop();
    }

    /** Prints the answer to one getData call. */
    private static class Printer implements DataCallback {
        private final String type;

        Printer(String type) {
            this.type = type;
        }

        /**
         * Every outcome, success or either failure, counts one answer, so a failed request ends
         * the wait just as a success does.
         */
        @Override
        public void onDataSuccess(String data) {
            System.out.println("getData " + type + ": " + data);
            answers++;
        }

        @Override
        public void onDataError(int code, String msg, String data) {
            System.out.println("getData " + type + ": error " + code + " " + msg);
            answers++;
        }

        @Override
        public void onNetError(Throwable e, String msg) {
            System.out.println("getData " + type + ": network error " + msg);
            answers++;
        }
    }

    /**
     * Polls instead of blocking: idleFor runs main-looper tasks due within 10 ms of looper time,
     * and the sleep gives request threads real time to post more. It returns silently after 5000
     * ms even if count was never reached.
     */
    private static void runMainLooperUntil(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (answers < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
