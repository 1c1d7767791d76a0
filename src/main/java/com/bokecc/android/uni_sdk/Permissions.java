package com.bokecc.android.uni_sdk;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permission request: the consumer gets PERMISSION_GRANTED when every permission is
 * already held; otherwise the permissions are asked for and it gets PERMISSION_DENIED.
 */
public class Permissions {
    public interface Consumer<T> {
        void accept(T t);
    }

    /**
     * The consumer is called once, before this returns. An empty array gives PERMISSION_GRANTED.
     * PERMISSION_DENIED only means the permissions were asked for; the answer arrives with request
     * code 0.
     */
    public static void request(Activity activity, String[] permissions, Consumer<Integer> consumer) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // All permissions are asked for, even those already held.
                activity.requestPermissions(permissions, 0);
                consumer.accept(PackageManager.PERMISSION_DENIED);
                return;
            }
        }
        consumer.accept(PackageManager.PERMISSION_GRANTED);
    }
}
