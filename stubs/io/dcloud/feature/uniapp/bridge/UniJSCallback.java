// Stand-in for the uni-app host's callback into a page; keeping it alive lets it be called again.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
