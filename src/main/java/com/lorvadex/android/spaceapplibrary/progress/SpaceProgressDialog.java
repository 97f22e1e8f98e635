/*
 * Shows space-creation progress in a non-cancelable dialog with a transparent window, as a
 * progress bar and a percent label. It can swap its creation message for a switching message.
 * Consumer mode hides the mobile warning, and the window is widened to 1000 px when the screen has
 * room.
 */
package com.lorvadex.android.spaceapplibrary.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvadex.android.spaceapplibrary.AppResources;

/**
 * A simple dialog which displays the space creation progress
 */
public class SpaceProgressDialog extends Dialog {

    public SpaceProgressDialog(Context context, boolean isConsumer) {
        super(context);

        setCancelable(false);
        setContentView(AppResources.Layout.space_progress_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (isConsumer) {
            findViewById(AppResources.Id.mobile_warning_text).setVisibility(View.GONE);
        }

        WindowManager.LayoutParams attributes = getWindow().getAttributes();

        // The window widens only when its width is under 1000 and the screen is wider than 1050
        // px. A 1080 px screen gives 1030 > 1000, so the width becomes 1000. On a 1040 px screen
        // it stays as it is.
        if (attributes.width < 1000) {
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (1000 < size.x - 50)
                getWindow().setLayout(1000, attributes.height);
        }
    }

    public void updateProgress(int progress, int maxprogress) {
        ProgressBar progressBar = findViewById(AppResources.Id.progressBar);
        progressBar.setMax(maxprogress);
        progressBar.setProgress(progress);

        TextView percentText = findViewById(AppResources.Id.percent_text);
        // The percent is truncated: 995 of 1000 shows 99%, so 100% appears only at the maximum.
        percentText.setText((int) (100. * progress / maxprogress) + "%");
    }

    public void showSwitchingLayout() {
        // Nothing in this dialog shows the creation view again after this.
        findViewById(AppResources.Id.creation).setVisibility(View.GONE);
        findViewById(AppResources.Id.switchspacetext).setVisibility(View.VISIBLE);
    }
}
