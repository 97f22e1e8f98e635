/*
 * Receives a share request from another app and hands its content to an outgoing sharing screen.
 * onCreate passes the intent to collectSharedUris, which gathers the stream URIs, checks them in
 * validateUris and then runs the work in an AsyncTask. The task either reduces contact URIs to
 * name strings or copies each file into app storage and re-exposes it through a FileProvider, then
 * launches the outgoing screen with the result under one type-specific extra key. Every outcome is
 * posted to messageHandler, which either finishes the activity or shows an error dialog that
 * finishes it on dismiss. A counter in default SharedPreferences numbers the copy directory used
 * by each batch.
 */
package com.lorvadex.spaces.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.spaces.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is initiated as a result of the share request from third-party
 * app. Depending on the type of content, it starts the outgoing sharing
 * activity with the extra matching that type: images, video files, audio
 * files, text documents or contacts.
 * 
 * */
public class SharingExternalActivity extends Activity {
	private static String TAG = SharingExternalActivity.class.getName();

	private static final boolean debugEnabled = SystemPropertyUtils.isDebugEnabled();

	/**
	 * Maps the top-level MIME type (the part before '/') to the extra key the outgoing screen
	 * reads; types not listed here fall back to "extra_file_stream" in getExtraKey.
	 */
	private static Map<String, String> extraKeysByType = new HashMap<String, String>();
	/**
	 * Set in onCreate; the error dialogs are built on it, so they can only be shown after onCreate
	 * has run.
	 */
	private Context activityContext = null;
	private static final String intentOutgoingClassName = "com.lorvadex.android.sharing.outgoing.OutgoingDialog";

	static {
		extraKeysByType.put("image", "extra_image_stream");
		extraKeysByType.put("video", "extra_video_stream");
		extraKeysByType.put("audio", "extra_audio_stream");
		extraKeysByType.put("text", "extra_file_stream");
		extraKeysByType.put("contacts", "extra_contacts_stream");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;

		if (getIntent() != null) {
			try {
				// Any exception thrown while collecting or validating, such as an intent with no
				// action, ends the activity here without a dialog.
				collectSharedUris(this, getIntent());
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	private void shareInBackground(final Intent intent,
			final ArrayList<Uri> uris, final Handler handler) {

		final Context context = this;

		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... param) {
				// Locking on the activity keeps two background runs from the same activity from
				// overlapping, since both hold the same monitor.
				synchronized (context) {
					return runInBackground(param);
				}
			}

			// onPostExecute runs on the main thread, so the result message reaches messageHandler
			// there, after the outgoing screen has already been started.
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			protected void handleResult(boolean result) {
				if (result)
					handler.sendEmptyMessage(MSG_SHARING_SUCCEEDED);
				else
					handler.sendEmptyMessage(MSG_SHARING_ERROR);
			}

			protected boolean runInBackground(Void... param) {
				try {
					boolean result = false;
					// The key is worked out from the first URI only; validateUris has already
					// required every URI to give the same key.
					String extraKey = getExtraKey(intent, uris.get(0));

					// Contacts are passed on as name strings taken from the URI paths, while every
					// other type is copied into local files first.
					if (extraKey.equals("extra_contacts_stream")) {
						ArrayList<String> contactNames = getContactNames(
								context, uris);

						if (contactNames != null && contactNames.size() > 0) {
							launchSystemSharing(context, contactNames, extraKey);
							result = true;
						}

					} else {
						ArrayList<Uri> storedFiles = storeFiles(context, uris);
						if (storedFiles != null && storedFiles.size() > 0) {
							launchSystemSharing(context, storedFiles, extraKey);
							result = true;
						}
					}

					return result;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached only when an exception was thrown; an empty copy or name list falls
				// through to "return result" with false instead.
				return false;
			}
		}.execute();
	}

	/**
	 * Builds the URI list from either a single EXTRA_STREAM or a list of them, ignoring null or
	 * non-Uri entries in the list. An empty list reaches validateUris and throws on get(0), which
	 * onCreate catches.
	 */
	private void collectSharedUris(Context context, Intent shareIntent) {
		final ArrayList<Uri> uris = new ArrayList<Uri>();

		if (Intent.ACTION_SEND.equals(shareIntent.getAction())) {
			Uri uriToAdd = shareIntent
					.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uriToAdd == null) {
				messageHandler.sendEmptyMessage(MSG_URI_ERROR);
				return;
			}

			uris.add(uriToAdd);
		} else if (shareIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)
				&& shareIntent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
			ArrayList<Parcelable> uriList = getIntent().getExtras()
					.getParcelableArrayList(Intent.EXTRA_STREAM);
			for (Parcelable parcelable : uriList) {
				if (parcelable != null && parcelable instanceof Uri) {
					uris.add((Uri) parcelable);
				}
			}
		} else {
			Log.w(TAG, "Invalid request, abort...");
			messageHandler.sendEmptyMessage(MSG_REQUEST_ERROR);
			return;
		}

		if (validateUris(context, shareIntent, uris)) {
			shareInBackground(shareIntent, uris, messageHandler);
		}
	}

