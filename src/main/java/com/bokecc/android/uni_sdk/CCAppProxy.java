/*
 * Runs when the app starts: it installs a SharedPreferences-backed key-value store for the video
 * SDK, then initializes the SDK's play manager.
 */
package com.bokecc.android.uni_sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bokecc.sdk.mobile.play.InitializeManager;
import com.bokecc.sdk.mobile.util.DWSdkStorage;
import com.bokecc.sdk.mobile.util.DWStorageUtil;

import io.dcloud.weex.AppHookProxy;

public class CCAppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        // Installed first, so the store is already in place when initialize runs on the next line.
        initDWStorage(application);
        InitializeManager.getInstance(application).initialize();
    }

    private void initDWStorage(final Application application) {
        DWStorageUtil.setDWSdkStorage(new DWSdkStorage() {
            private final SharedPreferences sp =
                    application.getSharedPreferences("mystorage", Context.MODE_PRIVATE);

            @Override
            public void put(String key, String value) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, value);
                // commit writes to disk synchronously on the calling thread.
                editor.commit();
            }

            @Override
            public String get(String key) {
                // A key that was never stored reads back as an empty string, not null.
                return sp.getString(key, "");
            }
        });
    }
}
