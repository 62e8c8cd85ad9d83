/*
 * Dialog button listener that calls finish on the given softstarPayment, whichever button was
 * pressed; it ignores both the dialog and the button index.
 */
package app.floating;

import android.content.DialogInterface;

import com.velmerex.softstarsdk.softstarPayment;

public class PaymentFinishListener implements DialogInterface.OnClickListener {
    public final softstarPayment payment;

    public PaymentFinishListener(softstarPayment payment) {
        this.payment = payment;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        payment.finish();

    }
}
