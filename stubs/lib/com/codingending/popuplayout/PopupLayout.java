// Stand-in for PopupLayout (codingending/PopupLayout): shows a view in a Dialog panel that slides in
// from the right edge (full height, dim behind, tap outside to dismiss).
package com.codingending.popuplayout;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class PopupLayout {
    public static final int POSITION_RIGHT = 2;

    private final Dialog dialog;
    private final FrameLayout panel;
    private final GradientDrawable background = new GradientDrawable();

    private PopupLayout(Activity activity, View view) {
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCanceledOnTouchOutside(true);
        panel = new FrameLayout(activity);
        background.setColor(Color.WHITE);
        panel.setBackground(background);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        panel.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static PopupLayout init(Activity activity, View view) {
        return new PopupLayout(activity, view);
    }

    /** Rounds the panel's inner (left) corners and clips the content to them. */
    public void setUseRadius(boolean useRadius) {
        float r = useRadius ? 16 * panel.getResources().getDisplayMetrics().density : 0;
        background.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        panel.setClipToOutline(useRadius);
    }

    /** Shows the panel at the given side (only POSITION_RIGHT is supported). */
    public void show(int position) {
        // The position argument is not read: the panel always slides in from the right, and only
        // POSITION_RIGHT is defined here, whereas the PopupLayout library also offers left, top
        // and bottom and shows the panel at the side asked for.
        if (dialog.isShowing()) return;
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.END | Gravity.FILL_VERTICAL);
            w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.4f);
        }
        dialog.show();
        TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        in.setDuration(250);
        panel.startAnimation(in);
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
