/*
 * Turns play-kit requests into deep-link Intents for the main app and starts them from the main
 * context in a new task. buildRoute makes a bpmain URI and a Bundle carrying version info, channel
 * and a data string, and launchIntent fires it. The open* shortcuts look a route up by name in the
 * cached icons JSON. When no route is found they launch the app directly. Every such call moves a
 * hit or miss counter, and a counter reaching its limit starts a background reload of that cache.
 */
package com.galviza.boomplayctrl.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.RestrictTo;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCore;
import com.galviza.boomplaycore.BPCoreConfig;
import com.galviza.boomplaycore.net.scaffold.callback.CoreJsonObjectCallback;
import com.galviza.boomplaycore.request.BPRequestHelper;
import com.galviza.boomplayctrl.PlayKitStorage;
import com.galviza.boomplayctrl.utils.BPUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BPNavigator {


    public static final class BPNavigatorHolder {
        public static final BPNavigator instance = new BPNavigator();
    }

    public final void playSongList(String data) {
        // An empty or null song payload throws instead of opening a route with no data.
        if (!TextUtils.isEmpty(data)) {
            Pair<String, Bundle> result = buildRoute("songlistplay", data);
            launchIntent(result.first, result.second);
        } else {
            throw new IllegalArgumentException("No songs to play");
        }

    }

    public final void playSearchResults(String keyword, boolean orderDesc) {
        String key = null;
        // The keyword is a JSON string whose "key" field becomes the route data, so {"key":"afro"}
        // sends "afro". Bad JSON or a missing field leaves key null, and the search still launches
        // with null data.
        if (!TextUtils.isEmpty(keyword)) {
            try {
                JSONObject objRequest = new JSONObject(keyword);
                key = objRequest.getString("key");
            } catch (Exception e) {
            }
        }
        Pair<String, Bundle> result = buildRoute("searchplay", key);
        // The Bundle from buildRoute can still be changed, so the sort flag is added after the
        // route is built.
        result.second.putBoolean("desc", orderDesc);
        launchIntent(result.first, result.second);
    }


    /**
     * Shared with the refresh callback, which sets both counters to zero only when the icons
     * request finishes. Until then they stay at or above their limit, so each open* call made
     * meanwhile starts another request.
     */
    public int missCount = 0;
    public int hitCount = 0;

    public final void openMore() {
        // The same steps are used by all four open* methods. With no cached route the app is
        // launched plainly and a miss is counted. Otherwise a hit is counted before the route is
        // launched.
        Pair<String, Bundle> route = findIconRoute("More");
        if (route == null) {
            BPCore.launchBP();
            refreshIconsIfDue(false);
        } else {
            refreshIconsIfDue(true);
            launchIntent(route.first, route.second);
        }
    }

    public final void openCharts() {
        Pair<String, Bundle> route = findIconRoute("Charts");
        if (route == null) {
            BPCore.launchBP();
            refreshIconsIfDue(false);
        } else {
            refreshIconsIfDue(true);
            launchIntent(route.first, route.second);
        }
    }

    public final void openForYou() {
        Pair<String, Bundle> route = findIconRoute("For You");
        if (route == null) {
            BPCore.launchBP();
            refreshIconsIfDue(false);
        } else {
            refreshIconsIfDue(true);
            launchIntent(route.first, route.second);
        }
    }

    public final void openDownloads() {
        Pair<String, Bundle> route = findIconRoute("Downloads");
        if (route == null) {
            BPCore.launchBP();
            refreshIconsIfDue(false);
        } else {
            refreshIconsIfDue(true);
            launchIntent(route.first, route.second);
        }
    }

    /**
     * Opens a store listing for a fixed app id. A non-empty pkg limits which app may handle the
     * Intent. Any exception, such as no activity matching, yields false instead of being thrown.
     */
    public final boolean openMarket(String pkg) {
        try {
            Uri uri = Uri.parse("market://details?id=com.afmobi.boomplayer");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            AppThread.getMainContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void openAction(String actionKey, String argsJson) {
        JSONObject actionJson = new JSONObject();
        try {
            // actionKey is put before the args are parsed. If argsJson is not valid JSON, the
            // caught exception only drops actionArgs, and the action still launches.
            actionJson.put("actionKey", actionKey);
            if (!TextUtils.isEmpty(argsJson)) {
                actionJson.put("actionArgs", new JSONObject(argsJson));
            }
        } catch (JSONException e) {

        }
        Pair<String, Bundle> route = buildRoute("RA", actionJson.toString());
        launchIntent(route.first, route.second);
    }

    public final void launchIntent(String page, Bundle bundle) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(page + "?unique=" + new Random().nextInt()));
        intent.putExtra("extra", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppThread.getMainContext().startActivity(intent);
    }

    public final Pair<String, Bundle> findIconRoute(String name) {
        // Expects {"icons":[{"name":...,"address":...}]}. The address of the first entry whose
        // name matches becomes the data of an RA route.
        if (TextUtils.isEmpty(PlayKitStorage.iconsJson)) {
            return null;
        }
        try {
            JSONObject iconsRoot = new JSONObject(PlayKitStorage.iconsJson);
            JSONArray icons = iconsRoot.getJSONArray("icons");
            for (int i = 0; i < icons.length(); i++) {
                JSONObject icon = icons.getJSONObject(i);
                String iconName = icon.getString("name");
                String iconAddress = icon.getString("address");
                if (TextUtils.equals(name, iconName)) {
                    return buildRoute("RA", iconAddress);
                }
            }
        } catch (Exception e) {

        }
        return null;

    }

    public final Pair<String, Bundle> buildRoute(String path, String data) {
        StringBuilder url = new StringBuilder("bpmain://bpsdkplaykit");
        if (!TextUtils.isEmpty(path)) {
            if (!url.toString().endsWith("/")) {
                url.append("/");
            }
            url.append(path);
        }
        String host = url.toString();
        Bundle bundle = new Bundle();
        bundle.putString("playKitVersionCode", String.valueOf(BPUtils.getBPPlayControlVersionCode()));
        bundle.putString("playKitVersionName", BPUtils.getBPPlayControlVersionName());
        bundle.putString("channel", BPCoreConfig.channel);
        // Stored as given, so it may be null, for example from a failed search-key parse.
        bundle.putString("data", data);
        return new Pair<>(host, bundle);
    }

    public final void refreshIconsIfDue(boolean hit) {
        if (hit) {
            hitCount++;
        } else {
            missCount++;
        }
        // A refresh starts on the 50th hit or the 10th miss counted since the last completed
        // request, whichever comes first.
        if (hitCount >= 50 || missCount >= 10) {
            CoreJsonObjectCallback iconsCallback = new CoreJsonObjectCallback() {
                @Override
                public void onDataSuccess(String data) {
                    super.onDataSuccess(data);
                    missCount = 0;
                    hitCount = 0;
                    // The raw response replaces the cache that findIconRoute parses on its next
                    // lookup. On failure the old cache is kept.
                    PlayKitStorage.iconsJson = data;
                }

                @Override
                public void onDataFailed(int errCode, String errMsg, String data) {
                    super.onDataFailed(errCode, errMsg, data);
                    missCount = 0;
                    hitCount = 0;
                }

                @Override
                public void onRequestFailed(Throwable throwable, String errMsg) {
                    super.onRequestFailed(throwable, errMsg);
                    missCount = 0;
                    hitCount = 0;
                }
            };
            Map<String, String> params = new HashMap<>();
            // The shared request parameters are added before the asynchronous GET is issued.
            PlayKitStorage.addCommonParams(params);
            BPRequestHelper.startRequestAsync("GET", "sdk/icons", params, iconsCallback);
        }
    }
}
