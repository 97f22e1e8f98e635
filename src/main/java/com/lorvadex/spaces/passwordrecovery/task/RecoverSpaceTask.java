/*
 * Posts the given Bundle extras to the server's space recovery endpoint for one registration id,
 * using a Retrofit RestAdapter built anew on each run. setServerUrl, setRegId and setExtras must
 * be called before execute. On failure the RetrofitError is stored as the shared OAuthManager's
 * auth exception. onPostExecute then shows that error on the UI thread and clears it.
 */
package com.lorvadex.spaces.passwordrecovery.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonElement;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;

import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public final class RecoverSpaceTask<Params, Progress, Result>
      extends AsyncTask<Params, Progress, Result> {

   private static final String TAG = RecoverSpaceTask.class.getSimpleName();

   private String serverUrl;
   private String regId;
   private Bundle extras;

   interface IUserService {

      /**
       * regId fills the path segment, and the map body is serialized by the adapter's converter.
       */
      @POST("/api/v3/user/spaces/{regId}/recover")
      JsonElement requestSpaceRecovery(@Path("regId") String regId, @Body BundleParams extras);
   }

   public RecoverSpaceTask<Params, Progress, Result> setServerUrl(String serverUrl) {
      this.serverUrl = serverUrl;
      return this;
   }

   public RecoverSpaceTask<Params, Progress, Result> setRegId(String regId) {
      this.regId = regId;
      return this;
   }

   public RecoverSpaceTask<Params, Progress, Result> setExtras(Bundle extras) {
      this.extras = extras;
      return this;
   }

   @Override
   protected Result doInBackground(Params[] params) {
      RestAdapter adapter = new RestAdapter.Builder()
         .setEndpoint(serverUrl)
         .setLogLevel(RestAdapter.LogLevel.FULL)
         .build();
      IUserService service = adapter.create(IUserService.class);
      BundleParams extras = new BundleParams(this.extras);

      try {
         // This is a synchronous call that blocks the worker thread, and HTTP error statuses and
         // network failures both arrive as RetrofitError.
         JsonElement root = service.requestSpaceRecovery(regId, extras);
         Log.d(TAG, "requestSpaceRecovery() response=" + root.toString());
      } catch (RetrofitError e) {
         Log.e(TAG, "Server error when attempting to recover space", e);
         OAuthManager.requireInstance().setAuthException(e);
      }

      return null;
   }

   @Override
   protected void onPostExecute(Result result) {
      OAuthManager session = OAuthManager.requireInstance();

      // Any exception present on the manager, not only one set above, is shown and then cleared so
      // that it is not reported twice.
      if (session.getAuthException() != null) {
         session.showError();
         session.setAuthException(null);
      }
   }

   /**
    * Copies each Bundle key as a string entry, and Bundle.getString yields null for a value that
    * is not a String.
    */
   private static final class BundleParams extends HashMap<String, String> {

      public BundleParams(Bundle extras) {
         super();

         for (String key : extras.keySet()) {
            put(key, extras.getString(key));
         }
      }
   }
}
