// Stand-in for the uni-app host's page instance: the page's context, and the global events that
// modules fire, handed to the listeners the page side registered for them.
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniSDKInstance {
    private final Context context;
    private final Map<String, List<UniJSCallback>> listeners = new ConcurrentHashMap<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(String eventName, UniJSCallback listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (UniJSCallback listener : listeners.getOrDefault(eventName, List.of())) {
            listener.invokeAndKeepAlive(params);
        }
    }
}
