/*
 * Runs real lookups and prints each result instead of asserting anything. For each key it starts
 * findUrlFromDns, drives the Robolectric main looper until one of the callbacks has filled the
 * line, then prints it, so keys are looked up one after another.
 */
package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example: prints the URL, or the error, of each key in -Dkeys=a,b,c. */
@RunWith(RobolectricTestRunner.class)
public class DnsExample {

    @Test
    public void printUrls() throws InterruptedException {
        // Without -Dkeys only SERVER_URL is looked up; "a,b" gives two lookups, a then b.
        for (final String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            final StringBuilder line = new StringBuilder();
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    line.append(url);
                }

                @Override
                public void onError(String message, int code) {
                    line.append("error ").append(code).append(": ").append(message);
                }
            });
            // Idling the paused main looper runs whatever the lookup posted there; the sleep gives
            // other threads time to deliver.
            while (line.length() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(key + " -> " + line);
        }
    }
}
