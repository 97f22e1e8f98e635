/*
 * Keeps the app's single store of recommended URLs and schedules the jobs that fill it.
 * scheduleFetch files an optional callback under a fresh job id, and SsrmUrlJobService later calls
 * deliverUrls with that id, which replaces the stored list, marks it loaded and fires the callback
 * once.
 */
package com.lorvadex.spaces.ssrmurl;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SsrmUrlManager implements SsrmUrlSource {

    private static SsrmUrlManager instance;

    /**
     * The context is used only on the first call, to obtain the JobScheduler.
     */
    public static SsrmUrlManager getInstance(Context context) {
        if(instance == null) {
            instance = new SsrmUrlManager((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
        }

        return instance;
    }

    private int nextJobId;
    private JobScheduler jobScheduler;
    private SparseArray<SsrmUrlCallback> callbacks;
    private List<String> urls;
    private boolean loaded;

    private SsrmUrlManager(JobScheduler js) {
        super();
        urls = new ArrayList<>();
        callbacks = new SparseArray<>();
        jobScheduler = js;
        loaded = false;
    }


    @Override
    public int scheduleFetch(SsrmUrlCallback callback) {
        // Ids start at 0 and rise by one per call, so the first two fetches get 0 and 1.
        int id = nextJobId;
        if (callback != null) {
            callbacks.put(id, callback);
        }

        JobInfo.Builder builder = new JobInfo.Builder(id, SsrmUrlJobService.SERVICE_COMPONENT);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobScheduler.schedule(builder.build());

        nextJobId++;

        return id;
    }

    /**
     * The stored callback fires at most once; removing it means a repeated delivery for the same
     * id reaches no one.
     */
    public void deliverUrls(int jobId, List<String> urls) {
        this.urls = urls;
        loaded = true;
        SsrmUrlCallback callback = callbacks.get(jobId);
        if (callback != null) {
            callback.onUrlsReceived(this.urls);
        }
        callbacks.remove(jobId);
    }


    @Override
    public List<String> getUrls() {
        return urls;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }
}
