// Stand-in for the video SDK's record of one download: what its DownloadConfig gave, and what the
// download has done. This stand-in fetches no subtitles and no marquee, so those read as empty.
package com.bokecc.sdk.mobile.download;

public class VodDownloadBean {
    final DownloadConfig config;
    final long id;
    volatile int status = DownloadOperator.WAIT;
    volatile long start;
    volatile long end;
    volatile int errorCode;
    volatile String errorMsg;
    volatile String videoPath;

    VodDownloadBean(DownloadConfig config, long id) {
        this.config = config;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getVideoId() {
        return config.videoId;
    }

    public String getFileName() {
        return config.fileName;
    }

    public String getVideoCover() {
        return config.videoCover;
    }

    public int getDefinition() {
        return config.definition;
    }

    public String getDesp() {
        return config.desp;
    }

    public int getQuality() {
        return config.quality;
    }

    public int getDownloadMode() {
        return config.downloadMode;
    }

    public String getVeriCode() {
        return config.verificationCode;
    }

    public boolean getIsInvisibleMarquee() {
        return config.invisibleMarquee;
    }

    public String getFormat() {
        return VodDownloadManager.FORMAT;
    }

    public int getStatus() {
        return status;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getMarqueeData() {
        return null;
    }

    public String getSubtitleModel() {
        return null;
    }

    public String getSubtitleSetInfo() {
        return null;
    }

    public String getSaveSubtitleSetPath() {
        return null;
    }

    public int getSaveSubtitleSetStatus() {
        return 0;
    }

    public String getFirstSubtitleUrl() {
        return null;
    }

    public String getFirstSubtitlePath() {
        return null;
    }

    public int getFirstSubtitleStatus() {
        return 0;
    }

    public String getSecondSubtitleUrl() {
        return null;
    }

    public String getSecondSubtitlePath() {
        return null;
    }

    public int getSecondSubtitleStatus() {
        return 0;
    }

    public int getSubtitleNum() {
        return 0;
    }

    @Override
    public String toString() {
        return "VodDownloadBean{videoId=" + config.videoId + ", definition=" + config.definition
                + ", status=" + status + ", " + start + "/" + end + " bytes, videoPath=" + videoPath + "}";
    }
}
