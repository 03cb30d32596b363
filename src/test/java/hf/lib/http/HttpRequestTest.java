/*
 * Exercises HttpRequest end to end against a MockWebServer under Robolectric. It covers encrypted
 * per-URL cache files, the ReqMode rules for choosing between network and cache, error codes,
 * sharing of concurrent requests, POST bodies, and image and file downloads. Callbacks arrive
 * asynchronously, so every test blocks on Listener's latch. seed fills the cache with one network
 * round trip, and offline removes the active network so later requests fail without reaching the
 * server.
 */
package hf.lib.http;

import android.app.Application;
import android.net.ConnectivityManager;

import hf.lib.data.StrUtil;
import hf.lib.http.data.ReqMode;
import hf.lib.http.ifs.IReqAsync;
import hf.lib.http.util.IO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Sent as Last-Modified when seeding, so the not-modified test can check it comes back as
     * If-Modified-Since.
     */
    private static final String LAST_MODIFIED = "Wed, 21 Oct 2015 07:28:00 GMT";

    /**
     * The rule starts a fresh server for each test and shuts it down afterwards, so queued replies
     * and request counts never carry over.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private Application app;
    private HttpRequest http;

    /** Records every callback; done counts down on each onResponse or onFailure. */
    static class Listener implements IReqAsync.OnReqStringListener, IReqAsync.OnReqImgListener, IReqAsync.OnReqIOListener {
        final CountDownLatch done;
        /**
         * Tag from onStart; tests compare it with the final callback's tag to tie both to the same
         * call.
         */
        Object startTag;
        final List<String> results = new ArrayList<>();
        final List<Boolean> cached = new ArrayList<>();
        final List<Object> tags = new ArrayList<>();
        /**
         * Only the most recent failure code is kept.
         */
        int errCode;

        /**
         * calls is the number of final callbacks expected, for example 2 for
         * CACHE_THEN_REQUEST_NETWORK, which answers from cache and then from the network.
         */
        Listener(int calls) {
            done = new CountDownLatch(calls);
        }

        Listener() {
            this(1);
        }

        @Override
        public void onStart(Object tag) {
            startTag = tag;
        }

        @Override
        public void onFailure(int iErrCode, String sMsg, Object tag) {
            errCode = iErrCode;
            tags.add(tag);
            done.countDown();
        }

        @Override
        public void onResponse(String result, boolean isCacheData, Object tag) {
            results.add(result);
            cached.add(isCacheData);
            tags.add(tag);
            done.countDown();
        }

        Listener await() throws InterruptedException {
            // The 10 second bound turns a lost callback into a failure instead of a hang.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        http = new HttpRequest(app);
    }

    private Listener reqString(String url, ReqMode mode) throws InterruptedException {
        Listener l = new Listener();
        http.reqString(url, l, mode, null);
        return l.await();
    }

    /** Fills the cache for url with body through one default request. */
    private void seed(String url, String body) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(body).setHeader("Last-Modified", LAST_MODIFIED));
        // Asserting the body here lets later steps rely on the cache holding it.
        assertEquals(body, reqString(url, ReqMode.REQUEST_NETWORK_BY_CACHE).results.get(0));
    }

    private void offline() {
        // Robolectric then reports no active network. The tests below see this as error -4, or as
        // a fallback to the cache.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void reqStringCachesEncryptedAndReadsBack() throws Exception {
        String url = server.url("/text").toString();
        server.enqueue(new MockResponse().setBody("你好 hello"));
        Listener l = new Listener();
        http.reqString(url, l);
        l.await();
        assertEquals("你好 hello", l.results.get(0));
        // The first answer comes from the network, so it is not flagged as cache data.
        assertFalse(l.cached.get(0));
        assertEquals(l.startTag, l.tags.get(0));

        // The cache file name is the lowercase MD5 hex of the full URL, under cacheDir/value.
        File cache = new File(app.getCacheDir(), "value/" + StrUtil.getMD5Lower(url));
        String stored = IO.read(cache.getPath());
        assertNotNull(stored);
        // Read without a key, the stored text lacks the body, which shows it was written
        // encrypted.
        assertFalse(stored.contains("hello"));
        // A sibling file with a ".0" suffix is also written next to the cached body.
        assertTrue(new File(cache.getPath() + ".0").exists());

        Listener fromCache = reqString(url, ReqMode.ONLY_READ_CACHE);
        assertEquals("你好 hello", fromCache.results.get(0));
        assertTrue(fromCache.cached.get(0));
        // Still one server request, so the cache-only read never went to the network.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void notModifiedSendsRecordedDateAndReadsCache() throws Exception {
        String url = server.url("/modified").toString();
        seed(url, "v1");
        // Drains the seeding request, so the next takeRequest returns the conditional one.
        server.takeRequest();
        server.enqueue(new MockResponse().setResponseCode(304));
        Listener l = reqString(url, ReqMode.REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE);
        // The recorded Last-Modified is replayed. The 304 reply then yields the cached body,
        // flagged as cache data.
        assertEquals(LAST_MODIFIED, server.takeRequest().getHeader("If-Modified-Since"));
        assertEquals("v1", l.results.get(0));
        assertTrue(l.cached.get(0));
    }

    @Test
    public void failedReadCacheOnServerErrorAndOffline() throws Exception {
        String url = server.url("/fallback").toString();
        seed(url, "kept");
        server.enqueue(new MockResponse().setResponseCode(500));
        // A 500 reply falls back to the seeded body.
        Listener l = reqString(url, ReqMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        assertEquals("kept", l.results.get(0));
        assertTrue(l.cached.get(0));

        offline();
        // Offline, the same mode also falls back to the cache instead of failing.
        l = reqString(url, ReqMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        assertEquals("kept", l.results.get(0));
        assertTrue(l.cached.get(0));
    }

    @Test
    public void cacheThenNetworkAndNoneCache() throws Exception {
        String url = server.url("/then").toString();
        seed(url, "old");
        server.enqueue(new MockResponse().setBody("new"));
        Listener l = new Listener(2);
        // Two onResponse calls arrive: the cached "old" first, then the fresh "new".
        http.reqString(url, l, ReqMode.CACHE_THEN_REQUEST_NETWORK, null);
        l.await();
        assertEquals("old", l.results.get(0));
        assertTrue(l.cached.get(0));
        assertEquals("new", l.results.get(1));
        assertFalse(l.cached.get(1));

        // The server count stays at 2 (seed plus refresh), so this mode answered from the cache
        // refreshed just before, and flagged the result as cached.
        l = reqString(url, ReqMode.NONE_CACHE_REQUEST_NETWORK);
        assertEquals("new", l.results.get(0));
        assertTrue(l.cached.get(0));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void errorCodes() throws Exception {
        String url = server.url("/err").toString();
        // -3 means a cache-only read found nothing stored.
        assertEquals(-3, reqString(url, ReqMode.ONLY_READ_CACHE).errCode);
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // -2 covers both 4xx and 5xx replies.
        assertEquals(-2, reqString(url, ReqMode.REQUEST_NETWORK_BY_CACHE).errCode);
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(-2, reqString(url, ReqMode.REQUEST_NETWORK_BY_CACHE).errCode);
        // the error reply was closed, so its connection carries the next request
        int after404 = server.takeRequest().getSequenceNumber() + 1;
        assertEquals(after404, server.takeRequest().getSequenceNumber());
        // -1 for an empty URL, which is rejected before any request is sent.
        assertEquals(-1, reqString("", ReqMode.REQUEST_NETWORK_BY_CACHE).errCode);
        offline();
        // -4 when offline. The final count of 2 shows that only the 404 and the 500 reached the
        // server.
        assertEquals(-4, reqString(url, ReqMode.REQUEST_NETWORK_BY_CACHE).errCode);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void pendingCallsShareOneRequest() throws Exception {
        String url = server.url("/shared").toString();
        // The 300 ms body delay keeps the first call in flight while the second is issued, so the
        // second joins it.
        server.enqueue(new MockResponse().setBody("once").setBodyDelay(300, TimeUnit.MILLISECONDS));
        Listener first = new Listener();
        Listener second = new Listener();
        http.reqString(url, first);
        http.reqString(url, second);
        first.await();
        second.await();
        assertEquals("once", first.results.get(0));
        assertEquals("once", second.results.get(0));
        assertEquals(first.startTag, first.tags.get(0));
        assertEquals(second.startTag, second.tags.get(0));
        // Each caller gets its own tag even though one request serves both.
        assertNotEquals(first.startTag, second.startTag);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void postObjectSendsMultipart() throws Exception {
        File file = new File(app.getFilesDir(), "up.txt");
        IO.write(file.getPath(), "file body");
        Map<String, Object> params = new HashMap<>();
        params.put("name", "value");
        // A File value becomes a file part carrying its name; a String value becomes a plain form
        // field.
        params.put("upload", file);
        server.enqueue(new MockResponse().setBody("posted"));
        Listener l = new Listener();
        // The query string stays on the URL alongside the multipart body.
        http.postObject(server.url("/post?k=v").toString(), params, l);
        assertEquals("posted", l.await().results.get(0));

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("v", req.getRequestUrl().queryParameter("k"));
        assertTrue(req.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = req.getBody().readUtf8();
        assertTrue(body.contains("name=\"name\""));
        assertTrue(body.contains("value"));
        assertTrue(body.contains("name=\"upload\"; filename=\"up.txt\""));
        assertTrue(body.contains("file body"));
    }

    @Test
    public void postObjectFormSendsPairsAndHeader() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");
        // An empty value is left out, so the body holds only a=1.
        params.put("empty", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        server.enqueue(new MockResponse().setBody("ok"));
        Listener l = new Listener();
        // Entries in the headers map are sent as request headers.
        http.postObjectForm(server.url("/form?k=v").toString(), params, l, headers);
        assertEquals("ok", l.await().results.get(0));

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("v", req.getRequestUrl().queryParameter("k"));
        assertEquals("a=1", req.getBody().readUtf8());
        assertEquals("abc", req.getHeader("X-Token"));
    }

    @Test
    public void reqImgSavesAndReusesCache() throws Exception {
        String url = server.url("/img.png").toString();
        // Arbitrary bytes, checked to be saved byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(png)));
        // Images are cached under cacheDir/img with the same MD5 naming. The result string is that
        // file path, not the data.
        String path = new File(app.getCacheDir(), "img/" + StrUtil.getMD5Lower(url)).getPath();
        Listener l = new Listener();
        http.reqImg(url, l);
        assertEquals(path, l.await().results.get(0));
        assertArrayEquals(png, IO.readToBytes(path));

        l = new Listener();
        // The second call is served from the saved file, is flagged as cached, and makes no new
        // request.
        http.reqImg(url, l);
        assertEquals(path, l.await().results.get(0));
        assertTrue(l.cached.get(0));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void reqIODownloadsToPath() throws Exception {
        String path = new File(app.getFilesDir(), "dl/file.bin").getPath();
        server.enqueue(new MockResponse().setBody("downloaded"));
        Listener l = new Listener();
        // For reqIO the result is the caller's destination path, with the body written there.
        http.reqIO(server.url("/file").toString(), l, ReqMode.REQUEST_NETWORK_BY_CACHE, path);
        assertEquals(path, l.await().results.get(0));
        assertEquals("downloaded", IO.read(path));
    }
}
