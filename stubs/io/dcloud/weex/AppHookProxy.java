// Stand-in for the uni-app host's app hook interface: the host calls onCreate at start-up.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
