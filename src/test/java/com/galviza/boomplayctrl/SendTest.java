/*
 * Tests send end to end with PlayerAppStub as the player service. The send helper waits for the
 * first event on the command's own callback, which must be event_callback_cmd_execute_result, and
 * returns the code from its JSON. Covered are which player entry a command takes by installed
 * version, the codes for each failure, and the global callback hearing link-state changes and
 * player events.
 */
package com.galviza.boomplayctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.galviza.boomplayctrl.play.PlayCallback;
import com.galviza.stubs.PlayerAppStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private Application app;

    /**
     * Records each event as its name, a space and its data, in arrival order.
     */
    static class Events implements PlayCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onEvent(String event, String data) {
            events.add(event + " " + data);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Sdk.start();
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    /** Sends cmd and returns the code of the result that reaches its callback. */
    private static String send(int cmd, String params) throws Exception {
        final Events result = new Events();
        BPPlayControl.send(cmd, params, result);
        Sdk.await(() -> !result.events.isEmpty());
        String event = result.events.get(0);
        assertTrue(event, event.startsWith("event_callback_cmd_execute_result "));
        // The data starts after the first space, so event names must hold no space.
        return new JSONObject(event.substring(event.indexOf(' ') + 1)).getString("code");
    }

    @Test
    public void commandReachesThePlayerByItsVersion() throws Exception {
        PlayerAppStub player = PlayerAppStub.install(5821);
        // With install(5821) the player gets sendCmd with the params, which now also carry the
        // channel.
        assertEquals("0", send(4, "{\"id\":1}"));
        String command = player.commands.get(0);
        assertTrue(command, command.startsWith("sendCmd 4 "));
        JSONObject data = new JSONObject(command.substring("sendCmd 4 ".length()));
        assertEquals(1, data.getInt("id"));
        assertEquals(Sdk.CHANNEL, data.getString("channel"));

        // Starts over from a fresh init before a second player version is installed.
        Sdk.reset();
        BPPlayControl.init(app, Sdk.CHANNEL, Sdk.TOKEN, "NG");
        player = PlayerAppStub.install(5820);
        assertEquals("0", send(4, null));
        // With install(5820) the command arrives through send, and null params still become a JSON
        // object.
        assertTrue(player.commands.get(0), player.commands.get(0).startsWith("send 4 {"));
    }

    @Test
    public void failuresReachTheCallbackWithTheirCodes() throws Exception {
        // 513 with no player and 515 with install(1500); with install(5957) command 850 gives 515,
        // while 849 gives 514 once the service is declared unbindable.
        assertEquals("513", send(4, null));
        PlayerAppStub.install(1500);
        assertEquals("515", send(4, null));
        PlayerAppStub.install(5957);
        assertEquals("515", send(850, null));
        shadowOf(app).declareComponentUnbindable(PlayerAppStub.SERVICE);
        assertEquals("514", send(850 - 1, null));
    }

    @Test
    public void callbackHearsLinkStateAndThePlayer() throws Exception {
        PlayerAppStub player = PlayerAppStub.install(6000);
        final Events events = new Events();
        BPPlayControl.setCallback(events);
        // A null command callback is accepted; the global callback still hears the link come up.
        BPPlayControl.send(768, null, null);
        // The player's callback is set once binding completes, the point at which the first link
        // event must be present.
        Sdk.await(() -> player.callback != null);
        assertEquals("event_callback_link_state {\"state\":\"true\"}", events.events.get(0));

        // Events raised by the player reach the global callback unchanged.
        player.callback.onEvent("event_play_state", "{\"playing\":true}");
        Sdk.await(() -> events.events.size() == 2);
        assertEquals("event_play_state {\"playing\":true}", events.events.get(1));

        // Disconnects every bound connection; the link-down event is read without waiting, so it
        // is delivered synchronously.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(PlayerAppStub.SERVICE);
        }
        assertEquals("event_callback_link_state {\"state\":\"false\"}", events.events.get(2));
    }
}
