/*
 * Bridges a uni-app JavaScript page to the VOD download manager. The page calls init to start the
 * engine with either an API key or a per-user SID from sdkSidMap. It then queues, pauses, resumes,
 * deletes and lists downloads by video ID and definition. Progress reaches the page two ways: the
 * update listener pushes an "onUpdate" global event, and getDownloadList answers on a callback.
 * Both compute speed from lastStartHashMap, which the finish listener clears per video. The static
 * isInit and path keep engine setup to once per process, while each init call reinstalls the
 * listeners.
 */
package com.bokecc.android.uni_sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.download.DownloadConfig;
import com.bokecc.sdk.mobile.download.DownloadOperator;
import com.bokecc.sdk.mobile.download.VodDownloadBean;
import com.bokecc.sdk.mobile.download.VodDownloadManager;
import com.bokecc.sdk.mobile.play.PlayConfig;
import com.bokecc.sdk.mobile.play.SdkSidProvider;
import com.bokecc.sdk.mobile.play.VerificationMode;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CCDownload extends UniDestroyableModule {
    private static final String TAG = "CCDownload";

    /**
     * Maps userId to the SID that setSdkSid stored. The SID provider reads it at verification
     * time, and a user never set yields null.
     */
    private static HashMap<String, String> sdkSidMap = new HashMap<>();

    /**
     * Byte unit sizes used by formatFileSize. GB is 2^30 = 1073741824, which still fits in an int.
     */
    public static final int BYTE = 1;
    public static final int KB = 1024;
    public static final int MB = KB * 1024;
    public static final int GB = MB * 1024;

    /**
     * Static, so once one module instance has initialized the engine, later init calls on any
     * instance skip engine setup.
     */
    public static boolean isInit = false;

    /**
     * Empty until getFilePath runs. Afterwards it ends with "/" and is passed to the engine as the
     * download directory.
     */
    public static String path = "";

    @UniJSMethod(uiThread = true)
    public void init(Map map) {
        Log.i(TAG, "init: userId=" + map.get("userId"));
        //初始化下载引擎
        if (!isInit) {
            //noinspection ConstantConditions
            if (TextUtils.isEmpty(path)) {
                // The directory is resolved only once; a path already set is reused.
                getFilePath();
            }
            // A non-empty apiKey selects ORDINARY mode. A missing or empty key selects SID mode,
            // where the key comes from the provider below.
            if (!TextUtils.isEmpty((String) map.get("apiKey"))) {
                PlayConfig.mode = VerificationMode.ORDINARY;
                VodDownloadManager.getInstance().init(
                        mUniSDKInstance.getContext().getApplicationContext(),
                        (String) map.get("userId"),
                        (String) map.get("apiKey"),
                        path);
            } else {
                PlayConfig.mode = VerificationMode.SID;
                VodDownloadManager.getInstance().init(
                        mUniSDKInstance.getContext().getApplicationContext(),
                        (String) map.get("userId"),
                        path,
                        new SdkSidProvider() {
                            @Override
                            public String getVerificationKey(String userId) {
                                // Looked up on each call, so a SID set after init is still picked
                                // up.
                                return sdkSidMap.get(userId);
                            }
                        });
            }
            // Set only after engine init returns without throwing.
            isInit = true;
        }

        //设置下载进度监听
        VodDownloadManager.getInstance().setOnUpdateDownload(new VodDownloadManager.OnUpdateDownload() {
            @Override
            public void updateDownload() {
                // Rebuilt from every active operator on each update. With a null or empty list,
                // the event still fires, carrying an empty array.
                JSONArray jsonArray = new JSONArray();
                CopyOnWriteArrayList<DownloadOperator> downloadOperators = VodDownloadManager.getInstance().getDownloadOperators();
                if (downloadOperators != null && !downloadOperators.isEmpty()) {
                    for (DownloadOperator downloadOperator : downloadOperators) {
                        JSONObject vodDownloadBeanToJson = new JSONObject();
                        vodDownloadBeanToJson.put("fileName", downloadOperator.getVodDownloadBean().getFileName());
                        vodDownloadBeanToJson.put("status", downloadOperator.getStatus());
                        vodDownloadBeanToJson.put("videoCover", downloadOperator.getVodDownloadBean().getVideoCover());
                        // getSpeed also records this download's current size as the new baseline,
                        // so each update resets what the next call measures from.
                        vodDownloadBeanToJson.put("speed", getSpeed(downloadOperator));
                        vodDownloadBeanToJson.put("progressText", getDownloadProgressText(downloadOperator));
                        vodDownloadBeanToJson.put("downloadProgressBarValue", downloadOperator.getDownloadProgressBarValue());
                        vodDownloadBeanToJson.put("videoId", downloadOperator.getVodDownloadBean().getVideoId());
                        vodDownloadBeanToJson.put("re_quality", downloadOperator.getVodDownloadBean().getDefinition());
                        vodDownloadBeanToJson.put("quality", downloadOperator.getVodDownloadBean().getQuality());
                        jsonArray.add(vodDownloadBeanToJson);
                    }
                }
                Map<String, Object> data = new HashMap<>();
                data.put("data", jsonArray);
                // Goes to every listener for "onUpdate" on the page rather than to a per-call
                // callback.
                mUniSDKInstance.fireGlobalEventCallback("onUpdate", data);
            }
        });

        //设置下载完成监听
        VodDownloadManager.getInstance().setOnDownloadFinishListener(new VodDownloadManager.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadOperator downloadOperator) {
                VodDownloadBean vodDownloadBean = downloadOperator.getVodDownloadBean();
                Log.i(TAG, "onDownloadFinish:" + vodDownloadBean.toString());
                // Dropping the finished video's baseline makes a later download of the same ID
                // start measuring from zero again.
                if (lastStartHashMap != null) {
                    String videoId = vodDownloadBean.getVideoId();
                    if (lastStartHashMap.containsKey(videoId)) {
                        lastStartHashMap.remove(videoId);
                    }
                }
                // The finish event carries the full bean, which is many more fields than an
                // onUpdate entry.
                JSONObject vodDownloadBeanToJson = new JSONObject();
                vodDownloadBeanToJson.put("isInvisibleMarquee", vodDownloadBean.getIsInvisibleMarquee());
                vodDownloadBeanToJson.put("errorMsg", vodDownloadBean.getErrorMsg());
                vodDownloadBeanToJson.put("errorCode", vodDownloadBean.getErrorCode());
                vodDownloadBeanToJson.put("marqueeData", vodDownloadBean.getMarqueeData());
                vodDownloadBeanToJson.put("subtitleModel", vodDownloadBean.getSubtitleModel());
                vodDownloadBeanToJson.put("subtitleSetInfo", vodDownloadBean.getSubtitleSetInfo());
                vodDownloadBeanToJson.put("saveSubtitleSetPath", vodDownloadBean.getSaveSubtitleSetPath());
                vodDownloadBeanToJson.put("saveSubtitleSetStatus", vodDownloadBean.getSaveSubtitleSetStatus());
                vodDownloadBeanToJson.put("secondSubtitleUrl", vodDownloadBean.getSecondSubtitleUrl());
                vodDownloadBeanToJson.put("secondSubtitlePath", vodDownloadBean.getSecondSubtitlePath());
                vodDownloadBeanToJson.put("secondSubtitleStatus", vodDownloadBean.getSecondSubtitleStatus());
                vodDownloadBeanToJson.put("firstSubtitleUrl", vodDownloadBean.getFirstSubtitleUrl());
                vodDownloadBeanToJson.put("firstSubtitlePath", vodDownloadBean.getFirstSubtitlePath());
                vodDownloadBeanToJson.put("firstSubtitleStatus", vodDownloadBean.getFirstSubtitleStatus());
                vodDownloadBeanToJson.put("subtitleNum", vodDownloadBean.getSubtitleNum());
                vodDownloadBeanToJson.put("videoPath", vodDownloadBean.getVideoPath());
                vodDownloadBeanToJson.put("status", vodDownloadBean.getStatus());
                vodDownloadBeanToJson.put("end", vodDownloadBean.getEnd());
                vodDownloadBeanToJson.put("start", vodDownloadBean.getStart());
                vodDownloadBeanToJson.put("videoCover", vodDownloadBean.getVideoCover());
                vodDownloadBeanToJson.put("downloadMode", vodDownloadBean.getDownloadMode());
                vodDownloadBeanToJson.put("veriCode", vodDownloadBean.getVeriCode());
                vodDownloadBeanToJson.put("format", vodDownloadBean.getFormat());
                vodDownloadBeanToJson.put("fileName", vodDownloadBean.getFileName());
                vodDownloadBeanToJson.put("videoId", vodDownloadBean.getVideoId());
                vodDownloadBeanToJson.put("id", vodDownloadBean.getId());
                // "definition" carries getDesp, while "re_quality" carries getDefinition, the
                // numeric value that the delete methods match on.
                vodDownloadBeanToJson.put("definition", vodDownloadBean.getDesp());
                vodDownloadBeanToJson.put("re_quality", vodDownloadBean.getDefinition());
                vodDownloadBeanToJson.put("quality", vodDownloadBean.getQuality());

                Map<String, Object> data = new HashMap<>();
                data.put("data", vodDownloadBeanToJson);
                mUniSDKInstance.fireGlobalEventCallback("onDownloadFinish", data);
            }

            @Override
            public void onDownloadFinish(VodDownloadBean vodDownloadBean) {

            }
        });
    }


    @UniJSMethod(uiThread = true)
    public void setSdkSid(String userId, String sid) {
        // Only the userId is logged; the SID is stored but not printed.
        Log.e(TAG, "setSdkSid： userId=" + userId);
        sdkSidMap.put(userId, sid);
    }

    /**
     * On API 29 and above it uses the app-specific Downloads directory; below that it uses the
     * external storage root. mkdir creates just one level, and its result is not checked.
     */
    @UniJSMethod(uiThread = true)
    public void getFilePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = mUniSDKInstance.getContext().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        File file = new File(path + "/HuodeDownload");
        if (!file.exists()) {
            file.mkdir();
        }
        // A File's string form is its path, so this gives, for example,
        // ".../Download/HuodeDownload/" with the trailing slash the engine receives.
        path = file + "/";
    }


    /**
     * 获取下载进度
     */
    private String getDownloadProgressText(DownloadOperator downloadOperator) {
        // Gives "downloaded/total" at zero precision. For example, start 5242880 and end 20971520
        // give "5MB/20MB". Any exception yields an empty string.
        String progressText;
        try {
            VodDownloadBean vodDownloadBean = downloadOperator.getVodDownloadBean();
            long start = vodDownloadBean.getStart();
            long end = vodDownloadBean.getEnd();
            progressText = String.format("%s/%s", formatFileSize(start, 0), formatFileSize(end, 0));
        } catch (Exception e) {
            e.printStackTrace();
            progressText = "";
        }
        return progressText;
    }

    /**
     * Shared by the update listener and the unfinished list, so each of them moves the baseline the
     * other measures from.
     */
    HashMap<String, Long> lastStartHashMap = new HashMap<>();// 每个视频上次记录的已下载大小，用于计算速度
    /**
     * The value is the bytes gained since the previous call for this video, labelled "/s" whatever
     * time has passed. For example, a baseline of 1048576 and a current 3145728 give 2097152,
     * shown as "2MB/s". With no baseline, the whole downloaded size is reported. A size that went
     * down gives "0B/s".
     */
    private String getSpeed(DownloadOperator downloadOperator) {
        String speed = "";
        try {
            VodDownloadBean vodDownloadBean = downloadOperator.getVodDownloadBean();
            long start = vodDownloadBean.getStart();
            String videoId = vodDownloadBean.getVideoId();
            if (videoId == null) {
                videoId = "";
            }
            if (lastStartHashMap != null) {
                Long lastStart = lastStartHashMap.get(videoId);// 获取之前的大小
                // If the subtraction throws, speed stays an empty string.
                speed = formatFileSize(start - (lastStart != null ? lastStart : 0), 0) + "/s";
                lastStartHashMap.put(vodDownloadBean.getVideoId(), start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return speed;
    }

    /**
     * Picks the largest unit that keeps the value at least 1. For example, 1536 bytes at precision
     * 0 is 1.5 KB, and %.0f rounds half up to "2KB". Any negative size gives "0B".
     */
    private String formatFileSize(long size, int precision) {
        if (size < 0) {
            return "0B";
        }
        if (size < KB) {
            return String.format("%." + precision + "fB", (double) size);
        } else if (size < MB) {
            return String.format("%." + precision + "fKB", (double) size / KB);
        } else if (size < GB) {
            return String.format("%." + precision + "fMB", (double) size / MB);
        } else {
            return String.format("%." + precision + "fGB", (double) size / GB);
        }
    }


    /**
     * Result hook for checkoutReplayPermission.
     */
    interface PermissionCallback {
        void onSuccess();

        void onFailed();
    }

    private void checkoutReplayPermission(final PermissionCallback permissionCallback) {
        // The cast requires the module's context to be an Activity; any other context throws
        // ClassCastException.
        final Activity activity = (Activity) mUniSDKInstance.getContext();
        Permissions.request(
                activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new Permissions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer grantResult) {
                        // The result is dropped when the screen is closing, so no callback runs
                        // against a finishing or destroyed activity.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        // Only PERMISSION_GRANTED leads to onSuccess; any other value calls
                        // neither callback.
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            permissionCallback.onSuccess();
                        }
                    }
                });
    }

    /**
     * @param callback UniJSCallback 返回是否成功
     */
    @UniJSMethod(uiThread = true)
    public void startWithDownload(JSONArray arrayObject, final UniJSCallback callback) {
        // Each array element is queued on its own, and the callback fires once per element via
        // invokeAndKeepAlive, so the page receives one result per video.
        Log.i(TAG, "startWithDownload: count=" + arrayObject.size());
        for (int i = 0; i < arrayObject.size(); i++) {
            JSONObject jsonObject = (JSONObject) arrayObject.get(i);
            String downloadTitle = jsonObject.getString("downloadTitle");
            String userId = jsonObject.getString("userId");
            String apiKey = jsonObject.getString("apiKey");
            String videoId = jsonObject.getString("videoId");
            String verificationCode = jsonObject.getString("verificationCode");
            // Defaults to 10 when the key is missing or null. A non-integer JSON value, such as
            // the string "20", throws ClassCastException and stops the loop partway.
            int definition = 10;
            if (jsonObject.containsKey("definition")) {
                Object definitionObject = jsonObject.get("definition");
                if (definitionObject != null) {
                    definition = (Integer) definitionObject;
                }
            }
            //noinspection ConstantConditions
            String videoCover = (String) jsonObject.get("videoCover");
            // The stored file name is the title plus definition, for example "Lesson1-20". That
            // lets two definitions of the same video coexist.
            DownloadConfig config = new DownloadConfig(userId, apiKey, videoId, verificationCode, downloadTitle + "-" + definition, 0, definition, videoCover, 0, "", false);
            boolean result = VodDownloadManager.getInstance().insertDownload(config);

            HashMap<String, Object> data = new HashMap<>();
            // result is whatever insertDownload returned for this entry, sent back together with
            // the ID and definition it belongs to.
            data.put("result", result);
            data.put("videoId", videoId);
            data.put("definition", definition);
            callback.invokeAndKeepAlive(data);
        }
    }


    /**
     * @param jsonArray 暂停下载
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @UniJSMethod(uiThread = true)
    public void setDownloadPause(JSONArray jsonArray) {
        Log.i(TAG, "setDownloadPause:" + jsonArray.toJSONString());
        Log.e("###", "setDownloadPause   ");
        CopyOnWriteArrayList<DownloadOperator> downloadOperators;
        if (jsonArray == null || (jsonArray.size() <= 0)) {
            return;
        }
        // Used as a set of requested video IDs, so duplicate IDs in the input collapse into one
        // entry.
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            String videoId = jsonObject.getString("videoId");
            Log.e("###", "setDownloadPause  videoId =  " + videoId);
            map.put(videoId, true);
        }

        if (map.size() > 0) {
            downloadOperators = VodDownloadManager.getInstance().getDownloadOperators();
            // Matching is by video ID only, so every definition of a listed video in the active
            // list is paused.
            for (DownloadOperator downloadOperator : downloadOperators) {
                Log.e("###", "setDownloadPause  downloadOperator videoId =  " + downloadOperator.getVodDownloadBean().getVideoId());

                if (downloadOperator.getVodDownloadBean() != null) {
                    Boolean aBoolean = map.get(downloadOperator.getVodDownloadBean().getVideoId());
                    Log.e("###", "setDownloadPause  aBoolean =  " + aBoolean);

                    if (aBoolean != null && aBoolean) {
                        VodDownloadManager.getInstance().pauseDownload(downloadOperator);
                    }
                }
            }
        }
    }

    /**
     * 暂停全部下载
     */
    @UniJSMethod(uiThread = true)
    public void suspendAllDownloadModel() {
        // Acts on the whole manager, independent of any IDs sent from the page.
        VodDownloadManager.getInstance().pauseAllDownload();
    }

    /**
     * @param jsonArray 开始下载
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @UniJSMethod(uiThread = true)
    public void setDownloadResume(JSONArray jsonArray) {
        Log.i(TAG, "setDownloadResume:" + jsonArray.toJSONString());
        CopyOnWriteArrayList<DownloadOperator> downloadOperators;
        if (jsonArray == null || (jsonArray.size() <= 0)) {
            return;
        }
        Map<String, Boolean> map = new HashMap<>();
        // Same ID collection as setDownloadPause. An input element without a videoId adds a null
        // key that matches no operator with an ID.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            String videoId = jsonObject.getString("videoId");
            map.put(videoId, true);
        }

        if (map.size() > 0) {
            downloadOperators = VodDownloadManager.getInstance().getDownloadOperators();
            // Like pausing, this resumes every definition of each listed video.
            for (DownloadOperator downloadOperator : downloadOperators) {
                if (downloadOperator.getVodDownloadBean() != null) {
                    Boolean aBoolean = map.get(downloadOperator.getVodDownloadBean().getVideoId());
                    if (aBoolean != null && aBoolean) {
                        VodDownloadManager.getInstance().resumeDownload(downloadOperator);
                    }
                }
            }
        }
    }

    /**
     * 开始全部下载
     */
    @UniJSMethod(uiThread = true)
    public void resumeAllDownloadModel() {
        VodDownloadManager.getInstance().resumeAllDownload();
    }

    /**
     * @param jsonObject 删除下载
     * @param callback   UniJSCallback 返回是否成功
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadDelete(JSONObject jsonObject, UniJSCallback callback) {
        // Searches only the in-progress list. A match needs both the same videoId and definition,
        // with the definition defaulting to 10. Only the first match is deleted, and the callback
        // reports true, or false if nothing matched.
        Log.i(TAG, "setDownloadDelete:" + jsonObject.toJSONString());
        String videoId = jsonObject.getString("videoId");
        // Without a videoId, the method answers false at once and does not search.
        if (videoId == null) {
            Map<String, Object> data = new HashMap<>();
            data.put("result", false);
            callback.invokeAndKeepAlive(data);
            return;
        }
        int definition = 10;
        if (jsonObject.containsKey("definition")) {
            Object definitionObject = jsonObject.get("definition");
            if (definitionObject != null) {
                definition = (Integer) definitionObject;
            }
        }
        //通过视频ID找打下载的视频删除
        for (DownloadOperator downloadOperator : VodDownloadManager.getInstance().getDownloadOperators()) {
            if (downloadOperator.getVodDownloadBean() != null && videoId.equals(downloadOperator.getVodDownloadBean().getVideoId()) && definition == downloadOperator.getVodDownloadBean().getDefinition()) {
                VodDownloadManager.getInstance().deleteDownloadInfo(downloadOperator);
                Map<String, Object> data = new HashMap<>();
                data.put("result", true);
                callback.invokeAndKeepAlive(data);
                return;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("result", false);
        callback.invokeAndKeepAlive(data);
    }

    /**
     * 删除全部下载中的视频
     */
    @UniJSMethod(uiThread = true)
    public void deleteAllDownloadingModel() {
        // Passes the manager's whole in-progress list to one batch delete.
        VodDownloadManager.getInstance().deleteBatchDownloadInfo(VodDownloadManager.getInstance().getDownloadOperators());
    }

    /**
     * @param jsonObject 删除已下载的视频
     * @param callback   UniJSCallback 返回是否成功
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadFinishedDelete(JSONObject jsonObject, UniJSCallback callback) {
        // Mirrors setDownloadDelete but searches the finished list, so an ID still downloading is
        // not found here and returns false.
        Log.i(TAG, "setDownloadFinishedDelete:" + jsonObject.toJSONString());
        String videoId = jsonObject.getString("videoId");
        if (videoId == null) {
            Map<String, Object> data = new HashMap<>();
            data.put("result", false);
            callback.invokeAndKeepAlive(data);
            return;
        }
        int definition = 10;
        if (jsonObject.containsKey("definition")) {
            Object definitionObject = jsonObject.get("definition");
            if (definitionObject != null) {
                definition = (Integer) definitionObject;
            }
        }
        //通过视频ID找打下载的视频删除
        for (DownloadOperator downloadOperator : VodDownloadManager.getInstance().getDownloadedOperators()) {
            if (downloadOperator.getVodDownloadBean() != null && videoId.equals(downloadOperator.getVodDownloadBean().getVideoId()) && definition == downloadOperator.getVodDownloadBean().getDefinition()) {
                VodDownloadManager.getInstance().deleteDownloadInfo(downloadOperator);
                Map<String, Object> data = new HashMap<>();
                data.put("result", true);
                callback.invokeAndKeepAlive(data);
                return;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("result", false);
        callback.invokeAndKeepAlive(data);
    }

    /**
     * 删除全部已下载的视频
     */
    @UniJSMethod(uiThread = true)
    public void deleteAllDownloadModel() {
        // Passes the manager's whole finished list to one batch delete.
        VodDownloadManager.getInstance().deleteBatchDownloadInfo(VodDownloadManager.getInstance().getDownloadedOperators());
    }

    /**
     * @param callback 下载中列表
     */
    @UniJSMethod(uiThread = true)
    public void getDownloadList(UniJSCallback callback) {
        // Answers on the callback with the same fields as an onUpdate entry, minus "quality" and
        // plus "end".
        JSONArray jsonArray = new JSONArray();
        CopyOnWriteArrayList<DownloadOperator> downloadOperators = VodDownloadManager.getInstance().getDownloadOperators();
        if (downloadOperators != null && !downloadOperators.isEmpty()) {
            for (DownloadOperator downloadOperator : downloadOperators) {
                JSONObject vodDownloadBeanToJson = new JSONObject();
                vodDownloadBeanToJson.put("fileName", downloadOperator.getVodDownloadBean().getFileName());
                vodDownloadBeanToJson.put("status", downloadOperator.getStatus());
                vodDownloadBeanToJson.put("videoCover", downloadOperator.getVodDownloadBean().getVideoCover());
                // Polling moves the speed baseline too, so the gap between this call and the
                // previous update or poll decides the speed shown.
                vodDownloadBeanToJson.put("speed", getSpeed(downloadOperator));
                vodDownloadBeanToJson.put("progressText", getDownloadProgressText(downloadOperator));
                vodDownloadBeanToJson.put("downloadProgressBarValue", downloadOperator.getDownloadProgressBarValue());
                vodDownloadBeanToJson.put("videoId", downloadOperator.getVodDownloadBean().getVideoId());
                vodDownloadBeanToJson.put("re_quality", downloadOperator.getVodDownloadBean().getDefinition());
                vodDownloadBeanToJson.put("end", downloadOperator.getVodDownloadBean().getEnd());
                jsonArray.add(vodDownloadBeanToJson);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", jsonArray);
        callback.invokeAndKeepAlive(data);
    }

    /**
     * @param callback 已下载列表
     */
    @UniJSMethod(uiThread = true)
    public void getFinishDownloadList(UniJSCallback callback) {
        // Lists finished downloads. It adds "format", which is absent from the in-progress
        // entries.
        JSONArray jsonArray = new JSONArray();
        CopyOnWriteArrayList<DownloadOperator> downloadOperators = VodDownloadManager.getInstance().getDownloadedOperators();
        if (downloadOperators != null && !downloadOperators.isEmpty()) {
            for (DownloadOperator downloadOperator : downloadOperators) {
                JSONObject vodDownloadBeanToJson = new JSONObject();
                vodDownloadBeanToJson.put("fileName", downloadOperator.getVodDownloadBean().getFileName());
                vodDownloadBeanToJson.put("status", downloadOperator.getStatus());
                vodDownloadBeanToJson.put("videoCover", downloadOperator.getVodDownloadBean().getVideoCover());
                // A finished download moves no more, and its speed baseline stays dropped.
                vodDownloadBeanToJson.put("speed", formatFileSize(0, 0) + "/s");
                vodDownloadBeanToJson.put("progressText", getDownloadProgressText(downloadOperator));
                vodDownloadBeanToJson.put("downloadProgressBarValue", downloadOperator.getDownloadProgressBarValue());
                vodDownloadBeanToJson.put("videoId", downloadOperator.getVodDownloadBean().getVideoId());
                vodDownloadBeanToJson.put("re_quality", downloadOperator.getVodDownloadBean().getDefinition());
                vodDownloadBeanToJson.put("format", downloadOperator.getVodDownloadBean().getFormat());
                vodDownloadBeanToJson.put("end", downloadOperator.getVodDownloadBean().getEnd());
                jsonArray.add(vodDownloadBeanToJson);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", jsonArray);
        callback.invokeAndKeepAlive(data);
    }

    @UniJSMethod(uiThread = true)
    public void update() {
        Log.i(TAG, "update");
        // Forwards straight to the manager's update and returns nothing to the page.
        VodDownloadManager.getInstance().update();
    }

    @Override
    public void destroy() {
        // Only logs. The listeners set in init stay registered on the manager singleton, and the
        // static isInit and path keep their values.
        Log.i(TAG, "destroy");
    }
}
