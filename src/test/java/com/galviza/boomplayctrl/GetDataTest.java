/*
 * Checks getData end to end against ServiceServerStub. Each test starts from Sdk.start, issues
 * requests and idles the main looper until Result records an outcome. Covered are success for
 * every query type, parameter filtering, a refused token reaching onDataError with the whole body,
 * a stopped server reaching onNetError, and an unknown type thrown at once on the caller's thread.
 */
package com.galviza.boomplayctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galviza.boomplayctrl.data.DataCallback;
import com.galviza.stubs.ServiceServerStub;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetDataTest {

    /**
     * Records whichever outcome arrives; every method sets done last, after the fields it fills,
     * and request waits on that flag.
     */
    static class Result implements DataCallback {
        String data;
        int code;
        String msg;
        Throwable error;
        boolean done;

        @Override
        public void onDataSuccess(String data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onDataError(int code, String msg, String data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
            done = true;
        }

        @Override
        public void onNetError(Throwable e, String msg) {
            error = e;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        Sdk.start();
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    /**
     * Only rules out a network error; a data error also leaves error null and then parses the
     * whole envelope, so the caller's asserts on missing keys fail instead.
     */
    private static JSONObject get(String type, String params) throws Exception {
        Result result = request(type, params);
        assertNull(result.error);
        return new JSONObject(result.data);
    }

    private static Result request(String type, String params) throws Exception {
        final Result result = new Result();
        BPPlayControl.getData(type, params, result);
        // Blocks the test thread while running the main looper, since the answer is posted there.
        Sdk.await(() -> result.done);
        return result;
    }

    @Test
    public void everyQueryReachesOnDataSuccess() throws Exception {
        // A null params string is accepted for every type and gives the unfiltered answer, five
        // songs here against two with count 2.
        assertEquals(5, get("data_songs", null).getJSONArray("songs").length());
        assertEquals(5, get("data_search_songs", null).getJSONArray("songs").length());
        assertEquals("Player", get("data_bp_info", null).getString("appName"));
        assertEquals(3, get("data_trending_artists", null).getJSONArray("artists").length());
        assertEquals(2, get("data_top_posts", null).getJSONArray("posts").length());
        assertEquals(3, get("data_search_items", null).getJSONArray("artists").length());
    }

    @Test
    public void parametersFollowTheirRules() throws Exception {
        // count limits the list: 2 gives exactly 2 songs.
        assertEquals(2, get("data_songs", "{\"count\":2}").getJSONArray("songs").length());

        // isRecommend stays "T" when only key is given
        JSONObject found = get("data_search_songs", "{\"key\":\"calm\"}");
        assertEquals(2, found.getJSONArray("songs").length());
        assertEquals(2, found.getJSONArray("recommend").length());
        // Passing isRecommend "F" removes the recommend array that key alone brings along.
        assertFalse(get("data_search_songs", "{\"key\":\"calm\",\"isRecommend\":\"F\"}").has("recommend"));

        // A key padded with spaces still matches one artist and no posts.
        JSONObject items = get("data_search_items", "{\"key\":\" burna \"}");
        assertEquals(1, items.getJSONArray("artists").length());
        assertEquals(0, items.getJSONArray("posts").length());
        // a blank key is left out, so nothing is filtered
        assertEquals(2, get("data_search_items", "{\"key\":\"  \"}").getJSONArray("posts").length());
    }

    @Test
    public void refusedTokenReachesOnDataError() throws Exception {
        // Re-init with a token the server does not accept; the envelope carries CODE_REFUSED, so
        // onDataError gets its desc and the whole body, whose code matches.
        BPPlayControl.init(RuntimeEnvironment.getApplication(), Sdk.CHANNEL, "other-token", "NG");
        Result result = request("data_top_posts", null);
        assertEquals(ServiceServerStub.CODE_REFUSED, result.code);
        assertEquals("unknown channel or token", result.msg);
        assertEquals(ServiceServerStub.CODE_REFUSED, new JSONObject(result.data).getInt("code"));
    }

    @Test
    public void closedPortReachesOnNetError() throws Exception {
        // With the server stopped the connection is refused, an IOException that arrives through
        // onNetError.
        Sdk.stop();
        Result result = request("data_bp_info", null);
        assertTrue(result.error instanceof IOException);
    }

    @Test
    public void unknownTypeThrows() {
        try {
            // An unknown type fails synchronously, before any request thread starts.
            BPPlayControl.getData("data_albums", null, new Result());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
