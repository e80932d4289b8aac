/*
 * Lets a host app fetch content data from a server and drive a separately installed music player
 * through one static entry point. init checks its arguments, configures BPCore, resolves a
 * persistent player id into PlayKitStorage and starts an icon request, and only then sets
 * isInited. Every other public method calls assertInit first, so init must succeed before any of
 * them runs. getData maps a type string to a GET endpoint and hands the result to the caller's
 * callback. openPage routes a page type to BPNavigator and returns a status code, while send binds
 * to the player's service when no handler exists and then posts the command to the main thread.
 */
package com.galviza.boomplayctrl;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCore;
import com.galviza.boomplaycore.BPCoreConfig;
import com.galviza.boomplaycore.net.scaffold.callback.CoreJsonObjectCallback;
import com.galviza.boomplaycore.request.BPRequestHelper;
import com.galviza.boomplaycore.util.AppCommonUtil;
import com.galviza.boomplayctrl.data.DataCallback;
import com.galviza.boomplayctrl.data.DataCallbacks;
import com.galviza.boomplayctrl.page.BPNavigator;
import com.galviza.boomplayctrl.play.PlayCallback;
import com.galviza.boomplayctrl.play.PlayCommandTask;
import com.galviza.boomplayctrl.play.PlayKitClient;
import com.galviza.boomplayctrl.utils.BPUtils;
import com.galviza.boomplayctrl.utils.DeviceCodeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 提供Boomplay软件数据的接入功能：
 * 1.获取应用内容相关数据.
 * 2.控制Boomplay的播放及页面跳转.
 *
 * @desc Boomplay软件数据接入SDK.
 */

public class BPPlayControl {

    /**
     * Set only at the end of a full, successful init. It is volatile so other threads see it once
     * init returns. Repeated init calls still reconfigure BPCore and country but skip the id
     * resolution below.
     */
    public static volatile boolean isInited = false;

    /**
     * 初始化SDK
     *
     * @param context 上下文环境.
     * @param channel 渠道来源.
     * @param token   与channel配套分配的token.
     * @param country 国家.
     */
    public static void init(@NonNull Context context, @NonNull String channel, @NonNull String token, @NonNull String country) {
        // Delegates with envType 0, which reaches BPCore.initEnvCode unchanged.
        init(context, channel, token, country, 0);
    }

