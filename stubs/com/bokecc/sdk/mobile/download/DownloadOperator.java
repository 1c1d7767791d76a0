// Stand-in for the video SDK's handle on one download; VodDownloadManager runs it.
package com.bokecc.sdk.mobile.download;

import java.io.File;

public class DownloadOperator {
    public static final int WAIT = 100;
    public static final int DOWNLOADING = 200;
    public static final int PAUSE = 300;
    public static final int FINISH = 400;
    public static final int ERROR = 500;

    final VodDownloadBean bean;
    final File file;
    /** The token of the fetch that may write now; null while none runs. A stopped fetch writes nothing more. */
    volatile Object run;

    DownloadOperator(VodDownloadBean bean, File file) {
        this.bean = bean;
        this.file = file;
    }

    public VodDownloadBean getVodDownloadBean() {
        return bean;
    }

    public int getStatus() {
        return bean.status;
    }

    public int getDownloadProgressBarValue() {
        return bean.end > 0 ? (int) (bean.start * 100 / bean.end) : 0;
    }
}
