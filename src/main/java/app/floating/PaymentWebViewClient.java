package app.floating;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmerex.softstarsdk.softstarPayment;

/**
 * WebView client for the payment page; the game store argument is not kept.
 */
public class PaymentWebViewClient extends WebViewClient {

    public PaymentWebViewClient(softstarPayment gameStore) {
    }

    @Override
    public void onPageFinished(WebView view, String str) {
        super.onPageFinished(view, str);
    }
}
