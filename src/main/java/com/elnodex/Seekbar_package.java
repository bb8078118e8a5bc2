package com.elnodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A trim bar, 190 x 40 dp as NewStartActivity places it. setmode picks the trim: 1 and 4 the
 * elevator (drawn vertically), 2 the rudder, 3 the aileron. A trim runs 0..63 with 32 the centre;
 * the static values are read by the send loop, and a user change is kept in the default
 * preferences under "elev", "rudd" or "aile".
 */
public class Seekbar_package extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public static int elev = 32;
    public static int rudd = 32;
    public static int aile = 32;

    public int setmode;

    private SharedPreferences userInfocount;

    public Seekbar_package(Context context, AttributeSet attrs) {
        super(context, attrs);
        userInfocount = PreferenceManager.getDefaultSharedPreferences(context);
        setMax(63);
        setProgress(32);
        setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (190 * scale + 0.5f), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (40 * scale + 0.5f), MeasureSpec.EXACTLY));
    }

    /**
     * Shows the stored trim of this bar's channel and sets its static value. A bar with no mode
     * yet (0) is left as it is.
     */
    public void initView() {
        String key = lgKey();
        if (key == null) {
            return;
        }
        // Elevator bars stand upright, low end at the bottom.
        setRotation(setmode == 1 || setmode == 4 ? -90 : 0);
        int value = userInfocount.getInt(key, 32);
        lgSetStatic(value);
        setProgress(value);
    }

    private String lgKey() {
        switch (setmode) {
            case 1:
            case 4:
                return "elev";
            case 2:
                return "rudd";
            case 3:
                return "aile";
            default:
                return null;
        }
    }

    private void lgSetStatic(int value) {
        if (setmode == 2) {
            rudd = value;
        } else if (setmode == 3) {
            aile = value;
        } else {
            elev = value;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String key = lgKey();
        if (fromUser && key != null) {
            lgSetStatic(progress);
            userInfocount.edit().putInt(key, progress).apply();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
