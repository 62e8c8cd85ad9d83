/*
 * Watches page loads in a web view and finishes the owning HamiWebview once the checkout result
 * page has loaded.
 */
package app.floating;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmerex.softstarsdk.HamiWebview;

// 設定子視窗,結帳頁結束後結束子Activicty
public class ResultPageClient extends WebViewClient {
    public final HamiWebview webview;
    public ResultPageClient(HamiWebview webview) {
        super();
        this.webview = webview;
    }
    @Override
    public void onPageFinished(WebView view, String url){
        // The match is exact, so a URL with a query string, a fragment or another scheme is not
        // recognised, and the activity stays open.
        if (url.equals("https://checkout.example/result.html")) {
            webview.finish();
        }
    }
}
