/*
 * Shows one of two policy texts in a scrolling dialog built from the showalert_up layout. Type 1
 * uses the userpolicy picture as the header background and type 2 uses the privatepolicy picture.
 * The message, its scroll view and the OK button are made visible only for those two types. A
 * press on the OK button just dismisses the dialog.
 */
package app.floating;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class PolicyDialog extends Dialog
        implements android.view.View.OnClickListener {
    public final Context context;
    /**
     * Chooses the header picture; only the values 1 and 2 are handled.
     */
    public final int type;
    public final String message;
    public int okButtonId;
    public Button okButton;

    public PolicyDialog(Context context, int type, String msg) {
        super(context);
        this.context = context;
        this.type = type;
        this.message = msg;
    }


    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ids come from context's resources but are looked up under the package name of the
        // dialog's own context.
        int layout = context.getResources().getIdentifier
                ("showalert_up", "layout", getContext().getPackageName());

        int text_user = context.getResources().getIdentifier
                ("text_user", "id", getContext().getPackageName());
        int text_message = context.getResources().getIdentifier
                ("text_message", "id", getContext().getPackageName());
        okButtonId = context.getResources().getIdentifier
                ("button_ok", "id", getContext().getPackageName());
        int userpolicy_pic = context.getResources().getIdentifier
                ("userpolicy", "drawable", getContext().getPackageName());
        int privatepolicy_pic = context.getResources().getIdentifier
                ("privatepolicy", "drawable", getContext().getPackageName());
        int scrollMessage = context.getResources().getIdentifier
                ("scroll_terms", "id", getContext().getPackageName());
        setContentView(layout);
        // A transparent window background leaves only what the layout itself draws visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView tv_user = findViewById(text_user);
        if (type == 1) {
            tv_user.setBackgroundResource(userpolicy_pic);
        } else if (type == 2) {
            tv_user.setBackgroundResource(privatepolicy_pic);
        } else {
            // Any other type leaves the method here, before the message is set. The text, scroll
            // view and button keep whatever visibility the layout gives them, and the button gets
            // no click listener.
            return;
        }

        TextView text_message_view = findViewById(text_message);
        text_message_view.setVisibility(View.VISIBLE);
        ScrollView scroll_terms = findViewById(scrollMessage);
        scroll_terms.setVisibility(View.VISIBLE);
        text_message_view.setText(message);

        okButton = findViewById(okButtonId);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(this);
    }
}
