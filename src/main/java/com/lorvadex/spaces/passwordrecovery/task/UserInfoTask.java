/*
 * Fetches the user profile from a userinfo URL with a bearer token on the worker thread, keeps the
 * raw body in OAuthManager, then broadcasts an in-app request to perform a recovery operation.
 * setToken, setProvider and setUserInfoUrl must be called before execute. Network and JSON errors
 * are routed through the manager's auth exception, shown with showError and cleared at once.
 */
package com.lorvadex.spaces.passwordrecovery.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryUtils;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthToasts.OAuthOperation;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;

public final class UserInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

   private static final String TAG = UserInfoTask.class.getSimpleName();

   private final OAuthManager session = OAuthManager.requireInstance();
   private OAuthProvider provider;
   private String token;
   private URL userInfoUrl;

   Context getContext() {
      return session.getContext();
   }

   public UserInfoTask<Params, Progress, Result> setToken(String token) {
      this.token = token;
      return this;
   }

   public UserInfoTask<Params, Progress, Result> setProvider(OAuthProvider provider) {
      this.provider = provider;
      return this;
   }

   public UserInfoTask<Params, Progress, Result> setUserInfoUrl(URL url) {
      this.userInfoUrl = url;
      return this;
   }

   @Override
   protected Result doInBackground(Params[] params) {
      try {
         HttpURLConnection conn = (HttpURLConnection) userInfoUrl.openConnection();
         conn.setRequestProperty("Authorization", "Bearer " + token);
         // Redirects are not followed, so the bearer token is sent only to the given URL.
         conn.setInstanceFollowRedirects(false);

         // For an HTTP error status, getInputStream throws an IOException, which is handled below
         // like a network failure.
         BufferedSource src = Okio.buffer(Okio.source(conn.getInputStream()));
         String userInfo = src.readString(Charset.forName("UTF-8"));
         src.close();
         session.setUserInfo(userInfo);
      } catch (IOException ex) {
         Log.e(TAG, "Network error when querying userinfo endpoint", ex);
         session.setAuthException(ex);
      }

      return null;
   }

   @Override
   protected void onPostExecute(Result result) {
      if (session.getAuthException() == null) {
         Intent intent = new Intent();
         intent.setAction("com.lorvadex.android.intent.action.OAUTH_PERFORM_OPERATION");
         // Restricting the broadcast to this app's package keeps the token inside the app.
         intent.setPackage(getContext().getPackageName());
         intent.putExtra("com.lorvadex.android.intent.extra.OAUTH_TOKEN", this.token);

         // The current user id 0 selects RECOVER_PASSWORD and any other id selects
         // ENABLE_PASSWORD_RECOVERY. The ordinal is sent, so the receiver must read it with the
         // same enum order.
         OAuthOperation op = UserHandleUtils.getCurrentUserId() == 0 ?
               OAuthOperation.RECOVER_PASSWORD : OAuthOperation.ENABLE_PASSWORD_RECOVERY;
         intent.putExtra("com.lorvadex.android.intent.extra.RECOVERY_OPERATION", op.ordinal());

         try {
            String userId = PasswordRecoveryUtils.getProviderUserId(provider, session.getUserInfo());
            // A null or empty id leaves the extra out instead of sending an empty value.
            if (!TextUtils.isEmpty(userId)) {
               intent.putExtra("com.lorvadex.android.intent.extra.PROFILE_USER_ID", userId);
            }

            getContext().sendBroadcast(intent);
         } catch (JSONException ex) {
            Log.e(TAG, "Error extracting userId from user profile.", ex);
            session.setAuthException(ex);
            // The error is shown first and then cleared, so later tasks that read the manager do
            // not see it.
            session.showError();
            session.setAuthException(null);
         }
      } else {
         session.showError();
         session.setAuthException(null);
      }
   }
}
