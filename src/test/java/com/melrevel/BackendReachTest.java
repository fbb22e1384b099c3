/*
 * Checks that two backend host names answer HTTPS GET requests from inside a Robolectric-run test,
 * with status 200 and bodies that begin with the expected JSON. The class rule starts the backend
 * before the test and stops it after. The get helper opens a connection, asserts the status and
 * reads the whole body as UTF-8.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's backend hosts reach the backend stand-in over HTTPS from inside Robolectric, as the app's clients do. */
@RunWith(RobolectricTestRunner.class)
public class BackendReachTest {

    @ClassRule public static BackendRule backend = new BackendRule();

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the host that did not answer 200.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void twoHostsAnswerOverHttps() throws Exception {
        assertTrue(get("https://api.example/api.php?cat_list").startsWith("{\"EBOOK_APP\":[{\"cid\""));
        assertTrue(get("https://backend2.feedhost.example/social/?fetchall").startsWith("["));
    }
}
