/*
 * Checks the feedback bridge from both ends. The page served for PAGE must contain the call into
 * ttouch.addSuggest. A call on the object the activity registered under that name must then become
 * a kept suggestion for a logged-in user, and must give a 请先登录 toast otherwise. addSuggest plays
 * the page's script by taking that object from the Robolectric WebView shadow, without running any
 * JavaScript.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.example.ttouch.pumi.ui.SuggestionActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Job 15: the feedback page calls ttouch.addSuggest(json), which posts UserSuggestion. */
public class SuggestionTest extends AppCase {
    static final String PAGE = "https://www.feedback-site.example/suggestion/";

    /** Calls addSuggest as the page's script does, off the main thread (WebView's bridge thread). */
    static void addSuggest(SuggestionActivity activity, final String json) throws Exception {
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        final SuggestionActivity.WebAppInterface ttouch =
                (SuggestionActivity.WebAppInterface) shadowOf(webview).getJavascriptInterface("ttouch");
        // join() means the call has returned before the test goes on to wait for its toast.
        Thread bridge = new Thread() {
            public void run() {
                ttouch.addSuggest(json);
            }
        };
        bridge.start();
        bridge.join();
    }

    @Test
    public void suggest() throws Exception {
        // the stand-in serves the page over plain http
        InputStream in = new URL(PAGE.replace("https:", "http:")).openConnection().getInputStream();
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Ties the test to the real page: if the script stopped passing a JSON string to
        // addSuggest, the bridge calls below would no longer match what users send.
        assertTrue(page.contains("ttouch.addSuggest(JSON.stringify({"));

        login("13800000004");
        SuggestionActivity activity = start(SuggestionActivity.class, new Intent());
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(webview).getLastLoadedUrl());
        // a plain http link, even to the feedback site, opens outside the page that holds ttouch
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://www.feedback-site.example/x"));
        assertEquals(PAGE, shadowOf(webview).getLastLoadedUrl());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        addSuggest(activity, "{\"content\":\"洗得很干净\",\"contact\":\"13800000004\"}");
        awaitToast("提交成功");
        assertTrue(activity.isFinishing());
        List<Map<String, String>> kept = server.suggestions();
        assertEquals(1, kept.size());
        assertEquals("洗得很干净", kept.get(0).get("content"));
        assertEquals("13800000004", kept.get(0).get("contact"));
    }

    @Test
    public void refusedWhenLoggedOut() throws Exception {
        // Without login() the request has no known authToken, so the server's login check refuses
        // UserSuggestion before anything is stored.
        SuggestionActivity activity = start(SuggestionActivity.class, new Intent());
        addSuggest(activity, "{\"content\":\"好\",\"contact\":\"\"}");
        awaitToast("请先登录");
        assertFalse(activity.isFinishing());
        assertTrue(server.suggestions().isEmpty());
    }
}
