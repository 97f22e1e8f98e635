/*
 * Starts provisioning a space through SpaceHelper and passes its outcome to a
 * SpaceCreationPresenter, which drives the progress view and keeps its state in shared
 * preferences. On success, a background task records the new space as a creation row in the
 * database, then starts SpaceCreationService with that row's id. The presenter later calls
 * onReady, which switches to the presenter's user and ends the activity. On error, the presenter
 * is told of the failure and SpaceHelper supplies the dialog for the code.
 */
package com.lorvadex.spaces.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.v7.app.AppCompatActivity;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.SpaceDescriptorBuilder;
import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.spaceapplibrary.dialogs.BaseErrorDialog;
import com.lorvadex.android.spaceapplibrary.progress.SharedPrefsSpaceState;
import com.lorvadex.android.spaceapplibrary.progress.SpaceCreationContract;
import com.lorvadex.android.spaceapplibrary.progress.SpaceCreationPresenter;
import com.lorvadex.android.spaceapplibrary.progress.SpaceProgressView;
import com.lorvadex.android.spaceapplibrary.spacecreation.SpaceCreationService;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationDatabase;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationProgress;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;

/**
 * Creates a space: from the registration link in the extra "space_url", or without one. The
 * creation's progress shows in the progress dialog and, in the background, in
 * SpaceCreationService's notification; once the space is ready, the device switches to it. A
 * refusal shows the error dialog of its code, and the activity ends with that dialog.
 */
public class ActivityCreateHiddenSpace extends AppCompatActivity
        implements SpaceHelper.ProvisionCallback, SpaceCreationContract.Presenter.ReadyListener {

    private SpaceCreationPresenter presenter;
    private String spaceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as both the provisioning callback and the ready listener;
        // SharedPrefsSpaceState is where saveProgress keeps the progress.
        presenter = new SpaceCreationPresenter(new SpaceProgressView(this), new SharedPrefsSpaceState(this), this);
        if (savedInstanceState != null) {
            // Recreated, e.g. on rotation: the creation goes on.
            presenter.start();
            return;
        }
        // This is null when the intent has no extra; no URI is then set on the builder.
        spaceUrl = getIntent().getStringExtra("space_url");
        SpaceDescriptorBuilder builder = new SpaceDescriptorBuilder(getString(R.string.space_default_personal_space_name))
                .setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.personal_space_1));
        if (spaceUrl != null) {
            builder.setUri(spaceUrl);
        }
        // The progress view starts before provisioning does, so it is already showing while
        // SpaceHelper works.
        presenter.startCreation();
        SpaceHelper.startProvisioning(this, this, builder);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the progress for a recreated activity.
        presenter.saveProgress();
    }

    @Override
    public void onProvisionSuccess(UserHandle userHandle) {
        // onUserCreated runs before finishProgress, and onReady later switches to
        // presenter.getUser().
        presenter.onUserCreated(userHandle);
        track(userHandle);
        presenter.finishProgress();
    }

    @Override
    public void onProvisionError(int errorCode) {
        presenter.onFailure();
        BaseErrorDialog dialog = SpaceHelper.getErrorDialog(this, errorCode);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onReady() {
        SpaceAppLibrary.getInstance(this).switchToUser(presenter.getUser());
        presenter.cancelCreation();
        finish();
    }

    /** Records the creation of the new space and lets SpaceCreationService follow it. */
    private void track(final UserHandle userHandle) {
        // The application context outlives this activity, which onReady may finish before the task
        // ends.
        final Context context = getApplicationContext();
        final SpaceCreationProgress row = new SpaceCreationProgress();
        // This replaces the -100 default; ProgressHelper looks the space up by this id.
        row.spaceId = UserHandleUtils.getUserId(userHandle);
        // 0 means loading is not complete, since STATE_LOADING_COMPLETE is 1.
        row.state = 0;
        row.invitation = spaceUrl;
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                // The platform lookup and the insert run off the main thread, as the DAO's writes
                // require. Without info, spaceSerial and spaceName keep their defaults.
                SpaceInfo info = SpaceAppLibrary.getSpaceManager(context).getSpaceInfo(userHandle);
                if (info != null) {
                    row.spaceSerial = info.serialNumber;
                    row.spaceName = info.name;
                }
                return SpaceCreationDatabase.getInstance(context).creationDao().insert(row);
            }

            @Override
            protected void onPostExecute(Long id) {
                // This runs on the main thread after the insert, with id being the new row's id,
                // sent as a long together with request_type 1.
                context.startService(new Intent(context, SpaceCreationService.class)
                        .putExtra("request_type", 1).putExtra("id", id.longValue()));
            }
        }.execute();
    }
}
