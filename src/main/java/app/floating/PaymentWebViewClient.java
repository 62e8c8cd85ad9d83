package app.floating;

import android.webkit.WebViewClient;

import com.velmerex.softstarsdk.softstarPayment;

/**
 * WebView client for the payment page; the payment argument is not kept.
 */
public class PaymentWebViewClient extends WebViewClient {

    public PaymentWebViewClient(softstarPayment payment) {
    }
}
