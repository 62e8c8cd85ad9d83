/*
 * A basic alert dialog that shows a title, a message and one OK button from the showalert layout,
 * which it finds by name. It hands the OK press to an optional Callback. Back presses and outside
 * touches both dismiss it and also finish the host activity.
 */
package app.floating;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class MessageDialog extends Dialog
        implements android.view.View.OnClickListener {

    /**
     * Null until the caller sets it; while it is null the OK button does nothing.
     */
    public Callback callback;
    public Activity activity;
    public String title;
    public String message;
    public int okButtonId;
    public Button okButton;

    public MessageDialog(Activity a, String title, String msg) {
        super(a);
        this.activity = a;
        this.title = title;
        this.message = msg;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        dismiss();
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            if (v == okButton) {
                // Run onConfirm of the callback.
                try {
                    // An UnsupportedEncodingException from onConfirm is only printed, and this
                    // method dismisses the dialog in neither case.
                    callback.onConfirm();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds content;
        // subclasses that call super.onCreate inherit this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 for an unknown name, which makes setContentView throw and leaves
        // the looked-up views null.
        int layout = activity.getResources().getIdentifier
                ("showalert", "layout", activity.getPackageName());

        int texttitle = activity.getResources().getIdentifier
                ("texttitle", "id", activity.getPackageName());
        int textmessage = activity.getResources().getIdentifier
                ("textmessage", "id", activity.getPackageName());
        okButtonId = activity.getResources().getIdentifier
                ("negativeok", "id", activity.getPackageName());

        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));

        TextView tv_title = findViewById(texttitle);
        tv_title.setText(title);

        TextView msg = findViewById(textmessage);
        msg.setText(message);

        okButton = findViewById(okButtonId);
        okButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE){
            dismiss();
            activity.finish();
        }
        // Returning false leaves the event unconsumed, whether or not the dialog was closed.
        return false;
    }

    public interface Callback {
        public void onConfirm() throws UnsupportedEncodingException;
    }
}