    /**
     * 初始化SDK
     *
     * @param context 上下文环境.
     * @param channel 渠道来源.
     * @param token   与channel配套分配的token.
     * @param country 国家.
     * @param envType 环境类型.
     */
    public static void init(@NonNull Context context, @NonNull String channel, @NonNull String token, @NonNull String country,
                            int envType) {
        // Validation runs first, so an empty argument throws before any core state changes.
        assertFirstInit(context, channel, token, country);
        BPCore.init(context, channel, token, null, null);
        BPCore.initEnvCode(envType);
        // Country is overwritten on every call, including a repeated one, but a repeat returns on
        // the next line without refetching icons; updateConfig refetches when the country changes.
        PlayKitStorage.country = country;
        // Everything below runs once per process, so a repeated init keeps the playerId that was
        // already resolved.
        if (isInited) return;
        // Outside scoped storage the id lookup reads files from external storage, so a missing
        // write permission aborts init with an exception before isInited is set.
        if (!AppCommonUtil.isScopedStorageOpened() && ContextCompat.checkSelfPermission(AppThread.getMainContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //非分区存储环境下没有存储权限，则无法使用sdk
            throw new RuntimeException("DeviceInfo init failed: EACCES (Permission denied). You must granted WRITE_EXTERNAL_STORAGE permission first.");
        }
        //步骤1:尝试获取内置存储中的BPId
        PlayKitStorage.playerId = AppThread.getMainContext().getApplicationContext().getSharedPreferences(PlayKitStorage.BP_PREF, Context.MODE_PRIVATE).getString(PlayKitStorage.KEY_BP_ID, "");
        //步骤2:无法从内置存储读取id，尝试从外置存储中获取
        if (TextUtils.isEmpty(PlayKitStorage.playerId)) {
            // The id is resolved in a fixed order: shared preferences first, then the core device
            // id under scoped storage, otherwise the two cached files, and finally a freshly
            // generated value.
            if (AppCommonUtil.isScopedStorageOpened()) {
                //分区存储环境下使用设备id
                PlayKitStorage.playerId = "k_1_" + BPCoreConfig.deviceId;
                // Persisting the id means the next process finds it in step 1 and skips this whole
                // branch.
                PlayKitStorage.putPreference(PlayKitStorage.KEY_BP_ID, PlayKitStorage.playerId);
            } else {
                // readFileLine returns null when the file is missing, empty or unreadable, and
                // isEmpty treats that as absent.
                String oldIMEI = PlayKitStorage.readFileLine(PlayKitStorage.buildCachePath("im_un", "im_un"));
                if (!TextUtils.isEmpty(oldIMEI)) {
                    // An id from this file gets the prefix "k_", unlike the "k_1_" prefix used by
                    // the other branches.
                    PlayKitStorage.playerId = "k_" + oldIMEI;
                    PlayKitStorage.putPreference(PlayKitStorage.KEY_BP_ID, PlayKitStorage.playerId);
                } else {
                    // This second file is tried only when the first one gave nothing.
                    String androidId = PlayKitStorage.readFileLine(PlayKitStorage.buildCachePath("md_dvc_cod", "md_dvc_cod"));
                    if (!TextUtils.isEmpty(androidId)) {
                        PlayKitStorage.playerId = "k_1_" + androidId;
                        // Below Android 10 this id is kept in memory only, so each process
                        // re-reads it from the file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            //Android 10及以上才写入内置存储
                            PlayKitStorage.putPreference(PlayKitStorage.KEY_BP_ID, PlayKitStorage.playerId);
                        }
                    } else {
                        //步骤3:内置存储和外置存储都无法获取到BPId，生成一个BPId
                        //uuid+随机的4个字母或数字->计算16位md5
                        String uuid = UUID.randomUUID().toString().toLowerCase().replace("-", "");
                        // len ends at 36: 10 digits from the first loop plus 26 lowercase letters,
                        // which equals list.size().
                        int len = 0;
                        List<Character> list = new ArrayList<>();
                        //加入数字
                        for (int i = 48; i <= 57; i++) {
                            len++;
                            list.add((char) i);
                        }
                        //加入小写字母
                        for (int i = 97; i <= 122; i++) {
                            len++;
                            list.add((char) i);
                        }
                        // Four draws from the 36 characters, such as "a7k2", give 36^4 = 1,679,616
                        // possible suffixes.
                        Random rdm = new Random();
                        StringBuilder code = new StringBuilder();
                        for (int i = 0; i < 4; i++) {
                            code.append(list.get(rdm.nextInt(len)));
                        }
                        // The uuid has 32 hex characters once its dashes are removed, so the
                        // result is 32 characters, a dash and 4 characters. The dash is removed
                        // again before hashing, which leaves a 36-character hash input.
                        String pureDeviceCode = uuid + "-" + code;
                        String md5Code = AppCommonUtil.md5Of16(pureDeviceCode.replace("-", ""));
                        // This generated id is not written to preferences here; it goes only to
                        // DeviceCodeTask, together with the unhashed code.
                        PlayKitStorage.playerId = "k_1_" + md5Code;
                        // Runs on a new thread, so init continues without waiting for the task.
                        new Thread(new DeviceCodeTask(pureDeviceCode, md5Code)).start();
                    }
                }
            }
        }

        // Requested before isInited is set; the response arrives later and lands in
        // PlayKitStorage.iconsJson.
        initData();
        isInited = true;
    }

