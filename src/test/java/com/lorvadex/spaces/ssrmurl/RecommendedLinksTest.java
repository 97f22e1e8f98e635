package com.lorvadex.spaces.ssrmurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.ssrm.server.SsrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Collections;

/** The main screen schedules the fetch of the store's recommended links; the device runs it. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecommendedLinksTest extends AppTest {
    private SsrmServer store;

    @Before
    public void installDevice() {
        StandInDevice.install();
        store = StandInDevice.installStore();
        // Of the three anchors, only the two on vendor.example are expected back, in page order,
        // with &amp; decoded to &. The other.example link is left out.
        store.setPage("featured", "<a href=\"https://vendor.example/generateSpace?server=a&amp;token=1\">A</a>"
                + "<a href=\"https://other.example/news\">news</a>"
                + "<a href=\"https://vendor.example/registerSpace?server=b\">B</a>");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    /** Starts the app, runs its scheduled jobs and waits for the links. */
    private SsrmUrlSource fetch() throws InterruptedException {
        SsrmUrlSource links = Start.fetchLinks(Start.launch());
        assertTrue("no links within 10 s", links.isLoaded());
        return links;
    }

    @Test
    public void theVendorLinksOfTheFeaturedPageAreFetched() throws InterruptedException {
        SsrmUrlSource links = fetch();
        assertEquals(Arrays.asList("https://vendor.example/generateSpace?server=a&token=1",
                "https://vendor.example/registerSpace?server=b"), links.getUrls());
        String request = store.requests().get(0);
        // Only the first request the store received is checked, and only its prefix. The device
        // value that follows is not compared.
        assertTrue(request, request.startsWith(SsrmServer.RECOMMENDED
                + "?layout=grid&cols=4&rows=2&view=featured&device="));
    }

    /** Each run's request queue stops its dispatcher threads once the page is in. */
    @Test
    public void aFetchLeavesNoRequestThreadsRunning() throws InterruptedException {
        long before = volleyThreads();
        fetch();
        // Polls up to 100 times, 10 ms apart (about 1 s), because dispatcher threads can still be
        // ending after the links are loaded.
        for (int i = 0; i < 100 && volleyThreads() > before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before, volleyThreads());
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void anUnreachableStoreGivesNoLinks() throws InterruptedException {
        // fetch() still asserts isLoaded here, so a request that fails must end with an empty list
        // rather than leave the source unloaded.
        store.stop();
        assertEquals(Collections.emptyList(), fetch().getUrls());
    }
}
