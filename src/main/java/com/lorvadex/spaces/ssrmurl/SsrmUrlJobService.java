/*
 * Fetches recommended-space URLs as a scheduled background job and hands them to SsrmUrlManager.
 * Each started job gets a FetchUrlsTask that builds the request URL, sends a GET through a private
 * Volley queue and blocks for the reply on a pool thread. The result goes back on the main thread,
 * where the URLs are delivered under the job id and the job is finished. runningJobs ties job ids
 * to tasks so a stop request can cancel the matching task.
 */
package com.lorvadex.spaces.ssrmurl;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.util.SparseArray;

import timber.log.Timber;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorvadex.android.spaceapplibrary.LinkExtractor;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.spaces.features.DeviceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SsrmUrlJobService extends JobService {

    private static final String TAG = SsrmUrlJobService.class.getSimpleName();
    /**
     * SsrmUrlManager uses this component to build the JobInfo, so it must name this class.
     */
    public static final ComponentName SERVICE_COMPONENT = new ComponentName("com.lorvadex.spaces", "com.lorvadex.spaces.ssrmurl.SsrmUrlJobService");
    /**
     * Holds the in-flight task for each job id; an entry is removed when its task completes or its
     * job is stopped.
     */
    private SparseArray<FetchUrlsTask> runningJobs;

    public SsrmUrlJobService() {
        super();
        runningJobs = new SparseArray<>();
    }

    /**
     * Returning true tells the scheduler the work goes on off the main thread; the job stays open
     * until onFetchComplete calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        FetchUrlsTask task = new FetchUrlsTask(jobParams);

        runningJobs.put(jobParams.getJobId(), task);
        // The thread-pool executor lets several jobs fetch at once instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * cancel(true) interrupts the blocked fetch, and a cancelled AsyncTask skips onPostExecute, so
     * nothing is delivered and jobFinished is not called; returning true asks the scheduler to
     * retry.
     */
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        FetchUrlsTask task = runningJobs.get(jobParams.getJobId());
        if(task != null) {
            task.cancel(true);
            runningJobs.remove(jobParams.getJobId());
        }

        return true;
    }

    private class FetchUrlsTask extends AsyncTask<Void, Void, Boolean> {
        JobParameters jobParams;
        List<String> urls;

        @Override
        protected Boolean doInBackground(Void... param) {
            return fetchUrls(param);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onFetchComplete(success);
        }

        public FetchUrlsTask(JobParameters params) {
            super();
            jobParams = params;
            urls = new ArrayList<>();
        }


        protected Boolean fetchUrls(Void... params) {
            RequestQueue requestQueue = Volley.newRequestQueue(SsrmUrlJobService.this);
            String deviceParamString = new DeviceParams().toString();

            // An empty or unset property falls back to the built-in default host.
            String host = SystemPropertyUtils.getProperty("persist.sys.ssrm_server", "");
            String url = "https://" + (host.isEmpty() ? "ssrm.vendor.example" : host)
                    + "/api/v2/device/spaces/recommended?layout=grid";
            url += "&cols=4";
            url += "&rows=2";
            url += "&view=featured";
            // The device parameter string is appended verbatim, with no separator added here.
            if(!deviceParamString.isEmpty()) {
                url += deviceParamString;
            }

            RequestFuture<String> future = RequestFuture.newFuture();
            Timber.d("loading ssrm from: " + url);
            // The future serves as both the success and the error listener, so its get() returns
            // the body or throws.
            StringRequest request = new StringRequest(Request.Method.GET, url, future, future);
            requestQueue.add(request);

            try {
                // Waits at most 30 seconds; on success the extracted links replace the empty list
                // from the constructor.
                String response = future.get(30, TimeUnit.SECONDS);
                urls = LinkExtractor.extractLinks(response);
            } catch (InterruptedException e) {
                Timber.w("Job interrupted, will reschedule");
                return false;
            } catch (ExecutionException | TimeoutException e) {
                Timber.w("Unable to contact Ssrm, using default url");
                return true;
            } finally {
                // Each fetch builds its own queue, so it is stopped on every exit path to release
                // its threads.
                requestQueue.stop();
            }

            return true;
        }

        /**
         * Runs on the main thread. For example, true for job 3 delivers the urls under id 3 and
         * finishes without rescheduling, while false only finishes with rescheduling.
         */
        protected void onFetchComplete(Boolean result) {
            int jobId = jobParams.getJobId();
            if (result) {
                Timber.d("received urls: " + urls);
                SsrmUrlManager.getInstance(SsrmUrlJobService.this).deliverUrls(jobId, urls);
            }
            runningJobs.remove(jobId);
            SsrmUrlJobService.this.jobFinished(jobParams, !result);
        }

    }
}
