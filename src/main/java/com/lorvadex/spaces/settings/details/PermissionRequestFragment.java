package com.lorvadex.spaces.settings.details;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The {@link PermissionRequestFragment} will request all passed permissions.
 * If several permissions have to be granted they will be requested inside a single runtime permission request.
 * <p>
 * After the request was answered this fragment will be removed from the parent activity.
 * </p>
 */
public class PermissionRequestFragment extends Fragment {
	private String[] permissions;
	private int requestCode;

	/**
	 * No-op defaults, so a request without callbacks still finishes without a null check.
	 */
	private Runnable onGranted = new Runnable() {
		@Override
		public void run() {
		}
	};

	private Runnable onDenied = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Creates an instance of {@link PermissionRequestFragment}
	 */
	public PermissionRequestFragment() {
		super();
		// With no permissions set, requestPermissions runs the granted callback straight away.
		permissions = new String[0];
	}

	/**
	 * Adds this instance of {@link PermissionRequestFragment} to the given activity
	 *
	 * @param activity the activity that should own this fragment
	 * @return this {@link PermissionRequestFragment} instance
	 */
	public PermissionRequestFragment showIn(FragmentActivity activity) {
		// A random UUID tag lets several instances be added without tag clashes.
		activity.getSupportFragmentManager().beginTransaction().add(this, UUID.randomUUID().toString()).commit();
		return this;
	}

	/**
	 * Defines the set of permissions that should be requested using a runtime permission request.
	 *
	 * @param permissions An array of permissions
	 * @return The {@link PermissionRequestFragment} instance
	 */
	public PermissionRequestFragment withPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	/**
	 * Define the callback that should be run after all required permissions were granted.
	 *
	 * @param onGranted the callback that should be run after the permissions were granted
	 * @return The {@link PermissionRequestFragment} instance
	 */
	public PermissionRequestFragment onGrantedCallback(Runnable onGranted) {
		this.onGranted = onGranted;
		return this;
	}

	/**
	 * Define the callback that should be run if not all required permissions were granted.
	 *
	 * @param onDenied the callback that should be run after the permissions were denied by the user.
	 * @return The {@link PermissionRequestFragment} instance
	 */
	public PermissionRequestFragment onDeniedCallback(Runnable onDenied) {
		this.onDenied = onDenied;
		return this;
	}

	private boolean pendingRequest = false;

	/**
	 * Do start the request of all permissions.
	 *
	 * @return The {@link PermissionRequestFragment} instance
	 */
	public PermissionRequestFragment requestPermissions() {
		if (getActivity() != null) {
			// Without an activity the request is deferred; onCreate calls this again once pendingRequest
			// is set.
			pendingRequest = false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<String> permissionRequests = new ArrayList<>();
				for(String permission : permissions) {
					// Only permissions not yet granted are requested.
					if(ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
						permissionRequests.add(permission);
					}
				}

				if(permissionRequests.size() > 0) {

					// The code falls in 0 to 31999, since Math.random() is below 1; the result
					// callback ignores any other code.
					requestCode = (int) (Math.random() * 32 * 1000);
					requestPermissions(permissionRequests.toArray(new String[0]), requestCode);
				}
				else {
					runOnGranted();
				}
			}
			else {
				// Below Android M the granted callback runs without a check.
				runOnGranted();
			}
		}
		else {
			pendingRequest = true;
		}
		return this;
	}

	/**
	 * If a request should be run but the {@link PermissionRequestFragment} was not attached yet
	 * this method will start the pending permission request.
	 *
	 * @param savedInstanceState The saved instance state of this fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(pendingRequest) {
			requestPermissions();
		}
	}

	/**
	 * After all passed permissions were requested this method will either call the granted callback or the denied callback.
	 *
	 * @param requestCode the method will only act if the request code matches the request code used for the request.
	 * @param stringPermissions string array with all permissions that were requested.
	 * @param grantResults grant results for this request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] stringPermissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, stringPermissions, grantResults);

		if(this.requestCode == requestCode) {
			// Success needs an answer (an interrupted request returns none), with every result
			// granted; permissions granted before the request are not part of it.
			boolean success = (stringPermissions.length > 0);
			for(int grantResult: grantResults) {
				success &= (grantResult == PackageManager.PERMISSION_GRANTED);
			}

			if(success) {
				runOnGranted();
			}
			else {
				runOnDenied();
			}

			// remove the fragment
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getActivity().getSupportFragmentManager().beginTransaction().remove(PermissionRequestFragment.this).commitAllowingStateLoss();
				}
			});
		}
	}

	private void runOnGranted()
	{
		// Callback exceptions are logged and swallowed, so the fragment is still removed
		// afterwards.
		try {
			onGranted.run();
		}
		catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Unable to run success handler", e);
		}
	}

	private void runOnDenied()
	{
		try {
			onDenied.run();
		}
		catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Unable to run success handler", e);
		}
	}
}