	/**
	 * Requires every URI to share the first URI's extra key, to not point into this app's own
	 * data, and to open for reading. The first failure posts one message and stops the check.
	 */
	private boolean validateUris(Context context, Intent shareIntent,
			ArrayList<Uri> uris) {
		String firstExtraKey = getExtraKey(shareIntent, uris.get(0));
		if (firstExtraKey != null) {
			for (Uri uri : uris) {
				String nextExtraKey = getExtraKey(shareIntent, uri);

				if (nextExtraKey == null || !nextExtraKey.equals(firstExtraKey)) {
					Log.e(TAG, "validate(), mismatch type: " + nextExtraKey);
					messageHandler.sendEmptyMessage(MSG_FILE_TYPE_ERROR);
					return false;
				}

				if (pointsToOwnData(context, uri)) {
					Log.e(TAG, "validate(), uri refers to application data");
					messageHandler.sendEmptyMessage(MSG_URI_ERROR);
					return false;
				}

				String displayName = getDisplayName(context, uri);

				if (displayName == null) {
					Log.e(TAG, "validate(), null filename");
					messageHandler.sendEmptyMessage(MSG_URI_ERROR);
					return false;
				}

				try {
					InputStream fileStream = context.getContentResolver()
							.openInputStream(uri);
					byte[] data = new byte[fileStream.available()];
					fileStream.close();
				} catch (Exception e) {
					e.printStackTrace();

					messageHandler.sendEmptyMessage(MSG_FILE_READ_ERROR);
					return false;
				}
			}
		} else {
			Log.e(TAG, "validate(), null file type: ");
			messageHandler.sendEmptyMessage(MSG_FILE_TYPE_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Reports whether a URI resolves into this app's storage. For file URIs both paths are
	 * canonicalised, so "..", or a symlink that the system resolves, cannot hide the target, and
	 * the separator check means a sibling directory named like the data dir plus a suffix is not
	 * matched. For content URIs the authority's provider package is compared with this package. A
	 * missing path or a failure to canonicalise counts as own data; any other scheme does not.
	 */
	private boolean pointsToOwnData(Context context, Uri uri) {
		String scheme = uri.getScheme();
		if ("file".equalsIgnoreCase(scheme)) {
			String path = uri.getPath();
			if (path == null)
				return true;
			try {
				String target = new File(path).getCanonicalPath();
				String dataDir = new File(context.getApplicationInfo().dataDir)
						.getCanonicalPath();
				return target.equals(dataDir)
						|| target.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				return true;
			}
		}
		if ("content".equalsIgnoreCase(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null)
				return false;
			ProviderInfo provider = context.getPackageManager()
					.resolveContentProvider(authority, 0);
			return provider != null
					&& context.getPackageName().equals(provider.packageName);
		}
		return false;
	}

	private void launchSystemSharing(Context context,
			List sharePackageAssetList, String type) {
		Intent chooserInt = createOutgoingIntent(context);

		if (debugEnabled)
			Log.d(TAG,
					"launchSystemSharingActivity, about to launch file sharing with the type: "
							+ type);

		// The list type must match what the outgoing screen expects for the key: strings for
		// contacts, URIs for everything else.
		if (type.equals("extra_contacts_stream"))
			chooserInt.putExtra(type,
					(ArrayList<String>) sharePackageAssetList);
		else
			chooserInt.putExtra(type,
					(ArrayList<Uri>) sharePackageAssetList);

		// Request code 101 is the one onActivityResult checks.
		startActivityForResult(chooserInt, 101);
	}

	private String getExtraKey(Intent shareIntent, Uri uri) {
		String extraKey = null;

		if (shareIntent != null && shareIntent.getType() != null
				&& !shareIntent.getType().equalsIgnoreCase("*/*"))
			extraKey = shareIntent.getType();
		else {
			// Decoding first lets an extension be found in an escaped URI, such as
			// "my%20clip.mp4".
			String extension = MimeTypeMap.getFileExtensionFromUrl(URLDecoder
					.decode(uri.toString()));
			if (extension != null) {
				extraKey = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
			}
		}

		if (extraKey != null) {
			// Any type containing both "text" and "vcard", such as "text/x-vcard", is rewritten so
			// that its prefix maps to the contacts key.
			if (extraKey.contains("text") && extraKey.contains("vcard")) {
				Log.w(TAG, "Contact sharing with thirdparty app not supported");
				extraKey = "contacts/";
			}

			int substringIndex = extraKey.indexOf('/');
			String type = extraKey.substring(0, substringIndex);
			extraKey = extraKeysByType.get(type);

			if (debugEnabled)
				Log.d(TAG, "Allocated file type for system app: " + extraKey);
		}	

		// if we cannot determine the file type, share it as a generic file
		if (extraKey == null) {
			extraKey = "extra_file_stream";
			if (debugEnabled)
				Log.w(TAG, "Using default file type: " + extraKey);
		}
		return extraKey;
	}

	/**
	 * The five error dialogs differ only in their strings; each one finishes the activity when it
	 * is dismissed, including by its cancel button.
	 */
	private void showUriError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(R.string.sharing_error_uri_title);
		alert.setMessage(R.string.sharing_error_uri_message);
		alert.setNegativeButton(R.string.sharing_cancel_button, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharingExternalActivity.this.finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void showFileTypeError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(R.string.sharing_error_file_type_title);
		alert.setMessage(R.string.sharing_error_file_type_message);
		alert.setNegativeButton(R.string.sharing_cancel_button, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharingExternalActivity.this.finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void showSharingError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(R.string.sharing_error_title);
		alert.setMessage(R.string.sharing_error_message);
		alert.setNegativeButton(R.string.sharing_cancel_button, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharingExternalActivity.this.finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void showRequestError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(R.string.sharing_error_request_title);
		alert.setMessage(R.string.sharing_error_request_message);
		alert.setNegativeButton(R.string.sharing_cancel_button, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharingExternalActivity.this.finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void showFileIoError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
		alert.setTitle(R.string.sharing_error_file_io_title);
		alert.setMessage(R.string.sharing_error_file_io_message);
		alert.setNegativeButton(R.string.sharing_cancel_button, null);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				SharingExternalActivity.this.finish();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void onSharingSuccess() {
		Log.i(TAG, "handleSucess - completed");
		finish();
	}

	/**
	 * Targets the outgoing dialog component by explicit name when a matching activity is
	 * installed. Otherwise it uses the settings outgoing action instead. Every stream key starts
	 * as an empty list, and launchSystemSharing then replaces the one key in use with the real
	 * list.
	 */
	protected Intent createOutgoingIntent(Context context) {
		Intent intentOut = new Intent();
		intentOut.setComponent(new ComponentName("com.lorvadex.android.sharing", intentOutgoingClassName));

		PackageManager packageManager = context.getPackageManager();

		if (packageManager.queryIntentActivities(intentOut, 0).isEmpty()) {
			// the sharing component is not installed, fall back to the
			// outgoing sharing activity from settings
			intentOut = new Intent(
					"com.lorvadex.android.settings.outgoing.CMP_SHARING_OUTGOING_ACTIVITY");
		}

		ArrayList<String> items = new ArrayList<String>();
		intentOut.putExtra("extra_image_stream", items);
		intentOut.putExtra("extra_audio_stream", items);
		intentOut.putExtra("extra_video_stream", items);
		intentOut.putExtra("extra_file_stream", items);
		intentOut.putStringArrayListExtra("extra_apps_stream", items);
		intentOut.putStringArrayListExtra("extra_contacts_stream", items);
		return intentOut;
	}

	/**
	 * Takes the text after the last '/' of each URI path. For example, a path "/a/b/xyz" gives
	 * "xyz". No lookup is made, so the strings are whatever the provider put in its paths.
	 */
	private ArrayList<String> getContactNames(Context context,
			ArrayList<Uri> uris) {
		// navigate each uri and fetch the name and put it in an array
		ArrayList<String> contacts = new ArrayList<String>();

		for (Uri uri : uris) {
			String path = uri.getPath();

			if (debugEnabled)
				Log.d(TAG, "processing uri: " + uri.toString()
						+ ", the path: " + path);
			// the contact is the last segment of the path
			String contact = path.substring(path.lastIndexOf('/') + 1,
					path.length());

			if (debugEnabled)
				Log.d(TAG, "The contact: " + contact);

			contacts.add(contact);
		}
		return contacts;
	}

	/**
	 * Copies every URI into files/external_files/N, where N is the stored counter. The counter is
	 * raised by one per batch only after all files are written, so one batch shares one directory;
	 * with a counter of 3 and two URIs, both land in .../3 and the counter becomes 4. An
	 * IOException stops the batch before the counter changes.
	 */
	private ArrayList<Uri> storeFiles(Context context, ArrayList<Uri> uris)
			throws IOException {
		ArrayList<Uri> filePaths = new ArrayList<Uri>();
		boolean countFiles = false;

		for (Uri uri : uris) {
			String fileName = getDisplayName(context, uri);

			if (debugEnabled)
				Log.d(TAG, "processing uri: " + uri.toString()
						+ " with file number: " + getFileCounter(context)
						+ ", file name: " + fileName);

			// copy the file contents into the app's own storage
			InputStream inputStream = context.getContentResolver()
					.openInputStream(uri);

			// available() may report less than the full size, so read to the end
			ByteArrayOutputStream contents = new ByteArrayOutputStream();
			DataInputStream dataStream = new DataInputStream(inputStream);
			byte[] chunk = new byte[8192];
			int count;
			// Reads until end of stream in 8 KB chunks, so the whole content is held in memory
			// before it is written.
			while ((count = dataStream.read(chunk)) != -1)
				contents.write(chunk, 0, count);
			dataStream.close();
			byte[] data = contents.toByteArray();

			Uri fileUri = writeFileAndGetUri(context, fileName, data);
			filePaths.add(fileUri);
			countFiles = true;
		}

		if (countFiles)
			setFileCounter(context, getFileCounter(context) + 1);

		if (debugEnabled)
			Log.d(TAG, "storeFiles completed with the indicator set to: "
					+ getFileCounter(context));

		return filePaths;
	}

	private String getDisplayName(Context context, Uri uri) {
		String displayName = null;
		Cursor returnCursor = context.getContentResolver().query(uri, null,
				null, null, null);

		if (returnCursor != null) {
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			returnCursor.getColumnIndex(OpenableColumns.SIZE);

			if (nameIndex >= 0 && returnCursor.moveToFirst()) {
				displayName = returnCursor.getString(nameIndex);
			}
			returnCursor.close();
		}

		if (displayName == null) {
			String uriPath = uri.toString();
			displayName = uriPath.substring(uriPath.lastIndexOf('/') + 1,
					uriPath.length());
		}

		return displayName;
	}

	private Uri writeFileAndGetUri(Context context, String fileName,
			byte[] fileContents) throws IOException {
		// method for the saving files
		File fileDir = new File(context.getFilesDir(), "external_files/"
				+ getFileCounter(context));
		if (!fileDir.exists())
			fileDir.mkdirs();

		// keep only the last name segment so the file stays inside fileDir
		File file = new File(fileDir.getPath(), new File(fileName).getName());

		// A same-named file from the same batch directory is replaced, so within one batch the
		// last duplicate name wins.
		if (file.exists()) {
			file.delete();
			Log.w(TAG, "file: " + file.getPath() + ", exists, remove it!");
		}

		file.createNewFile();

		// Append mode adds nothing here, because the file was just created empty.
		FileOutputStream fileStream = new FileOutputStream(file.getPath(), true);
		fileStream.write(fileContents);
		fileStream.flush();
		fileStream.close();

		// The authority string must match a FileProvider declared for this app, or getUriForFile
		// throws, and the file must lie under a path that provider exposes.
		Uri filePathUri = FileProvider.getUriForFile(context,
				"com.lorvadex.spaces.fileprovider", file);

		Log.i(TAG, "Redefined sharing file URL: " + filePathUri.toString());
		// Grants read and write access on the new URI to the named service package; the outgoing
		// screen gets no grant from this call.
		context.grantUriPermission("com.lorvadex.android.ssm.service",
				filePathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		return filePathUri;
	}

	/**
	 * The counter starts at 0 when "FILE_KEY" has never been stored.
	 */
	private int getFileCounter(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		int counter = preferences.getInt("FILE_KEY", 0);

		return counter;
	}

	private void setFileCounter(Context context, int newValue) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// commit() writes synchronously, so the new value is stored before the debug log in
		// storeFiles reads it back.
		preferences.edit().putInt("FILE_KEY", newValue).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) {
			if (resultCode == RESULT_OK)
				Log.i(TAG, "Success!");
			else if (resultCode == RESULT_CANCELED)
				Log.w(TAG, "Canceled");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Message codes handled by messageHandler; each value must stay distinct for the switch to
	 * tell them apart.
	 */
	private static final int MSG_URI_ERROR = 2;
	private static final int MSG_FILE_TYPE_ERROR = 1;
	private static final int MSG_FILE_READ_ERROR = 5;
	private static final int MSG_SHARING_ERROR = 3;
	private static final int MSG_SHARING_SUCCEEDED = 0;
	private static final int MSG_REQUEST_ERROR = 4;

	/**
	 * Created on the main thread when the activity is built, so messages posted from the
	 * background task are handled on the UI thread, where dialogs can be shown.
	 */
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_URI_ERROR:
				showUriError();
				break;

			case MSG_FILE_TYPE_ERROR:
				showFileTypeError();
				break;

			case MSG_FILE_READ_ERROR:
				showFileIoError();
				break;

			case MSG_REQUEST_ERROR:
				showRequestError();
				break;

			case MSG_SHARING_SUCCEEDED:
				onSharingSuccess();
				break;

			case MSG_SHARING_ERROR:
				showSharingError();
				break;
			}
		}
	};
}