    /**
     * 如果第一次{@link #init}sdk过程中,传入的某类数据是无效的.请在确保其有效时调用此方法更新它到sdk中.
     *
     * @param country 国家.
     * @param imei    设备imei.
     * @param imsi    设备imsi.
     * @param ua      User-Agent.
     * @param gaid    gaid,更新到BPCore配置中.
     */
    public static void updateConfig(@Nullable String country, @Nullable String imei, @Nullable String imsi, @Nullable String ua, @Nullable String gaid) {
        // Each value is applied only when it is non-empty and differs from the current one. A null
        // or empty argument keeps the current value, so none of these fields can be cleared this
        // way.
        assertInit();
        if (!TextUtils.isEmpty(country) && !TextUtils.equals(country, PlayKitStorage.country)) {
            PlayKitStorage.country = country;
            // A changed country clears iconsJson and requests the icons again through initData.
            BPPlayControl.initData();
        }
        // This imei is sent only while playerId is empty, because addCommonParams prefers
        // playerId.
        if (!TextUtils.isEmpty(imei) && !TextUtils.equals(imei, PlayKitStorage.imei)) {
            PlayKitStorage.imei = imei;
        }
        if (!TextUtils.isEmpty(imsi) && !TextUtils.equals(imsi, PlayKitStorage.imsi)) {
            PlayKitStorage.imsi = imsi;
        }
        if (!TextUtils.isEmpty(ua) && !TextUtils.equals(ua, PlayKitStorage.userAgent)) {
            PlayKitStorage.userAgent = ua;
        }
        // Unlike the values above, gaid is forwarded without the empty or equality check.
        BPCore.updateConfig(gaid, null);
    }

    /**
     * 获取相关内容数据.
     *
     * @param type   数据类型.
     * @param params 对应数据类型的参数(JSON).
     * @param cb     获取结果数据回调.
     */
    public static void getData(@NonNull String type, @Nullable String params, DataCallback cb) {
        // Each type builds its own query map, adds the common parameters and starts an async GET
        // whose outcome reaches cb through DataCallbackAdapter. An unknown type throws
        // IllegalArgumentException synchronously.
        assertInit();
        DataCallbacks.DataCallbackAdapter dataCallback;
        Map<String, String> paramMap;
        if ("data_songs".equals(type)) {
            // count stays 100 when params is null, is not JSON or lacks an integer count, because
            // any parse exception is swallowed; for example, {"count":20} sends pagesize=20.
            int count = 100;
            try {
                JSONObject jo = new JSONObject(params);
                count = jo.getInt("count");
            } catch (Exception e) {
            }
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            paramMap.put("pagesize", String.valueOf(count));
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/musics", paramMap, dataCallback);
        } else if ("data_search_songs".equals(type)) {
            String key = "";
            String isRecommend = "T";
            // Fields are read in order. If key parses but isRecommend is missing, key keeps its
            // parsed value and isRecommend stays "T".
            try {
                JSONObject jo = new JSONObject(params);
                key = jo.getString("key");
                isRecommend = jo.getString("isRecommend");
            } catch (Exception e) {
            }
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            paramMap.put("key", key);
            paramMap.put("isRecommend", isRecommend);
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/searchSDKMusic", paramMap, dataCallback);
        } else if ("data_bp_info".equals(type)) {
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/getBoomplayInfo", paramMap, dataCallback);
        } else if ("data_trending_artists".equals(type)) {
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/trendingArtist", paramMap, dataCallback);
        } else if ("data_top_posts".equals(type)) {
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/buzzs", paramMap, dataCallback);
        } else if ("data_search_items".equals(type)) {
            // A missing key makes optString yield an empty string, which is then left out of the
            // map. Null or malformed params also leave key null and omit it.
            String key = null;
            try {
                JSONObject jo = new JSONObject(params);
                key = jo.optString("key");
                key = key.trim();
            } catch (Exception e) {
            }
            dataCallback = new DataCallbacks.DataCallbackAdapter(cb);
            paramMap = new HashMap<>();
            if (!TextUtils.isEmpty(key)) {
                paramMap.put("key", key);
            }
            PlayKitStorage.addCommonParams(paramMap);
            BPRequestHelper.startRequestAsync("GET", "sdk/searchSDKItem", paramMap, dataCallback);
        } else {
            throw new IllegalArgumentException("unsupport type : " + type);
        }


    }

