/*
 * Shows a warning icon that hides itself five seconds after the latest show call.
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.aldaro.indoorcyclingworkout.R;

/**
 * An ImageView that disappears after a few seconds
 */
public class WarningView extends ImageView {
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public WarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.warning);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Removing the pending hide first makes repeated calls restart the 5000 ms countdown, so
        // an earlier call cannot hide the icon too soon.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 5000);
    }
}
