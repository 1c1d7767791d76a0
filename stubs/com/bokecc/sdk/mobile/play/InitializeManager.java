// Stand-in for the video SDK's start-up: it keeps an install id in the storage the app installed,
// written on the first start.
package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.text.TextUtils;

import com.bokecc.sdk.mobile.util.DWSdkStorage;
import com.bokecc.sdk.mobile.util.DWStorageUtil;

import java.util.UUID;

public class InitializeManager {
    public static final String INSTALL_ID = "installId";
    private static InitializeManager instance;

    private InitializeManager() {
    }

    public static synchronized InitializeManager getInstance(Context context) {
        if (instance == null) {
            instance = new InitializeManager();
        }
        return instance;
    }

    public void initialize() {
        DWSdkStorage storage = DWStorageUtil.getDWSdkStorage();
        if (TextUtils.isEmpty(storage.get(INSTALL_ID))) {
            storage.put(INSTALL_ID, UUID.randomUUID().toString());
        }
    }
}