    /**
     * 跳转到Boomplay对应页面.
     *
     * @param type   页面类型.
     * @param params 页面参数.
     * @return 0:成功,513:未安装Boomplay或页面不存在,515:Boomplay版本不支持,665:其他异常.
     */
    public static int openPage(@NonNull String type, @Nullable String params) {
        assertInit();
        // The navigator comes from a holder singleton. If it is null the method throws
        // NullPointerException at the end instead of returning a code.
        BPNavigator navigator = BPNavigator.BPNavigatorHolder.instance;
        if (null != navigator) {
            //Google市场无论是否有Boomplay均可跳转.
            if (!"page_google_market_bp".equals(type)) {
                if (!BPCore.isBPInstalled()) {
                    return 513;
                }
                if (!BPUtils.isBPSupport()) {
                    return 515;
                }
            }

            try {
                // A type that matches none of the branches falls through them all and still
                // returns 0.
                if ("page_artists".equals(type)) {

                    navigator.openAction("AK_GoToMusicArtists", params);
                } else if ("page_artist_detail".equals(type)) {

                    navigator.openAction("AK_GoToArtistDetail", params);
                } else if ("page_col_detail".equals(type)) {

                    navigator.openAction("AK_GoToColDetail", params);
                } else if ("page_buzz_detail".equals(type)) {

                    navigator.openAction("AK_GoToBuzzDetail", params);
                } else if ("page_local_music".equals(type)) {

                    // This page is opened by building a route pair and passing its target and
                    // extras to launchIntent.
                    Pair<String, Bundle> pair = navigator.buildRoute("local_music", "");
                    navigator.launchIntent(pair.first, pair.second);
                } else if ("page_more".equals(type)) {

                    navigator.openMore();
                } else if ("page_charts".equals(type)) {

                    navigator.openCharts();
                } else if ("page_for_you".equals(type)) {

                    navigator.openForYou();
                } else if ("page_downloads".equals(type)) {

                    navigator.openDownloads();
                } else if ("page_home".equals(type)) {

                    // The home page is launched directly through BPCore, not through the
                    // navigator.
                    BPCore.launchBP();
                } else if ("page_play_detail".equals(type)) {

                    navigator.playSongList(params);
                } else if ("page_search_and_play".equals(type)) {

                    // The flag separates search-and-play (true) from plain search (page_search,
                    // false).
                    navigator.playSearchResults(params, true);
                } else if ("page_search".equals(type)) {

                    navigator.playSearchResults(params, false);
                } else if ("page_google_market_bp".equals(type)) {

                    // The named package is tried first, with a fallback to openMarket(null) when
                    // that returns false.
                    if (!navigator.openMarket("com.android.vending")) {
                        navigator.openMarket(null);
                    }
                }
                return 0;
            } catch (ActivityNotFoundException e) {
                return 513;
            } catch (Exception e) {
                return 665;
            }
        }
        throw new NullPointerException();
    }

