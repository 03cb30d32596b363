/*
 * Manual Robolectric run that drives HttpRequest against a live URL given as a system property. It
 * first makes a network request that also fills the cache, then reads the same URL back from the
 * cache only. Each fetch blocks on a latch until one callback fires, and prints the result or the
 * error under its label.
 */
package hf.lib;

import android.content.Context;

import hf.lib.http.HttpRequest;
import hf.lib.http.data.ReqMode;
import hf.lib.http.ifs.IReqAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app calls it: fetches -Durl=... as text, then reads the same URL back from the
 * encrypted cache. Run with: mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/hello.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HttpRequest http = new HttpRequest(ctx);
        // Without the url property the URL is empty. The network fetch then reports error -1, as
        // errorCodes in HttpRequestTest expects.
        String url = System.getProperty("url", "");
        fetch(http, url, ReqMode.REQUEST_NETWORK_BY_CACHE, "network");
        // This fetch must run second: the cache-only read finds data only if the fetch before it
        // succeeded and stored the body.
        fetch(http, url, ReqMode.ONLY_READ_CACHE, "cache");
    }

    private void fetch(HttpRequest http, String url, ReqMode mode, final String label) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        http.reqString(url, new IReqAsync.OnReqStringListener() {
            @Override
            public void onStart(Object tag) {
            }

            @Override
            public void onFailure(int iErrCode, String sMsg, Object tag) {
                System.out.println(label + " error " + iErrCode + ": " + sMsg);
                done.countDown();
            }

            @Override
            public void onResponse(String result, boolean isCacheData, Object tag) {
                System.out.println(label + (isCacheData ? " (cached copy): " : ": ") + result);
                done.countDown();
            }
        }, mode, null);
        // The await result is ignored, so a request slower than 30 seconds moves on silently
        // instead of failing the run.
        done.await(30, TimeUnit.SECONDS);
    }
}
