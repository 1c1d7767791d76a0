// Stand-in for the video SDK's download manager (the maker's SDK is not available here), written
// from CCDownload's calls. Downloads really move bytes: each video is fetched from the video
// platform's address, the system property vod.base.url (a file: or http: URL ending in "/"), as
// <videoId>-<definition>.mp4, with the verification key in the "key" request header, into
// <folder><fileName>.mp4. Each download runs on a thread of its own; one event thread hands
// every listener call on in order, and ticks the update listener once a second while any runs.
package com.bokecc.sdk.mobile.download;

import android.content.Context;
import android.text.TextUtils;

import com.bokecc.sdk.mobile.play.PlayConfig;
import com.bokecc.sdk.mobile.play.SdkSidProvider;
import com.bokecc.sdk.mobile.play.VerificationMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class VodDownloadManager {
    public static final String BASE_URL_PROPERTY = "vod.base.url";
    static final String FORMAT = "mp4";
    private static final VodDownloadManager INSTANCE = new VodDownloadManager();

    public interface OnUpdateDownload {
        void updateDownload();
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadOperator downloadOperator);

        void onDownloadFinish(VodDownloadBean vodDownloadBean);
    }

    private final CopyOnWriteArrayList<DownloadOperator> downloadOperators = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DownloadOperator> downloadedOperators = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(this::daemon);
    private final AtomicLong ids = new AtomicLong();
    private String userId;
    private String apiKey;
    private String path;
    private SdkSidProvider sdkSidProvider;
    private OnUpdateDownload onUpdateDownload;
    private OnDownloadFinishListener onDownloadFinishListener;

    private VodDownloadManager() {
        events.scheduleWithFixedDelay(() -> {
            if (downloadOperators.stream().anyMatch(op -> op.run != null)) {
                fireUpdate();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static VodDownloadManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String userId, String apiKey, String path) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.path = path;
    }

    public void init(Context context, String userId, String path, SdkSidProvider sdkSidProvider) {
        init(context, userId, null, path);
        this.sdkSidProvider = sdkSidProvider;
    }

    public void setOnUpdateDownload(OnUpdateDownload onUpdateDownload) {
        this.onUpdateDownload = onUpdateDownload;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public CopyOnWriteArrayList<DownloadOperator> getDownloadOperators() {
        return downloadOperators;
    }

    public CopyOnWriteArrayList<DownloadOperator> getDownloadedOperators() {
        return downloadedOperators;
    }

    /** Queues and starts a download; false before init, or when that video and definition is already here. */
    public synchronized boolean insertDownload(DownloadConfig config) {
        if (path == null) {
            return false;
        }
        for (List<DownloadOperator> list : List.of(downloadOperators, downloadedOperators)) {
            for (DownloadOperator op : list) {
                if (op.bean.config.videoId.equals(config.videoId) && op.bean.config.definition == config.definition) {
                    return false;
                }
            }
        }
        DownloadOperator op = new DownloadOperator(new VodDownloadBean(config, ids.incrementAndGet()),
                new File(path + config.fileName + "." + FORMAT));
        downloadOperators.add(op);
        start(op);
        return true;
    }

    public void pauseDownload(DownloadOperator op) {
        synchronized (op) {
            if (op.run != null) {
                op.run = null;
                op.bean.status = DownloadOperator.PAUSE;
            }
        }
        events.execute(this::fireUpdate);
    }

    public void pauseAllDownload() {
        for (DownloadOperator op : downloadOperators) {
            pauseDownload(op);
        }
    }

    /** Goes on with a paused or failed download from the bytes it holds. */
    public void resumeDownload(DownloadOperator op) {
        if (op.run == null && downloadOperators.contains(op)) {
            start(op);
        }
    }

    public void resumeAllDownload() {
        for (DownloadOperator op : downloadOperators) {
            resumeDownload(op);
        }
    }

    public void deleteDownloadInfo(DownloadOperator op) {
        synchronized (op) {
            op.run = null;
            downloadOperators.remove(op);
            downloadedOperators.remove(op);
        }
        op.file.delete();
        events.execute(this::fireUpdate);
    }

    public void deleteBatchDownloadInfo(List<DownloadOperator> operators) {
        for (DownloadOperator op : new ArrayList<>(operators)) {
            deleteDownloadInfo(op);
        }
    }

    public void update() {
        events.execute(this::fireUpdate);
    }

    private void fireUpdate() {
        if (onUpdateDownload != null) {
            onUpdateDownload.updateDownload();
        }
    }

    private Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "vod-download");
        thread.setDaemon(true);
        return thread;
    }

    private void start(DownloadOperator op) {
        Object run = new Object();
        synchronized (op) {
            op.run = run;
            op.bean.status = DownloadOperator.WAIT;
        }
        daemon(() -> download(op, run)).start();
        events.execute(this::fireUpdate);
    }

    private void download(DownloadOperator op, Object run) {
        VodDownloadBean bean = op.bean;
        DownloadConfig config = bean.config;
        String user = TextUtils.isEmpty(config.userId) ? userId : config.userId;
        String key = PlayConfig.mode == VerificationMode.SID ? sdkSidProvider.getVerificationKey(user)
                : TextUtils.isEmpty(config.apiKey) ? apiKey : config.apiKey;
        if (TextUtils.isEmpty(key)) {
            fail(op, run, HttpURLConnection.HTTP_UNAUTHORIZED, "no verification key for user " + user);
            return;
        }
        try {
            URLConnection connection = new URL(System.getProperty(BASE_URL_PROPERTY, "")
                    + config.videoId + "-" + config.definition + "." + FORMAT).openConnection();
            long held = bean.start;
            connection.setRequestProperty("key", key);
            connection.setRequestProperty("Range", "bytes=" + held + "-");
            try (InputStream in = connection.getInputStream(); OutputStream out = open(op, run, held > 0)) {
                if (out == null) {
                    return;
                }
                // A source that ignores the range starts from byte 0: the bytes held are skipped.
                long position = connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? held : 0;
                long length = connection.getContentLengthLong();
                bean.end = length < 0 ? -1 : position + length;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; position += n) {
                    int skip = (int) Math.max(0, Math.min(n, held - position));
                    synchronized (op) {
                        if (op.run != run) {
                            return;
                        }
                        out.write(buffer, skip, n - skip);
                        bean.start += n - skip;
                    }
                }
            }
            synchronized (op) {
                if (op.run != run) {
                    return;
                }
                op.run = null;
                bean.end = bean.start;
                bean.status = DownloadOperator.FINISH;
                bean.videoPath = op.file.getPath();
                downloadOperators.remove(op);
                downloadedOperators.add(op);
            }
            events.execute(this::fireUpdate);
            events.execute(() -> {
                if (onDownloadFinishListener != null) {
                    onDownloadFinishListener.onDownloadFinish(op);
                }
            });
        } catch (IOException e) {
            fail(op, run, -1, e.toString());
        }
    }

    /** Opens the file for a fetch that still may write, or answers null. */
    private OutputStream open(DownloadOperator op, Object run, boolean append) throws IOException {
        synchronized (op) {
            if (op.run != run) {
                return null;
            }
            op.bean.status = DownloadOperator.DOWNLOADING;
            events.execute(this::fireUpdate);
            return new FileOutputStream(op.file, append);
        }
    }

    private void fail(DownloadOperator op, Object run, int errorCode, String errorMsg) {
        synchronized (op) {
            if (op.run != run) {
                return;
            }
            op.run = null;
            op.bean.status = DownloadOperator.ERROR;
            op.bean.errorCode = errorCode;
            op.bean.errorMsg = errorMsg;
        }
        events.execute(this::fireUpdate);
    }
}
