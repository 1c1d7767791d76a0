/*
 * Drives the plug-in's module under Robolectric, one step at a time, from a JSON page script. play
 * resolves the hook class and the module class from package.json, then walks the steps in order. A
 * call step goes to call, which finds the annotated method by reflection. Listen and wait steps
 * both go through listen, which keeps one queue per event name in the shared events map. A wait
 * step blocks on that queue and fails the run when nothing arrives in time, so an earlier listen
 * step lets events fired before the wait still count.
 */
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.download.VodDownloadManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the uni-app host for this plug-in: reads its package.json, starts the hook class, creates
 * the module and plays a page script (-Dpage), printing each callback and global event as JSON.
 * Steps: {"call": method, "args": [...]}, {"listen": event}, {"wait": event, "seconds": n}.
 * The videos come from -Dvod.base.url, else from the folder -Dvideos (examples/videos).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * One queue per event name, filled by that event's listener. poll removes what it returns, so
     * each wait step uses up exactly one occurrence of its event.
     */
    private final Map<String, BlockingQueue<Object>> events = new ConcurrentHashMap<>();

    @Test
    public void play() throws Exception {
        // The folder becomes the base URL only when no base URL was given. toURI ends the URI with
        // a slash only when the folder exists.
        if (System.getProperty(VodDownloadManager.BASE_URL_PROPERTY) == null) {
            System.setProperty(VodDownloadManager.BASE_URL_PROPERTY,
                    new File(System.getProperty("videos", "examples/videos")).toURI().toString());
        }
        // getJSONObject gives null for a missing key, so a package.json without
        // _dp_nativeplugin.android throws on the next call.
        JSONObject android = JSON.parseObject(Files.readString(Path.of("package.json")))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        Application application = RuntimeEnvironment.getApplication();
        ((AppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance())
                .onCreate(application);
        UniSDKInstance instance = new UniSDKInstance(application);
        // Only the first entry of plugins is used. Its class needs a public no-argument
        // constructor and must extend UniDestroyableModule, or the cast throws ClassCastException.
        UniDestroyableModule module = (UniDestroyableModule) Class.forName(
                android.getJSONArray("plugins").getJSONObject(0).getString("class")).getConstructor().newInstance();
        // listen registers its listeners on this same instance, which the module now holds.
        module.mUniSDKInstance = instance;

        // The page defaults to examples/page.json and must be a JSON array of objects, or the cast
        // below throws; steps run strictly in file order.
        for (Object item : JSON.parseArray(Files.readString(Path.of(System.getProperty("page", "examples/page.json"))))) {
            JSONObject step = (JSONObject) item;
            // A step with neither call nor listen is treated as a wait. If it lacks wait too,
            // listen gets a null name, which ConcurrentHashMap.computeIfAbsent rejects with
            // NullPointerException.
            if (step.containsKey("call")) {
                call(module, step.getString("call"), step.getJSONArray("args"));
            } else if (step.containsKey("listen")) {
                listen(instance, step.getString("listen"));
            } else if (listen(instance, step.getString("wait"))
                    .poll(step.getIntValue("seconds"), TimeUnit.SECONDS) == null) {
                // Reached when poll timed out. A missing seconds reads as 0 through getIntValue,
                // so such a wait passes only if an earlier listen already queued the event.
                throw new AssertionError("no " + step.getString("wait") + " within " + step.get("seconds") + " s");
            }
        }
        // Reached only after every step succeeded.
        module.destroy();
    }

    private BlockingQueue<Object> listen(UniSDKInstance instance, String event) {
        // computeIfAbsent adds at most one global listener and queue per name. Later listen or
        // wait steps for that name get the same queue, so events are never printed twice.
        return events.computeIfAbsent(event, name -> {
            BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
            instance.addGlobalEventListener(name, data -> {
                // Every event is printed on arrival, whether or not a wait ever takes it.
                print("event", name, data);
                queue.add(data);
            });
            return queue;
        });
    }

    /** Calls a @UniJSMethod by name, handing the page's arguments on and a callback where it takes one. */
    private void call(UniDestroyableModule module, String name, JSONArray args) throws Exception {
        // getMethods includes inherited public methods. Whichever matching annotated method it
        // lists first is invoked, so overloads are not told apart by argument count.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                List<Object> values = new ArrayList<>();
                // Arguments are filled by position, and the index is how many values are already
                // in the list, so a callback uses up an index. For (JSONArray, UniJSCallback),
                // args[0] and then the callback are passed; for (UniJSCallback, Object), the
                // Object gets args[1]. A step without args throws NullPointerException as soon as
                // a non-callback parameter needs one.
                for (Class<?> type : method.getParameterTypes()) {
                    values.add(type == UniJSCallback.class ? (UniJSCallback) data -> print("callback", name, data)
                            : args.get(values.size()));
                }
                // Anything the invoked method throws comes out wrapped in
                // InvocationTargetException and ends play.
                method.invoke(module, values.toArray());
                return;
            }
        }
        throw new NoSuchMethodException(name + " is no @UniJSMethod");
    }

    private static void print(String kind, String name, Object data) {
        // Map.of rejects null values, so a callback or event carrying null data throws
        // NullPointerException here.
        System.out.println(JSON.toJSONString(Map.of(kind, name, "data", data)));
    }
}
