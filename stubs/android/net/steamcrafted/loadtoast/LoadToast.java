// Plain stand-in for the loading-toast view library: the library is not served here. A small
// working view: show() adds a rounded label with the text to the top of the activity's content
// (android.R.id.content), moved down by the translation; success() turns it green and removes it
// a moment later.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadToast {
    private static final long REMOVE_DELAY_MS = 1000;
    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final int SUCCESS_COLOR = Color.rgb(0x2e, 0x7d, 0x32);

    private final Context context;
    private final TextView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable remove;

    public LoadToast(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(24 * density);
        view = new TextView(context);
        view.setBackground(background);
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setElevation(4 * density);
        int padding = (int) (12 * density);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        remove = () -> {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        };
    }

    public LoadToast setText(String text) {
        runOnMainThread(() -> view.setText(text));
        return this;
    }

    public LoadToast setTranslationY(int translationY) {
        runOnMainThread(() -> view.setTranslationY(translationY));
        return this;
    }

    public LoadToast show() {
        runOnMainThread(() -> {
            mainHandler.removeCallbacks(remove);
            view.setTextColor(TEXT_COLOR);
            if (view.getParent() == null) {
                View content = context instanceof Activity
                        ? ((Activity) context).findViewById(android.R.id.content) : null;
                if (content instanceof ViewGroup) {
                    ((ViewGroup) content).addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                } else {
                    Log.w("LoadToast", "no activity content to show in: " + view.getText());
                }
            }
        });
        return this;
    }

    /**
     * The library's toast shows a spinning progress indicator that turns into a check mark on
     * success. This stub only shows the text in a rounded label, turns the text green, and removes
     * the label after REMOVE_DELAY_MS.
     */
    public void success() {
        runOnMainThread(() -> {
            if (view.getParent() != null) {
                view.setTextColor(SUCCESS_COLOR);
                mainHandler.removeCallbacks(remove);
                mainHandler.postDelayed(remove, REMOVE_DELAY_MS);
            }
        });
    }

    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
