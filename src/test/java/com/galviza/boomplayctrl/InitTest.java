/*
 * Tests init's argument checks and the order in which it picks the player id, with Sdk.reset and a
 * fixed ANDROID_ID before each test and no server started. A stored id wins; under scoped storage
 * one is made from ANDROID_ID; without it the files im_un and then md_dvc_cod are read, and if
 * neither exists a fresh id is made and saved by a background task. The last test checks what
 * updateConfig changes in the common request parameters.
 */
package com.galviza.boomplayctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.galviza.boomplaycore.BPCoreConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Sdk.reset();
        // Fixed so ids derived from it are predictable: a1b2c3 becomes k_1_a1b2c3.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PlayKitStorage.BP_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Turns off scoped storage and grants the write permission that init then requires, as
     * withoutScopedStorageInitNeedsThePermission shows.
     */
    private void withoutScopedStorage() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void everyCallThrowsBeforeInit() {
        try {
            // The init check comes before the null callback is used, since the message, not a
            // NullPointerException, is what arrives.
            BPPlayControl.getData("data_songs", null, null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("You must init BPSDKPlayKit first!", e.getMessage());
        }
    }

    @Test
    public void initRejectsEmptyArgumentsAndStaysUninitialised() {
        // Each case empties one argument in turn: channel, token, country; a null context is
        // checked after.
        String[][] cases = {{"", "t", "NG"}, {"c", "", "NG"}, {"c", "t", ""}};
        for (String[] args : cases) {
            try {
                BPPlayControl.init(app, args[0], args[1], args[2]);
                fail();
            } catch (RuntimeException expected) {
            }
        }
        try {
            BPPlayControl.init(null, "c", "t", "NG");
            fail();
        } catch (RuntimeException expected) {
        }
        // A rejected init leaves isInited false, so later calls still throw.
        assertFalse(BPPlayControl.isInited);
    }

    @Test
    public void storedIdComesFirst() {
        // commit writes synchronously, so the value is stored before init reads it.
        prefs().edit().putString(PlayKitStorage.KEY_BP_ID, "k_1_stored").commit();
        // The five-argument form also sets the env code, here 2.
        BPPlayControl.init(app, "chan", "tok", "NG", 2);
        assertEquals("k_1_stored", PlayKitStorage.playerId);
        assertEquals("chan", BPCoreConfig.channel);
        assertEquals("tok", BPCoreConfig.token);
        assertEquals(2, BPCoreConfig.envCode);
        assertEquals("NG", PlayKitStorage.country);
        assertTrue(BPPlayControl.isInited);
    }

    @Test
    public void scopedStorageUsesDeviceId() {
        BPPlayControl.init(app, "chan", "tok", "NG");
        // Nothing stored, scoped storage on: the id is k_1_ plus ANDROID_ID and is saved to prefs
        // before init returns.
        assertEquals("k_1_a1b2c3", PlayKitStorage.playerId);
        assertEquals("k_1_a1b2c3", prefs().getString(PlayKitStorage.KEY_BP_ID, null));
    }

    @Test
    public void withoutScopedStorageInitNeedsThePermission() {
        // Legacy storage without the permission: init throws naming WRITE_EXTERNAL_STORAGE and
        // stays uninitialised.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        try {
            BPPlayControl.init(app, "chan", "tok", "NG");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("WRITE_EXTERNAL_STORAGE"));
        }
        assertFalse(BPPlayControl.isInited);
    }

    @Test
    public void olderIdFilesComeBeforeAGeneratedId() {
        withoutScopedStorage();
        String deviceCodeFile = PlayKitStorage.buildCachePath("md_dvc_cod", "md_dvc_cod");
        String imeiFile = PlayKitStorage.buildCachePath("im_un", "im_un");
        // Only the first line is used, as the later id k_1_0123456789abcdef shows.
        PlayKitStorage.writeFile(deviceCodeFile, "0123456789abcdef\nsecond line");
        PlayKitStorage.writeFile(imeiFile, "35000011112222");

        BPPlayControl.init(app, "chan", "tok", "NG");
        // With both files present the im_un value wins and takes the prefix k_ without 1_.
        assertEquals("k_35000011112222", PlayKitStorage.playerId);
        assertEquals("k_35000011112222", prefs().getString(PlayKitStorage.KEY_BP_ID, null));

        // Removing im_un, the stored id and the inited flag lets a second init fall through to the
        // md_dvc_cod file.
        new java.io.File(imeiFile).delete();
        prefs().edit().clear().commit();
        BPPlayControl.isInited = false;
        BPPlayControl.init(app, "chan", "tok", "NG");
        assertEquals("k_1_0123456789abcdef", PlayKitStorage.playerId);
        assertEquals("k_1_0123456789abcdef", prefs().getString(PlayKitStorage.KEY_BP_ID, null));
    }

    @Test
    public void generatedIdIsPersistedByDeviceCodeTask() throws Exception {
        withoutScopedStorage();
        // No stored id and no files: a 16-hex-digit id is generated and returned at once.
        BPPlayControl.init(app, "chan", "tok", "NG");
        String id = PlayKitStorage.playerId;
        assertTrue(id, id.matches("k_1_[0-9a-f]{16}"));

        // The generated id is saved on another thread, so the test polls prefs for up to five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (prefs().getString(PlayKitStorage.KEY_BP_ID, null) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(id, prefs().getString(PlayKitStorage.KEY_BP_ID, null));
        // The md_dvc_cod file gets the id without k_1_, which is the form init reads back from it
        // in olderIdFilesComeBeforeAGeneratedId.
        assertEquals(id.substring(4), PlayKitStorage.readFileLine(PlayKitStorage.buildCachePath("md_dvc_cod", "md_dvc_cod")));
        String code = PlayKitStorage.readFileLine(PlayKitStorage.buildCachePath("device_code", "device_code"));
        // device_code holds 32 hex digits, a dash and four lowercase letters or digits.
        assertTrue(code, code.matches("[0-9a-f]{32}-[0-9a-z]{4}"));
    }

    @Test
    public void updateConfigChangesWhatRequestsCarry() {
        BPPlayControl.init(app, "chan", "tok", "NG");
        PlayKitStorage.iconsJson = "{\"icons\":[]}";
        // Arguments in order: country, imei, imsi, ua, gaid, as the checks below read them back.
        BPPlayControl.updateConfig("KE", "imei1", "imsi1", "ua1", "gaid1");
        assertEquals("KE", PlayKitStorage.country);
        // a new country requests the icons again, dropping the old ones
        assertNull(PlayKitStorage.iconsJson);

        Map<String, String> params = new HashMap<>();
        PlayKitStorage.addCommonParams(params);
        assertEquals("chan", params.get("channel"));
        assertEquals("imsi1", params.get("imsi"));
        assertEquals("ua1", params.get("ua"));
        assertEquals("gaid1", params.get("gaid"));
        // The imei parameter sent is the player id; the imei given to updateConfig is kept only in
        // PlayKitStorage.imei.
        assertEquals("k_1_a1b2c3", params.get("imei"));

        // empty values keep what is there; gaid is passed on as given
        PlayKitStorage.iconsJson = "{\"icons\":[]}";
        // Same country as before, so the icons stay loaded.
        BPPlayControl.updateConfig("KE", "", null, null, null);
        assertEquals("{\"icons\":[]}", PlayKitStorage.iconsJson);
        assertEquals("imei1", PlayKitStorage.imei);
        assertEquals("ua1", PlayKitStorage.userAgent);
        assertNull(BPCoreConfig.gaid);
    }
}