    /**
     * 发送指令到Boomplay进行播放控制.
     *
     * @param cmd    指令.
     * @param params 指令参数.
     * @param cb     指令操作结果回调.
     */
    public static void send(int cmd, @Nullable String params, @Nullable PlayCallback cb) {
        assertInit();
        PlayKitClient client = PlayKitClient.PlayKitClientHolder.instance;
        if (null != client) {
            // The version gate comes before every other check. For example, cmd 850 with bpVer
            // 5900 gives 515 to the callback, and nothing is bound or posted.
            long bpVer = BPUtils.getBPVersionCode();
            //Boomplay版本码低于5958时不支持指令850.
            if (cmd == 850 && bpVer < 5958L) {
                client.notifyCommandResult(cb, 515, "current Boomplay version don't support this command, Please upgrade");
                return;
            }
            // Binding is attempted only while no playHandler exists; once one is set, commands go
            // straight to the posting step.
            if (null == client.playHandler) {
                if (!BPCore.isBPInstalled()) {
                    client.notifyCommandResult(cb, 513, "Boomplay is not installed");
                    return;
                }
                if (!BPUtils.isBPSupport()) {
                    client.notifyCommandResult(cb, 515, "current Boomplay version don't support SDK, Please upgrade");
                    return;
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(BPCore.BP_PACKAGE, "com.afmobi.boomplayer.service.PlayerService"));
                intent.setAction("com.afmobi.boomplayer.service.PlayerService.BPSDKPLAYKIT");
                // The type string combines the host package, the channel and a random int, so each
                // bind attempt builds a distinct intent.
                intent.setType(AppThread.getMainContext().getPackageName() + "-" + BPCoreConfig.channel + "-" + new Random().nextInt());
                try {
                    // If bindService returns false or throws SecurityException, the callback gets
                    // 514 when the player is installed and 513 otherwise; any other exception
                    // gives 665.
                    if (!AppThread.getMainContext().bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE)) {
                        client.notifyCommandResult(cb, BPCore.isBPInstalled() ? 514 : 513, null);
                        return;
                    }
                } catch (SecurityException e) {
                    client.notifyCommandResult(cb, BPCore.isBPInstalled() ? 514 : 513, null);
                    return;
                } catch (Exception e) {
                    client.notifyCommandResult(cb, 665, null);
                    return;
                }
            }

            // The command is posted even though a bind started just above may not have connected
            // yet, since bindService connects asynchronously.
            PlayCommandTask command = new PlayCommandTask(client, cmd, params, cb);
            // A zero delay still defers the run to the main looper, so send returns before the
            // command executes.
            AppThread.getMainHandler().postDelayed(command, 0);
            return;
        }
        // Reached only when the client singleton is null.
        throw new NullPointerException();
    }

    /**
     * 设置全局回调，接收与Boomplay的交互数据和播放状态数据.
     *
     * @see #send
     */
    public static void setCallback(PlayCallback cb) {
        assertInit();
        // Replaces any earlier global callback; only one is held at a time.
        PlayKitClient.PlayKitClientHolder.instance.callback = cb;
    }

    public static void assertInit() {
        if (isInited) return;
        throw new RuntimeException("You must init BPSDKPlayKit first!");
    }

    /**
     * Checks only for null or empty values; the content of the strings is not validated.
     */
    public static void assertFirstInit(Context context, String channel, String token, String country) {
        if (context == null) {
            throw new RuntimeException("context can not be null!");
        }
        if (TextUtils.isEmpty(channel)) {
            throw new RuntimeException("channel can not be empty");
        }
        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("token can not be empty!");
        }
        if (TextUtils.isEmpty(country)) {
            throw new RuntimeException("country can not be empty!");
        }
    }

    //请求图标数据并缓存
    public static void initData() {
        // Cleared before the request so icons from an earlier country are not served while the new
        // request is pending; the field stays null until onDataSuccess runs.
        PlayKitStorage.iconsJson = null;
        CoreJsonObjectCallback iconsCallback = new CoreJsonObjectCallback() {
            @Override
            public void onDataSuccess(String data) {
                super.onDataSuccess(data);
                PlayKitStorage.iconsJson = data;
            }
        };
        Map<String, String> paramMap = new HashMap<>();
        PlayKitStorage.addCommonParams(paramMap);
        BPRequestHelper.startRequestAsync("GET", "sdk/icons", paramMap, iconsCallback);
    }
}
