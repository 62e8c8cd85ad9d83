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
        // The result of this check is thrown away, so every page finish behaves the same.
        str.contains("http://mpay.payment.example/pay/google/askpay");
        super.onPageFinished(view, str);
    }
}
