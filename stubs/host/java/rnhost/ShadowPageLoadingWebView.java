// Host stand-in (test class path): the device's web engine. Under Robolectric a WebView loads nothing and, by
// default, never tells its WebViewClient that a page finished. This shadow makes every load a successful one (the
// client gets onPageStarted and onPageFinished for the URL), as a WebView that reached the page would. It is
// installed for the tests and the example host in src/test/resources/robolectric.properties.
package rnhost;

import android.webkit.WebView;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageLoadingWebView extends ShadowWebView {

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    performSuccessfulPageLoadClientCallbacks();
    super.loadUrl(url, additionalHttpHeaders);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(
      String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    performSuccessfulPageLoadClientCallbacks();
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }
}
