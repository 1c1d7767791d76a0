// Stand-in for the video SDK's holder of the storage the app installs.
package com.bokecc.sdk.mobile.util;

public class DWStorageUtil {
    private static DWSdkStorage dwSdkStorage;

    public static void setDWSdkStorage(DWSdkStorage storage) {
        dwSdkStorage = storage;
    }

    public static DWSdkStorage getDWSdkStorage() {
        return dwSdkStorage;
    }
}
