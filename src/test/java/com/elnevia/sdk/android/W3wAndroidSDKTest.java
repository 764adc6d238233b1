/*
 * Robolectric tests for the Android SDK factory and SDK. They cover background loading, both
 * conversion directions, suggestions read from raw resources, and log submission over HTTP. Each
 * test builds a factory, calls init, and polls with await until the listener has stored the SDK in
 * loaded. HTTP calls go through the RecordingHttpClient shadow, which keeps every request in a
 * static list and answers with a status the test sets.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.location.Location;
import android.os.Looper;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.dym.IDYMSuggestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.List;

import galdeto.asign.client.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// One sandbox for the class: the app's native library loads into one class loader per JVM.
@Config(instrumentedPackages = "org.apache.http", shadows = W3wAndroidSDKTest.RecordingHttpClient.class)
public class W3wAndroidSDKTest {
    /**
     * Resource ids answered by the Resources override in suggestsFromRawResources, which maps each
     * one to a test file; any other id goes to the real resources.
     */
    static final int ENDING = 0x7f7f0001, KDTREE = 0x7f7f0002, COUNTRIES = 0x7f7f0003, CITIES = 0x7f7f0004;

    /**
     * Set by the listener once the factory has finished loading.
     */
    private W3wAndroidSDK loaded;

    /**
     * The listener raises an AssertionError on a load failure.
     */
    private W3wAndroidSDKFactory factory(Context context) {
        return new W3wAndroidSDKFactory(context, R.raw.w3w_master, R.raw.w3w_ybuckets, R.raw.w3w_en_words, new W3wLoadedListener() {
            @Override
            public void loaded(W3wAndroidSDK sdk) {
                loaded = sdk;
            }

            @Override
            public void fail(IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 s in all, idling the main looper each time
     * so anything queued there runs in between; it then asserts that the SDK arrived.
     */
    private W3wAndroidSDK await() throws InterruptedException {
        for (int i = 0; i < 600 && loaded == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(loaded);
        return loaded;
    }

    @Test
    public void loadsInTheBackgroundAndConvertsBothWays() throws Exception {
        W3wAndroidSDKFactory factory = factory(RuntimeEnvironment.getApplication()).addEnglish().enableLogging(false);
        factory.init();
        // Adding a language after init must throw W3wAlreadyInitedException.
        try {
            factory.addEnglish();
            fail();
        } catch (W3wAlreadyInitedException expected) {
        }
        W3wAndroidSDK sdk = await();
        Location here = new Location("test");
        here.setLatitude(59.9133);
        here.setLongitude(10.7389);
        assertEquals("index.home.raft", sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, here).getW3W());
        W3wPosition back = sdk.convertW3WToPosition(new String[]{"index", "home", "raft"});
        assertEquals(59.9133, back.getLat(), 0.0001);
        // far from Oslo: Sydney has land words, Paris sea words
        for (double[] far : new double[][]{{-33.8568, 151.2153, 0}, {48.8584, 2.2945, 1}}) {
            here.setLatitude(far[0]);
            here.setLongitude(far[1]);
            W3wPosition there = sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, here);
            assertEquals(far[2] == 1, there.isSea());
            W3wPosition square = sdk.convertW3WToPosition(there.getW3W().split("[.]"));
            assertEquals(far[0], square.getLat(), 0.0001);
            assertEquals(far[1], square.getLng(), 0.0001);
        }
        // Without addSuggestions, the SDK returns null for suggestions.
        assertNull(sdk.getSuggestionsFor(new String[]{"index", "home", "raft"}, 59.9133, 10.7389));
    }

    @Test
    public void suggestsFromRawResources() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // Built on the app's own assets, display metrics and configuration, so only
        // openRawResource behaves differently.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                try {
                    switch (id) {
                        case ENDING: return getClass().getResourceAsStream("/ending_map_nos.en.txt");
                        case KDTREE: return new FileInputStream("desktop/kdtree.data");
                        case COUNTRIES: return getClass().getResourceAsStream("/countries10000.txt");
                        case CITIES: return getClass().getResourceAsStream("/cities10000.en.txt");
                        default: return base.openRawResource(id);
                    }
                } catch (FileNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // The wrapper hands the factory these resources, while everything else comes from the
        // application.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // English suggestions need the four resource ids defined at the top of the class.
        factory(context).addEnglish().enableLogging(false)
                .addSuggestions(W3wLanguageEnum.ENGLISH, ENDING, KDTREE, COUNTRIES, CITIES).init();
        List<? extends IDYMSuggestion> s = await().getSuggestionsFor(new String[]{"idnex", "home", "raft"}, 59.9133, 10.7389);
        assertEquals("index.home.raft", String.join(".", s.get(0).getWords()));
        assertEquals("Oslo", s.get(0).getNearestCity().briefName);
    }

    /** Records the requests that HttpClient would send; nothing goes out. */
    @Implements(CloseableHttpClient.class)
    public static class RecordingHttpClient {
        static final List<HttpUriRequest> sent = new java.util.ArrayList<>();
        /**
         * Static and shared by every test; a test that changes it sets it back to 200 in a finally
         * block so later submissions succeed.
         */
        static int status = 200;

        @Implementation
        protected CloseableHttpResponse execute(HttpUriRequest request) {
            sent.add(request);
            final HttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
            // The proxy forwards every call except close to the BasicHttpResponse, which has no
            // close method, and makes close do nothing.
            return (CloseableHttpResponse) Proxy.newProxyInstance(CloseableHttpResponse.class.getClassLoader(),
                    new Class<?>[]{CloseableHttpResponse.class},
                    (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(answer, args));
        }
    }

    /**
     * Waits up to 20 s for the callback from the submitting thread. The latch is released on both
     * success and failure, and the array carries the outcome out of the anonymous class.
     */
    private static boolean submit(W3wAndroidSDK sdk) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final boolean[] success = new boolean[1];
        sdk.submitLogsInThread(new W3wAndroidSDK.LogsCallback() {
            @Override
            public void success() {
                success[0] = true;
                done.countDown();
            }

            @Override
            public void fail() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        return success[0];
    }

    @Test
    public void logsRejectedByTheEndpointAreKeptForTheNextSubmission() throws Exception {
        factory(RuntimeEnvironment.getApplication()).addEnglish().init();
        W3wAndroidSDK sdk = await();
        // A conversion gives the SDK a query to log.
        sdk.convertW3WToPosition(new String[]{"index", "home", "raft"});
        RecordingHttpClient.status = 500;
        try {
            assertFalse(submit(sdk));
        } finally {
            RecordingHttpClient.status = 200;
        }
        // After the 500 answer failed the first submission, a 200 must succeed with a body that
        // still holds the earlier query.
        assertTrue(submit(sdk));
        // The last recorded request is the one this test has just sent.
        HttpEntityEnclosingRequest post = (HttpEntityEnclosingRequest) RecordingHttpClient.sent.get(RecordingHttpClient.sent.size() - 1);
        String body = EntityUtils.toString(post.getEntity());
        assertTrue(body, body.contains("index.home.raft"));
    }

    @Test
    public void submittedLogsArePostedWithTheirFields() throws Exception {
        factory(RuntimeEnvironment.getApplication()).addEnglish().init();
        W3wAndroidSDK sdk = await();
        sdk.convertW3WToPosition(new String[]{"index", "home", "raft"});
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        sdk.submitLogsInThread(new W3wAndroidSDK.LogsCallback() {
            @Override
            public void success() {
                done.countDown();
            }

            // A failure never releases the latch, so the test then fails on the 20 s wait.
            @Override
            public void fail() {
            }
        });
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        HttpEntityEnclosingRequest post = (HttpEntityEnclosingRequest) RecordingHttpClient.sent.get(RecordingHttpClient.sent.size() - 1);
        String body = EntityUtils.toString(post.getEntity());
        assertTrue(body, body.contains("key=YOUR_API_KEY"));
        // Locations and queries go out encrypted.
        assertEquals("https", ((HttpUriRequest) post).getURI().getScheme());
        assertTrue(body, body.contains("index.home.raft"));
    }
}
