/*
 * Checks DnsManager lookups under Robolectric: URLs found only in DNS, cached answers, kept
 * defaults, error codes for missing keys and for no network, and which DNS servers are asked. Each
 * test starts from a fresh singleton and an empty cache and runs AsyncTask work inline. It then
 * idles the main looper so the posted answer reaches the callback. Answers concatenates every
 * callback it gets, so a test sees both the text and whether more than one answer came.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.ResolverConfig;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

    /** Records every answer of one findUrlFromDns call. */
    private static class Answers implements GetUrlCallback {
        /**
         * Starts empty, so no answer reads as "" and a second callback would append to the first.
         */
        String answers = "";

        @Override public void onUrlFound(String url) { answers += url; }

        @Override public void onError(String message, int code) { answers += code + " " + message; }
    }

    @Before
    public void freshDefaults() throws Exception {
        // The singleton and its static cache outlive each test, so both are reset. Otherwise an
        // earlier refresh would leave DNS data in the cache.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // AsyncTask background work runs on the calling thread, so only what it posts to the main
        // looper waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Answers find(String key) {
        Answers answers = new Answers();
        DnsManager.getInstance().findUrlFromDns(context, key, answers);
        return answers;
    }

    private String refreshed(Answers answers) {
        // Runs what the lookup posted to the main looper, then returns every answer so far,
        // including any given at once by find.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.answers;
    }

    @Test
    public void findsUrlThatOnlyDnsHolds() {
        assertEquals("http://app-server.example/home.php", refreshed(find("homeUrl")));
    }

    @Test
    public void cachedKeyAnswersAtOnceThenCacheHoldsWhatDnsGaveAndKeepsOtherDefaults() {
        // A preset key answers synchronously from the cache, before the looper runs.
        Answers cached = find(DnsManager.SERVER_API_URL);
        assertEquals("http://app-server.example/gestion/api/v1", cached.answers);
        // Unchanged after the refresh, so no second callback came.
        assertEquals("http://app-server.example/gestion/api/v1", refreshed(cached));
        // A new find answers at once with v2 from DNS, so the refresh overwrote the cached
        // default.
        assertEquals("http://app-server.example/gestion/api/v2", find(DnsManager.SERVER_API_URL).answers);
        // MY_ACCOUNT_URL still gives its default, so the refresh kept entries that DNS did not
        // replace.
        assertEquals("http://app-server.example/page.php?id=-200", refreshed(find(DnsManager.MY_ACCOUNT_URL)));
    }

    @Test
    public void missingOrEmptyKeyGivesMissingUrlError() {
        // An absent key and a key with an empty record both give code -2.
        assertEquals("-2 The URL nothing is missing from the DNS records of dns-config.example.", refreshed(find("nothing")));
        assertEquals("-2 The URL emptyUrl is missing from the DNS records of dns-config.example.", refreshed(find("emptyUrl")));
    }

    @Test
    public void offlineGivesNoInternetError() {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-1 No internet connection.", refreshed(find("nothing")));
    }

    @Test
    public void lookupAsksDnsServersOfActiveNetwork() throws Exception {
        String server = System.getProperty("dns.server");
        System.setProperty("dns.server", "127.0.0.2");
        ResolverConfig.refresh();
        try {
            LinkProperties link = new LinkProperties();
            link.addDnsServer(InetAddress.getByName("127.0.0.1"));
            shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
            assertEquals("http://app-server.example/home.php", refreshed(find("homeUrl")));
        } finally {
            // Restores the earlier resolver setting for later tests.
            System.setProperty("dns.server", server);
            ResolverConfig.refresh();
        }
    }
}
