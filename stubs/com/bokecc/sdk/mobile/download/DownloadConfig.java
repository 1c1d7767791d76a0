// Stand-in for the video SDK's description of one download, as CCDownload builds it.
package com.bokecc.sdk.mobile.download;

public class DownloadConfig {
    final String userId;
    final String apiKey;
    final String videoId;
    final String verificationCode;
    final String fileName;
    final int downloadMode;
    final int definition;
    final String videoCover;
    final int quality;
    final String desp;
    final boolean invisibleMarquee;

    public DownloadConfig(String userId, String apiKey, String videoId, String verificationCode, String fileName,
                          int downloadMode, int definition, String videoCover, int quality, String desp,
                          boolean invisibleMarquee) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.videoId = videoId;
        this.verificationCode = verificationCode;
        this.fileName = fileName;
        this.downloadMode = downloadMode;
        this.definition = definition;
        this.videoCover = videoCover;
        this.quality = quality;
        this.desp = desp;
        this.invisibleMarquee = invisibleMarquee;
    }
}
