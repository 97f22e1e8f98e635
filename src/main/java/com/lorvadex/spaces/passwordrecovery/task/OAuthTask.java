/*
 * Runs one phase of an OAuth flow, chosen by the action of the Intent passed to setIntent, and
 * drives progress display, provider selection and configuration through the shared OAuthManager.
 * setIntent and setCallback must both be called before execute, because onPreExecute reads the
 * action, provider type and space id from the intent and onPostExecute calls the callback without
 * a null check. The start action loads the configuration and then a client id on the worker
 * thread. The result action creates the authorization service there. The cancelled action does no
 * background work and only reaches the callback, but its intent must still carry a provider type
 * and a space id.
 */
package com.lorvadex.spaces.passwordrecovery.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;

public final class OAuthTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

   private OAuthManager session = OAuthManager.requireInstance();
   private Intent intent;
   private String action;
   private OAuthProvider provider;
   private int spaceId;
   /**
    * Invoked on the UI thread from onPostExecute, once per execution, with the method that matches
    * the intent's action.
    */
   private Callback callback;

   public interface Callback {

      void onAuthStarted();

      void onAuthResult(OAuthProvider provider, int spaceId);

      void onAuthCancelled();
   }

   public OAuthTask<Params, Progress, Result> setIntent(Intent intent) {
      this.intent = intent;
      return this;
   }

   public OAuthTask<Params, Progress, Result> setCallback(Callback callback) {
      this.callback = callback;
      return this;
   }

   @Override
   protected void onPreExecute() {
      String action = intent.getAction();
      String providerType = intent.getStringExtra("com.lorvadex.android.intent.extra.OAUTH_PROVIDER_TYPE");
      // -1 is both the default for an absent extra and the rejected value, so a missing id and an
      // explicit -1 fail the same way.
      int spaceId = intent.getIntExtra("com.lorvadex.android.intent.extra.SPACE_ID", -1);

      if (TextUtils.isEmpty(action) || TextUtils.isEmpty(providerType) || spaceId == -1) {
         // Thrown from onPreExecute, which runs on the calling thread inside execute, so
         // doInBackground is never started.
         throw new IllegalArgumentException("Invalid arguments provided.");
      }

      this.action = action;
      // The lookup result is stored without a null check and is handed to the manager and the
      // callback as it is.
      this.provider = OAuthProvider.findByAccountType(session.getContext(), providerType);
      this.spaceId = spaceId;

      // Actions other than start and result show no progress here.
      switch (this.action) {
         case "com.lorvadex.android.intent.action.OAUTH_START":
            session.showProgress(R.string.fragment_password_recovery_loading_authentication_text);
            break;
         case "com.lorvadex.android.intent.action.OAUTH_RESULT":
            // Any progress shown earlier is hidden before the wait text is shown, so only one
            // indicator is visible.
            session.hideProgress();
            session.showProgress(R.string.fragment_password_recovery_wait_text);
            break;
      }
   }

   @Override
   protected Result doInBackground(Params[] params) {
      // For any other action, including cancelled, nothing runs on the worker thread and null is
      // returned.
      switch (this.action) {
         case "com.lorvadex.android.intent.action.OAUTH_START":
            // Order matters: the provider is selected first, and each await blocks this worker
            // thread until the previous step has finished or failed.
            session.selectProvider(this.provider, this.spaceId);
            session.initializeConfiguration();
            session.awaitConfiguration();
            // A failed discovery leaves no configuration to register a client with.
            if (session.getAuthException() == null) {
               session.resolveClientId();
               session.awaitClientInitialization();
            }
            break;
         case "com.lorvadex.android.intent.action.OAUTH_RESULT":
            session.selectProvider(this.provider, this.spaceId);
            session.createAuthorizationService();
            break;
      }

      return null;
   }

   @Override
   protected void onPostExecute(Result result) {
      switch (this.action) {
         case "com.lorvadex.android.intent.action.OAUTH_START":
            // Runs on the UI thread after both awaits have returned, before the callback learns
            // that authentication started.
            session.prepareAuthorization();
            callback.onAuthStarted();
            break;
         case "com.lorvadex.android.intent.action.OAUTH_RESULT":
            callback.onAuthResult(this.provider, this.spaceId);
            break;
         case "com.lorvadex.android.intent.action.OAUTH_CANCELLED":
            callback.onAuthCancelled();
            break;
      }
   }
}
