// Stand-in for the uni-app host's module base class: the host sets mUniSDKInstance, then pages
// call the module's methods, and destroy() when the page goes away.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    public abstract void destroy();
}
