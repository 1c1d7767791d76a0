/*
 * Exercises CCDownload end to end through its page-facing methods, reading answers from callbacks
 * and from the onUpdate and onDownloadFinish global events. setUp resets the module's static state
 * and points the video source at a temporary folder of files named videoId-definition.mp4.
 * serveHeld swaps in a loopback HTTP server that stalls each fresh download halfway until the gate
 * opens. That is how tests catch a download mid-flight to pause or delete it. The await helpers
 * block on the event queues for up to ten seconds, and tearDown opens the gate before deleting
 * every download through the module.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.download.DownloadOperator;
import com.bokecc.sdk.mobile.download.VodDownloadManager;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** CCDownload as a page drives it, with the video platform a folder or a loopback server of the test's. */
@RunWith(RobolectricTestRunner.class)
public class CCDownloadTest {
    /**
     * A fresh folder for each test serves as the video platform while the base URL is its file:
     * URI.
     */
    @Rule
    public TemporaryFolder source = new TemporaryFolder();
    private final CCDownload module = new CCDownload();
    /**
     * Data map of each onUpdate event; its data key holds the array of download entries that
     * awaitUpdate scans.
     */
    private final BlockingQueue<Map<?, ?>> updates = new LinkedBlockingQueue<>();
    /**
     * Data map of each onDownloadFinish event; its data key holds the finished download's entry.
     */
    private final BlockingQueue<Map<?, ?>> finishes = new LinkedBlockingQueue<>();
    /**
     * Answers from startWithDownload, one per requested item, appended in order, so later tests
     * index past earlier answers.
     */
    private final List<Object> results = new ArrayList<>();
    /** The loopback server sends half of each video, then holds the rest until this opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // isInit and path are static, so without this reset a module initialised in an earlier
        // test would carry its state into this one.
        CCDownload.isInit = false;
        CCDownload.path = "";
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.mUniSDKInstance.addGlobalEventListener("onUpdate", data -> updates.add((Map<?, ?>) data));
        module.mUniSDKInstance.addGlobalEventListener("onDownloadFinish", data -> finishes.add((Map<?, ?>) data));
        System.setProperty(VodDownloadManager.BASE_URL_PROPERTY, source.getRoot().toURI().toString());
    }

    @After
    public void tearDown() {
        // Opening the gate first releases any server thread still held in gate.await before the
        // downloads are deleted and the server stops.
        gate.countDown();
        module.deleteAllDownloadingModel();
        module.deleteAllDownloadModel();
        if (server != null) {
            server.stop(0);
        }
    }

    private byte[] video(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The content is seeded by its size, so it is repeatable, and files of equal size hold
        // equal bytes.
        new Random(size).nextBytes(bytes);
        Files.write(new File(source.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    private void serveHeld() throws IOException {
        // Port 0 takes any free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets one exchange block at the gate without stalling requests for other
        // videos.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The request path, such as /v1-10.mp4, names the file in the temporary folder.
            byte[] body = Files.readAllBytes(new File(source.getRoot(), exchange.getRequestURI().getPath()).toPath());
            // Every non-digit is stripped from the Range header, so bytes=2500- gives 2500 and
            // bytes=0- gives 0. A request without Range makes getFirst return null and throws
            // here.
            int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            // A ranged request gets 206 and only the remaining length; a fetch from byte 0 gets
            // 200 and the whole length.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a fetch from byte 0 is held. For a 5000-byte video it sends bytes 0 to 2499
                // and flushes them so the client sees 50 percent. It then waits for the gate
                // before sending the rest from 2500.
                if (from == 0) {
                    from = body.length / 2;
                    out.write(body, 0, from);
                    out.flush();
                    gate.await();
                }
                out.write(body, from, body.length - from);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // From here on, downloads come over HTTP instead of from setUp's file: URI.
        System.setProperty(VodDownloadManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void start(String items) {
        // results::add is the callback, so every answer the module gives is appended to results.
        module.startWithDownload(JSON.parseArray(items), results::add);
    }

    private JSONObject awaitFinish() throws InterruptedException {
        // Each call takes one finish event, so waiting for two downloads needs two calls.
        Map<?, ?> data = finishes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no onDownloadFinish", data);
        return (JSONObject) data.get("data");
    }

    /**
     * Scans onUpdate events, discarding non-matching ones, until one lists the video in the wanted
     * state. The ten seconds bound the whole search, not each poll.
     */
    private JSONObject awaitUpdate(String videoId, Predicate<JSONObject> wanted) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // After the deadline the remaining time is zero or negative, so poll returns null at
            // once and the assertion fails.
            Map<?, ?> data = updates.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull("no such onUpdate for " + videoId, data);
            for (Object item : (JSONArray) data.get("data")) {
                JSONObject json = (JSONObject) item;
                if (videoId.equals(json.getString("videoId")) && wanted.test(json)) {
                    return json;
                }
            }
        }
    }

    private JSONArray list(boolean finished) {
        List<Object> lists = new ArrayList<>();
        if (finished) {
            module.getFinishDownloadList(lists::add);
        } else {
            module.getDownloadList(lists::add);
        }
        // Both list methods answer once through the callback, and that answer's data key holds the
        // list.
        return (JSONArray) ((Map<?, ?>) lists.get(0)).get("data");
    }

    private boolean delete(String request, boolean finished) {
        List<Object> answers = new ArrayList<>();
        if (finished) {
            module.setDownloadFinishedDelete(JSON.parseObject(request), answers::add);
        } else {
            module.setDownloadDelete(JSON.parseObject(request), answers::add);
        }
        // The answer's result field tells whether the request matched a download.
        return (Boolean) ((Map<?, ?>) answers.get(0)).get("result");
    }

    private File file(String name) {
        // The saved file is the module's static path plus fileName and .mp4, so A-10 becomes
        // <path>A-10.mp4.
        return new File(CCDownload.path + name + ".mp4");
    }

    @Test
    public void startWithDownloadFetchesEachVideoIntoTheFolder() throws Exception {
        byte[] first = video("v1-10.mp4", 5000);
        byte[] second = video("v2-20.mp4", 3000);
        module.init(Map.of("userId", "u", "apiKey", "key"));
        // v1 gives no definition and is answered with 10, which its v1-10.mp4 source provides.
        // Files are named title-definition, as A-10 and B-20.
        start("[{videoId:'v1',downloadTitle:'A'},{videoId:'v2',downloadTitle:'B',definition:20}]");

        // The answers are checked right after start returns, before either download has finished.
        assertEquals(List.of(Map.of("result", true, "videoId", "v1", "definition", 10),
                Map.of("result", true, "videoId", "v2", "definition", 20)), results);
        JSONObject finished = awaitFinish();
        // The two downloads run at once, so either may finish first; the second finish must be the
        // other video.
        assertEquals(finished.getString("videoId").equals("v1") ? "v2" : "v1", awaitFinish().getString("videoId"));
        assertArrayEquals(first, Files.readAllBytes(file("A-10").toPath()));
        assertArrayEquals(second, Files.readAllBytes(file("B-20").toPath()));
        // The finish event's videoPath is the saved file's path, built from its fileName.
        assertEquals(file(finished.getString("fileName")).getPath(), finished.getString("videoPath"));
        JSONArray done = list(true);
        assertEquals(2, done.size());
        assertEquals("mp4", done.getJSONObject(0).getString("format"));
        // end holds each finished download's size, so the two entries add up to 5000 + 3000 bytes.
        assertEquals(first.length + second.length,
                done.getJSONObject(0).getLongValue("end") + done.getJSONObject(1).getLongValue("end"));
        assertTrue(list(false).isEmpty());
        updates.clear();
        module.update();
        // With both downloads finished, onUpdate's data lists nothing.
        assertTrue(((JSONArray) updates.poll(10, TimeUnit.SECONDS).get("data")).isEmpty());
        // the same video and definition again is refused
        start("[{videoId:'v1',downloadTitle:'A'}]");
        // Index 2, after the two answers of the first start: the same video and definition again
        // is answered false.
        assertEquals(false, ((Map<?, ?>) results.get(2)).get("result"));
    }

    @Test
    public void sidModeVerifiesWithTheKeySetForTheUser() throws Exception {
        byte[] bytes = video("v1-10.mp4", 1000);
        // Initialised with only a userId, and with no sid yet set for u, the download must end in
        // ERROR without creating the file.
        module.init(Map.of("userId", "u"));
        start("[{videoId:'v1',downloadTitle:'A',userId:'u'}]");
        awaitUpdate("v1", json -> json.getIntValue("status") == DownloadOperator.ERROR);
        assertFalse(file("A-10").exists());

        // another page's module instance sets the sid after the engine was started
        CCDownload other = new CCDownload();
        other.mUniSDKInstance = module.mUniSDKInstance;
        other.init(Map.of("userId", "u"));
        // The sid is set through the second instance only, yet the resume below on the first
        // module must pick it up.
        other.setSdkSid("u", "sid");
        // Resume restarts the failed download, which now has a key and fetches the whole file.
        module.setDownloadResume(JSON.parseArray("[{videoId:'v1'}]"));
        assertEquals("v1", awaitFinish().getString("videoId"));
        assertArrayEquals(bytes, Files.readAllBytes(file("A-10").toPath()));
    }

    @Test
    public void pausedDownloadKeepsItsBytesAndResumesWhereItStopped() throws Exception {
        serveHeld();
        byte[] bytes = video("v1-10.mp4", 5000);
        video("v2-10.mp4", 3000);
        module.init(Map.of("userId", "u", "apiKey", "key"));
        start("[{videoId:'v1',downloadTitle:'A'},{videoId:'v2',downloadTitle:'B'}]");
        // At 50 percent the server holds the rest: 2500 of 5000 bytes, which progressText shows as
        // 2KB/5KB.
        JSONObject progress = awaitUpdate("v1", json -> json.getIntValue("downloadProgressBarValue") == 50);
        assertEquals("2KB/5KB", progress.getString("progressText"));
        // speed is digits followed by B/s or KB/s.
        assertTrue(progress.getString("speed").matches("\\d+K?B/s"));

        // The pause comes while v1's fetch is held. Once the gate opens, v2 finishes, but v1's
        // stopped fetch must write nothing more, so its file stays at exactly 2500 bytes.
        module.setDownloadPause(JSON.parseArray("[{videoId:'v1'}]"));
        gate.countDown();
        assertEquals("v2", awaitFinish().getString("videoId"));
        // Only v1 is unfinished now, so it is the list's first entry.
        assertEquals(DownloadOperator.PAUSE, list(false).getJSONObject(0).getIntValue("status"));
        assertEquals(2500, file("A-10").length());

        // The resumed fetch asks for bytes=2500-, gets 206 with the second half, and appends it to
        // rebuild the full 5000 bytes.
        module.setDownloadResume(JSON.parseArray("[{videoId:'v1'}]"));
        assertEquals("v1", awaitFinish().getString("videoId"));
        assertArrayEquals(bytes, Files.readAllBytes(file("A-10").toPath()));
    }

    @Test
    public void allFormsPauseAndResumeEveryUnfinishedDownload() throws Exception {
        serveHeld();
        video("v1-10.mp4", 4000);
        video("v2-10.mp4", 4000);
        module.init(Map.of("userId", "u", "apiKey", "key"));
        start("[{videoId:'v1',downloadTitle:'A'},{videoId:'v2',downloadTitle:'B'}]");
        awaitUpdate("v2", json -> json.getIntValue("downloadProgressBarValue") == 50);

        // The pause comes while both fetches are held at most halfway, and the gate opens only
        // afterwards, so neither can finish first.
        module.suspendAllDownloadModel();
        gate.countDown();
        for (Object item : list(false)) {
            assertEquals(DownloadOperator.PAUSE, ((JSONObject) item).getIntValue("status"));
        }

        // Each resumed fetch continues from the bytes it holds, so the two files must add up to
        // 4000 + 4000.
        module.resumeAllDownloadModel();
        awaitFinish();
        awaitFinish();
        assertEquals(8000, file("A-10").length() + file("B-10").length());
    }

    @Test
    public void deleteAnswersWhetherItMatchedAndRemovesTheFile() throws Exception {
        video("v1-10.mp4", 1000);
        video("v2-10.mp4", 1000);
        module.init(Map.of("userId", "u", "apiKey", "key"));
        start("[{videoId:'v1',downloadTitle:'A'},{videoId:'v2',downloadTitle:'B'}]");
        awaitFinish();
        awaitFinish();
        // A request without videoId matches nothing and is answered false.
        assertFalse(delete("{definition:10}", true));
        // Definition 20 differs from v1's 10, so nothing matches.
        assertFalse(delete("{videoId:'v1',definition:20}", true));
        // v1 has finished, so a delete aimed at unfinished downloads misses it.
        assertFalse(delete("{videoId:'v1'}", false));
        // With no definition given, videoId alone matches v1, and its file goes too.
        assertTrue(delete("{videoId:'v1'}", true));
        assertFalse(file("A-10").exists());
        assertEquals(1, list(true).size());
        // Deleting all finished downloads also removes B's file.
        module.deleteAllDownloadModel();
        assertFalse(file("B-10").exists());
        assertTrue(list(true).isEmpty());

        // The second part runs over the held server, so v1 can be deleted while it is still
        // downloading.
        serveHeld();
        start("[{videoId:'v1',downloadTitle:'A'},{videoId:'v2',downloadTitle:'B'}]");
        awaitUpdate("v1", json -> json.getIntValue("downloadProgressBarValue") == 50);
        // Deleting an unfinished download removes its partial file.
        assertTrue(delete("{videoId:'v1',definition:10}", false));
        assertFalse(file("A-10").exists());
        // Everything unfinished is deleted before the gate opens, so B's released fetch must
        // neither write its file again nor show up as finished.
        module.deleteAllDownloadingModel();
        gate.countDown();
        assertTrue(list(false).isEmpty());
        assertFalse(file("B-10").exists());
        assertTrue(list(true).isEmpty());
    }
}
