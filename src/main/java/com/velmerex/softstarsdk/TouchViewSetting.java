/*
 * Full-screen activity whose seek bar sets the transparency of a container's background and shows
 * the value as progress over max. Views are found by resource name at runtime, so the layout named
 * setting must provide the setting, seekBar and textView ids.
 */
package com.velmerex.softstarsdk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class TouchViewSetting extends Activity {
    public int seekBarId;
    public int textViewId;
    public int layoutId;
    public LinearLayout container;
    public SeekBar seekBar;
    public TextView progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.layoutId = getResources().getIdentifier(
                "setting", "layout", this.getPackageName());

        this.seekBarId = getResources().getIdentifier(
                "seekBar", "id", this.getPackageName());
        this.textViewId = getResources().getIdentifier(
                "textView", "id", this.getPackageName());
        this.setContentView(this.layoutId);
        this.container= findViewById(getResources().getIdentifier("setting", "id", this.getPackageName()));
        this.seekBar = findViewById(this.seekBarId);
        this.progressText = findViewById(this.textViewId);
        // Starting at 65 with alpha 165 matches the listener's mapping: 65*255/100 = 16575/100,
        // truncated to 165.
        this.seekBar.setProgress(65);
        this.container.getBackground().setAlpha(165);
        this.progressText.setText(seekBar.getProgress() + "/" + seekBar.getMax());
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progressText.setText(i + "/" + seekBar.getMax());
                Drawable background = container.getBackground();
                // Map progress (0-100) to alpha (0-255), never below 25
                int alpha = i * 255 / 100;
                // Integer division truncates: 50 gives 127, while 5 gives 12 and is raised to 25,
                // so the background never turns fully transparent.
                if (alpha < 25) alpha = 25;
                background.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes the same text as the last onProgressChanged, so the label ends on the
                // final position.
                progressText.setText(seekBar.getProgress() + "/" + seekBar.getMax());
            }
        });
    }
}
