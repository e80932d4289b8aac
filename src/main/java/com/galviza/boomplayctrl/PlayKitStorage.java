/*
 * Holds the static state shared with the control layer: the icon payload, device and user-agent
 * strings, country and the resolved player id. BPPlayControl fills these fields during init and
 * updateConfig, and every request it starts passes its parameter map through addCommonParams.
 * buildCachePath forms paths under external storage, which readFileLine reads and writeFile fills,
 * creating parent folders through createDirs. putPreference stores values in the same preferences
 * file that init reads the player id from.
 */
package com.galviza.boomplayctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCoreConfig;
import com.galviza.boomplayctrl.utils.BPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * @desc PlayKit用于第三方应用操控Boomplay数据交互的内部存储.
 */
public class PlayKitStorage {
    /**
     * Raw icons response body, set by the request callback in BPPlayControl.initData and null
     * until that arrives.
     */
    public static String iconsJson;
    public static String imei;
    public static String imsi;
    public static String userAgent;

    public static String country;
    /**
     * Empty or null until init resolves it; once set, it replaces imei in every request.
     */
    public static String playerId;

    //内置存储(shared_prefs)SharedPreferences配置名字.
    public static final String BP_PREF = "BPSDKPlayKitPrefs";
    //SharedPreferences配置存储Boomplay播放器Id获取的键.
    public static final String KEY_BP_ID = "key_bp_id";

    /**
     * Fixed path segment used by buildCachePath.
     */
    private static final String PATH_CHANNEL = "itemca";

    /**
     * 将公共参数添加到请求参数Map中.
     *
     * @param paramMap 请求参数,不能为null.
     */
    public static void addCommonParams(Map<String, String> paramMap) {
        // Values are put as they are, even null; for example, ua stays null until updateConfig
        // supplies one.
        if (null != paramMap) {
            paramMap.put("channel", BPCoreConfig.channel);
            paramMap.put("ua", PlayKitStorage.userAgent);
            paramMap.put("imsi", PlayKitStorage.imsi);
            paramMap.put("gaid", BPCoreConfig.gaid);
            paramMap.put("playKitVersionCode", String.valueOf(BPUtils.getBPPlayControlVersionCode()));
            paramMap.put("playKitVersionName", BPUtils.getBPPlayControlVersionName());
            // playerId wins over imei: with playerId "k_1_abc" the map gets imei=k_1_abc whatever
            // imei holds.
            if (!TextUtils.isEmpty(PlayKitStorage.playerId)) {
                paramMap.put("imei", PlayKitStorage.playerId);
            } else {
                paramMap.put("imei", PlayKitStorage.imei);
            }
        } else {
            throw new IllegalArgumentException("paramMap should not be null");
        }
    }

    /**
     * 读取文件第一行内容.
     *
     * @param filePath 文件路径.
     */
    public static String readFileLine(String filePath) {
        // Returns null for a null path, a missing file or a read error. An empty file also gives
        // null, since readLine hits the end of the stream.
        if (filePath == null) return null;
        File file = new File(filePath);
        if (!file.exists()) return null;
        String line = null;
        BufferedReader br = null;
        try {
            // Only the first line is read, decoded as UTF-8 and without its line terminator.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            line = br.readLine();
            return line;
        } catch (FileNotFoundException e) {
            return line;
        } catch (IOException e) {
            return line;
        } finally {
            // A failure while closing is ignored, because the line has already been read.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 写文件.
     *
     * @param filePath 文件路径.
     */
    public static boolean writeFile(String filePath, String data) {
        // Overwrites any existing file. Returns false for null arguments or an I/O error,
        // including one while closing.
        if (null == data || null == filePath) return false;
        boolean ret = true;
        OutputStreamWriter osw = null;
        try {
            // Parent folders are created first so FileOutputStream can open a path in a new
            // directory; the result of createDirs is ignored.
            PlayKitStorage.createDirs(filePath);
            osw = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            osw.write(data);
        } catch (FileNotFoundException e) {
            ret = false;
        } catch (IOException e) {
            ret = false;
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                // A failure while closing also makes the write count as failed.
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Splits the path on the separator and creates each prefix folder one level at a time,
     * stopping before the last segment, which is treated as the file name. For example, /a/b/c.txt
     * creates /a and then /a/b; a failed mkdir is not reported.
     */
    public static boolean createDirs(String path) {
        String[] pathArr = path.split(File.separator);
        StringBuilder tempPath = new StringBuilder();
        for (int i = 0; i < pathArr.length; i++) {
            tempPath.append(pathArr[i]).append(File.separator);
            File file = new File(tempPath.toString());
            if (i == pathArr.length - 1) {
                break;
            }
            if (file.exists()) {
                continue;
            }
            file.mkdir();
        }
        return !new File(tempPath.toString()).exists();
    }

    /**
     * For example, dir "im_un" with fileName "im_un" gives the external storage root followed by
     * /Boom Player/itemca/other/im_un/im_un.
     */
    public static String buildCachePath(String dir, String fileName) {
        StringBuilder path = new StringBuilder();
        path.append(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Boom Player")
                .append(File.separator)
                .append(PATH_CHANNEL)
                .append(File.separator)
                .append("other")
                .append(File.separator)
                .append(dir)
                .append(File.separator)
                .append(fileName);
        return path.toString();
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; the init code ignores
     * that result.
     */
    public static boolean putPreference(String key, String value) {
        SharedPreferences.Editor editor = AppThread.getMainContext().getApplicationContext()
                .getSharedPreferences(BP_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }
}
