/*
 * Shows one image per icon drawable in the layout's row for the space named in the launching
 * intent. Tapping an image decodes that drawable to a bitmap, sets it as the space's icon through
 * the space manager, reports RESULT_OK and closes the screen.
 */
package com.lorvadex.spaces.settings.details.spaceicon;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

/**
 * Lets the user choose a new icon for the space in the extra "extra_space_id"; the chosen one is
 * set through the SpaceManager.
 */
public class SpaceIconActivity extends AppCompatActivity {
    private static final int[] ICONS = {R.drawable.personal_space_1, R.drawable.secondspace, R.drawable.home};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_icon);
        // A missing extra gives -1, which goes to getUserHandle as it is.
        final UserHandle space = UserHandleUtils.getUserHandle(getIntent().getIntExtra("extra_space_id", -1));
        LinearLayout icons = findViewById(R.id.space_icons);
        // Each drawable gets its own ImageView, added in array order; its listener keeps the final
        // loop value, so each tap sets the icon it shows.
        for (final int icon : ICONS) {
            ImageView view = new ImageView(this);
            view.setImageResource(icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bitmap is decoded only when tapped, not when the row is built.
                    SpacesFactory.getSpaceManager(SpaceIconActivity.this)
                            .setSpaceIcon(space, BitmapFactory.decodeResource(getResources(), icon));
                    // Leaving by back sets no result, so only a tap reports RESULT_OK to the
                    // caller.
                    setResult(RESULT_OK);
                    finish();
                }
            });
            icons.addView(view);
        }
    }
}
