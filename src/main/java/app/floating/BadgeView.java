package app.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red badge at the top-right corner of a target view. The target is wrapped, where it
 * stands in its parent, in a FrameLayout that holds the target and the badge; a target without a
 * parent cannot be wrapped and gets no badge on screen. The badge starts hidden.
 */
public class BadgeView extends TextView {
    /**
     * Set only by show() and hide(), so it follows the badge's visibility as long as nothing else
     * changes it.
     */
    public boolean shown;

    public BadgeView(Context context, View target) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dp(9));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(18));
        setPadding(dp(5), 0, dp(5), 0);
        // FrameLayout params place the badge at the box's top-right corner; setBadgeMargin casts
        // to this type and depends on it.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.END));
        setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        // Without a parent the badge is never attached, so show() and hide() change only its
        // state, not the screen.
        if (parent == null) return;
        FrameLayout box = new FrameLayout(context) {
            // Layout params set on the target after wrapping were meant for its place in the
            // parent: the box takes them over (a FrameLayout cannot measure a child with another
            // layout's params).
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                if (!checkLayoutParams(params)) {
                    target.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    setLayoutParams(params);
                    // The parent measured the box with its old params, so another layout pass is
                    // needed for the new ones to apply.
                    post(this::requestLayout);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        // Index and params are read before removeView, so the box takes the target's exact slot
        // and size rules among its siblings.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(box, index, params);
        box.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target so the badge is drawn above it.
        box.addView(this);
    }

    private int dp(float value) {
        // The cast truncates: 18 dp at density 2.625 is 47.25 px, which becomes 47.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void show() {
        setVisibility(View.VISIBLE);
        shown = true;
    }

    public void hide() {
        setVisibility(View.GONE);
        shown = false;
    }

    /** Distance, in dp, of the badge from the target's top and right edges. */
    public void setBadgeMargin(int margin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(0, dp(margin), dp(margin), 0);
        setLayoutParams(params);
    }
}
