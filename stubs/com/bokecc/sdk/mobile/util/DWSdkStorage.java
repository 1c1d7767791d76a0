// Stand-in for the video SDK's storage interface (the maker's SDK is not available here): the app
// hands the SDK a key-value store for what it keeps between starts.
package com.bokecc.sdk.mobile.util;

public interface DWSdkStorage {
    void put(String key, String value);

    String get(String key);
}
