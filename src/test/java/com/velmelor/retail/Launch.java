/*
 * Builds MainActivity once and prints the loaded URL, the user agent, and the MIME type and body
 * that the activity's WebViewClient serves for that URL, reusing MainActivityTest's helpers.
 */
package com.velmelor.retail;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the real MainActivity under Robolectric and prints the page it loads and serves. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    WebView web=MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
    String url=shadowOf(web).getLastLoadedUrl();
    // Marked as a main-frame request, the URL is answered with the page itself, whose bytes are
    // then decoded as UTF-8.
    WebResourceResponse r=shadowOf(web).getWebViewClient().shouldInterceptRequest(web,MainActivityTest.request(url,true));
    System.out.println("Loaded "+url+"\nUser agent: "+web.getSettings().getUserAgentString()+"\nServed "+r.getMimeType()+"\n"+new String(r.getData().readAllBytes(),"UTF-8"));
  }
}
