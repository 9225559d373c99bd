/*
 * Dialog with no title whose window becomes transparent, spans the full width, wraps its content
 * height and sits at the gravity given to the constructor. The window settings are applied in
 * onStart, so they hold each time the dialog is shown.
 */
package com.solrinix.genesis_core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.solrinix.genesis_core.model.MyAppActivity;

/** Untitled dialog with a transparent, full-width window placed at the given gravity. */
public class BoldDialog extends Dialog {
    private final int gravity;
    private final Context owner;

    public BoldDialog(Context ctx, int gravity) {
        super(ctx);
        this.gravity = gravity;
        owner = ctx;
        // Window features must be requested before content is set, which is why this is done in
        // the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window w = getWindow();
        if (w != null) {
            // The transparent background lets the content layout draw its own shape without the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(gravity);
        }
        // When the owner is a MyAppActivity, the dialog records itself there as the shown dialog
        // every time it starts.
        if (owner instanceof MyAppActivity) ((MyAppActivity) owner).shownDialog = this;
    }
}
