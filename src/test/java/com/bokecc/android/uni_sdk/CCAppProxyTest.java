/*
 * Checks that the hook's onCreate sets up the SDK storage on the mystorage shared preferences. An
 * install id is written there, and values put through DWStorageUtil's storage land in that same
 * file. A key that was never stored reads back as an empty string rather than null.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bokecc.sdk.mobile.play.InitializeManager;
import com.bokecc.sdk.mobile.util.DWStorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CCAppProxyTest {
    @Test
    public void onCreateInstallsPreferencesStorageUsedByStartUp() {
        Application app = RuntimeEnvironment.getApplication();
        new CCAppProxy().onCreate(app);

        SharedPreferences sp = app.getSharedPreferences("mystorage", Context.MODE_PRIVATE);
        assertFalse(sp.getString(InitializeManager.INSTALL_ID, "").isEmpty());
        DWStorageUtil.getDWSdkStorage().put("k", "v");
        assertEquals("v", sp.getString("k", null));
        assertEquals("", DWStorageUtil.getDWSdkStorage().get("missing"));
    }
}
