/*
 * Resolves named service URLs for the app from DNS TXT records and keeps them in a static map that
 * starts out holding built-in defaults. A caller gets the singleton, then asks for a key. A cached
 * value is delivered at once, and a background TXT lookup always runs afterwards. The lookup's
 * parsed key-value pairs are merged into the map on the main thread. The callback hears from the
 * lookup only when no cached value was delivered first.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public static final String SERVER_URL               = "serverUrl";
    public static final String SERVER_API_URL           = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL     = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL      = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL             = "meyclubUrl";
    public static final String MY_ACCOUNT_URL           = "myAccountUrl";

    private static DnsManager instance;

    /**
     * Number of extra attempts after the first, so a name that keeps returning nothing is queried
     * up to eleven times.
     */
    private static final int retryCount = 10;

    /**
     * Shared by all callers and never cleared; entries are only added or overwritten.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager(){}

    /**
     * Defaults are seeded only when the instance is first created, so the seven known keys have
     * values before any lookup finishes.
     */
    public static DnsManager getInstance() {
        if(instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }

        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean finalCompletionCalled = false;
        // A cached value is served immediately. The lookup below still runs to refresh the map,
        // but it then stays silent towards the caller.
        if(cache.get(urlKey) != null) { //Cache exists, call callback in case of error
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final local because the anonymous callback can only capture effectively
        // final variables.
        final Boolean localFinalCompletionCalled = finalCompletionCalled;

        RefreshDnsCallback dnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {
                // A key that is absent or maps to an empty string counts as not found, and the map
                // is left untouched in that case.
                if(!urls.containsKey(urlKey) || TextUtils.isEmpty(urls.get(urlKey))) {
                    if(!localFinalCompletionCalled) {
                        // Code -2 reports that a connection exists but the record lacks the key;
                        // -1 reports that the device is offline.
                        if(NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-config.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // Every pair from the lookup is merged, not only the requested key, so other
                    // keys are refreshed too.
                    updateCache(urls);
                    if(!localFinalCompletionCalled)
                        callback.onUrlFound(urls.get(urlKey));
                }
            }
        };

        DnsSpotifyAsyncTask dnsTask = new DnsSpotifyAsyncTask(dnsCallback);
        dnsTask.execute(new Pair<Context, String>(context, "dns-config.example"));
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // Only the first pair is read; its second element is the DNS name to query.
            String url = params[0].second;

            if(url == null) {
                return new HashMap<>();
            }

            List<String> urls = lookupForTXT(params[0].first, url, retryCount);

            // Null comes back only for names of three characters or fewer. Failed lookups give an
            // empty list and so an empty map.
            if(urls == null) {
                return new HashMap<>();
            }

            Map<String, String> result = new HashMap<>();

            for(String u: urls) {
                String[] splits = u.replace("\"", "").split("\\|");

                if(splits.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + u);
                } else if(splits.length < 2) {
                    result.put(splits[0], "");
                } else {
                    result.put(splits[0], splits[1]);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> urls) {
            super.onPostExecute(urls);

            // Runs on the main thread, so the callback and its cache update happen there.
            mRefreshDnsCallback.onRefreshFinished(urls);
        }


        private List<String> lookupForTXT(Context context, String url, int retry) {
            Log.i("DNS", "performLookup for " + url);

            if (url.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> foundUrls = new ArrayList<>();
            // A fresh DNS cache is used for each attempt and cleared afterwards, so a retry
            // queries the resolver instead of reusing an earlier attempt's answer.
            Cache cache = new Cache();

            try {
                //Do a lookup for TXT records
                Lookup lookup = new Lookup(url, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);
                //Run the lookup to get the records
                Record[] records = lookup.run();

                if(records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);

                    for(Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        foundUrls.add(record.rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                // Any failure is only logged and leaves the list empty, which triggers the retry
                // below.
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();

            // Recursion counts retry down to zero. With retryCount 10 that is at most eleven
            // queries, returning the first non-empty result or else an empty list.
            if(foundUrls.isEmpty() && retry > 0) {
                foundUrls = lookupForTXT(context, url, retry - 1);
            }

            return foundUrls;
        }
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> cachedUrls = new HashMap<>();
        cachedUrls.put(ACCOUNT_CREATION_URL, "http://app-server.example/login_site.php#creation?webViewMode=1");
        cachedUrls.put(SERVER_API_URL, "http://app-server.example/gestion/api/v1");
        cachedUrls.put(SERVER_URL, "http://app-server.example/");
        cachedUrls.put(SERVER_API_URL_ANONYMOUS, "http://app-server.example/gestion/api/v1.1");
        cachedUrls.put(FORGET_PASSWORD_URL, "http://app-server.example/oublie_login.php?webViewMode=1");
        cachedUrls.put(MEY_CLUB_URL, "http://app-server.example/meyclub_autoconnect.php");
        cachedUrls.put(MY_ACCOUNT_URL, "http://app-server.example/page.php?id=-200");

        // Applied through the same merge as lookup results, so later DNS values overwrite these
        // defaults.
        updateCache(cachedUrls);
    }

    private static void updateCache(Map<String, String> urls) {
        cache.putAll(urls);
    }
}
