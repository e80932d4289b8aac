/*
 * Tests openPage's return codes and the intents it starts, read back through Robolectric's record
 * of started activities. Each test runs Sdk.start, so ServiceServerStub can serve the icons data,
 * and PlayerAppStub.install decides whether a player is present. Icon pages open through their
 * action while iconsJson is loaded and the player's launcher otherwise; BPNavigator counts hits
 * and misses, and ten misses fetch the icons again.
 */
package com.galviza.boomplayctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galviza.boomplayctrl.page.BPNavigator;
import com.galviza.stubs.PlayerAppStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPageTest {
    private Application app;
    /**
     * The instance the library itself uses, so its counters show what openPage did; Sdk.reset
     * zeroes them before each test.
     */
    private final BPNavigator navigator = BPNavigator.BPNavigatorHolder.instance;

    @Before
    public void setUp() throws Exception {
        app = Sdk.start();
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    /**
     * Pops the next started intent and checks what every page intent carries: the link followed by
     * a unique query parameter, and an extra bundle with the channel and playKitVersionCode 144.
     */
    private Bundle started(String link) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getData().toString(), intent.getData().toString().startsWith(link + "?unique="));
        Bundle extra = intent.getBundleExtra("extra");
        assertEquals(Sdk.CHANNEL, extra.getString("channel"));
        assertEquals("144", extra.getString("playKitVersionCode"));
        return extra;
    }

    @Test
    public void pagesOpenTheirLinkWithTheExtraBundle() throws Exception {
        PlayerAppStub.install(6000);
        // 0 means the page opened; the action rides in the bundle's data as JSON with actionKey
        // and actionArgs.
        assertEquals(0, BPPlayControl.openPage("page_artist_detail", "{\"id\":\"7\"}"));
        JSONObject action = new JSONObject(started("bpmain://bpsdkplaykit/RA").getString("data"));
        assertEquals("AK_GoToArtistDetail", action.getString("actionKey"));
        assertEquals("7", action.getJSONObject("actionArgs").getString("id"));

        assertEquals(0, BPPlayControl.openPage("page_search", "{\"key\":\"calm\"}"));
        // The search page uses its own link and puts the key itself in data, with desc false.
        Bundle search = started("bpmain://bpsdkplaykit/searchplay");
        assertEquals("calm", search.getString("data"));
        assertFalse(search.getBoolean("desc"));
    }

    @Test
    public void iconPagesFollowTheIconsDataElseOpenThePlayer() throws Exception {
        PlayerAppStub.install(6000);
        // Waits until the icons data is loaded, so page_charts takes the icon route.
        Sdk.await(() -> PlayKitStorage.iconsJson != null);
        assertEquals(0, BPPlayControl.openPage("page_charts", null));
        assertEquals("{\"actionKey\":\"AK_GoToCharts\"}", started("bpmain://bpsdkplaykit/RA").getString("data"));
        assertEquals(1, navigator.hitCount);

        // Without icons every icon page misses and opens the player's launcher.
        PlayKitStorage.iconsJson = null;
        for (int miss = 1; miss <= 10; miss++) {
            assertEquals(0, BPPlayControl.openPage("page_downloads", null));
            assertEquals(PlayerAppStub.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
        }
        // the tenth miss requests the icons again
        Sdk.await(() -> PlayKitStorage.iconsJson != null);
        // After the refetch the miss count is back to 0.
        assertEquals(0, navigator.missCount);
    }

    @Test
    public void missingOrOldPlayerAndBadParamsGiveTheirCodes() {
        // 513 with no player installed, 515 with install(1500), 665 for page_play_detail without
        // params; the final null shows none of them started an activity.
        assertEquals(513, BPPlayControl.openPage("page_home", null));
        PlayerAppStub.install(1500);
        assertEquals(515, BPPlayControl.openPage("page_home", null));
        PlayerAppStub.install(6000);
        assertEquals(665, BPPlayControl.openPage("page_play_detail", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void marketPageFallsBackToAnyMarketApp() {
        // With activity checking on, an intent that no activity resolves fails to start, so only
        // the market component registered below can take it.
        shadowOf(app).checkActivities(true);
        ComponentName market = new ComponentName("org.example.market", "org.example.market.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);

        assertEquals(0, BPPlayControl.openPage("page_google_market_bp", null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.afmobi.boomplayer", intent.getData().toString());
        // The started intent names no package, so any app handling market links can open it.
        assertNull(intent.getPackage());
    }
}
