/*
 * Full-screen purchase notice from the showalert_purch layout with one okbtn button. Pressing the
 * button closes the listener's loading dialog and finishes that payment. Back presses and outside
 * touches dismiss this dialog and finish the host activity.
 */
package app.floating;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velmerex.softstarsdk.IngamePayment;

public class PurchaseDialog extends Dialog
        implements android.view.View.OnClickListener {

    /**
     * For OK to work this must be set to an IngamePayment. While it is null the button does
     * nothing, and any other type throws ClassCastException at the cast.
     */
    public PurchaseDialogListener dialogListener;
    public Activity activity;
    public int okButtonId;
    public Button okButton;

    public PurchaseDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        dismiss();
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        if (dialogListener != null) {
            if (v == okButton) {
                IngamePayment payment =  (IngamePayment) dialogListener;
                // The loading dialog is closed before finish is called on the payment.
                payment.loadingDialog.dismiss();
                payment.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layout = activity.getResources().getIdentifier
                ("showalert_purch", "layout", activity.getPackageName());

        setContentView(layout);
        okButtonId = activity.getResources().getIdentifier
                ("okbtn", "id", activity.getPackageName());

        okButton = findViewById(okButtonId);
        okButton.setOnClickListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));

        // Makes the window match the screen in both directions instead of wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE){
            dismiss();
            activity.finish();
        }
        // Returning false leaves the touch unconsumed in both cases.
        return false;
    }

    public interface PurchaseDialogListener {
    }
}
