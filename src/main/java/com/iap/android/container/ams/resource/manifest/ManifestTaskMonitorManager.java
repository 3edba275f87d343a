/*
 * Tracks each manifest load in a ManifestTask keyed by manifest URL: the manifest's own status,
 * its sync and async sub-file lists, and each sub-file's result. Events can come from any thread
 * and in any order. task() creates a task on first use, so an event for an unseen URL still lands
 * somewhere. Once both the sync and async phases have ended, summariseWhenDone logs one summary
 * line per task.
 */
package com.iap.android.container.ams.resource.manifest;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one task per manifest URL and logs its summary once its sub-files are all done.
 */
public final class ManifestTaskMonitorManager {
    private static final String TAG = "ManifestTaskMonitor";

    public static final class ManifestTask {
        /** "start", "success" or "fail" for the manifest itself. */
        public volatile String manifestStatus = "start";
        public List<String> sync;
        public List<String> async;
        /** Each sub-file that was fetched, true on success. */
        public final Map<String, Boolean> subFiles = new ConcurrentHashMap<>();
        public boolean syncEnded;
        public boolean asyncEnded;
        public boolean summarised;
    }

    public static final Map<String, ManifestTask> tasks = new ConcurrentHashMap<>();

    public static void onManifestDataStart(String url) {
        // Starting replaces any task already under the URL, so a reload begins with no results.
        tasks.put(url, new ManifestTask());
    }

    public static void onManifestDataSuccess(String url) {
        task(url).manifestStatus = "success";
    }

    public static void onManifestDataFail(String url) {
        task(url).manifestStatus = "fail";
        Log.w(TAG, "manifest failed: " + url);
    }

    public static void onSubFilesStart(String url, List<String> sync, List<String> async) {
        ManifestTask task = task(url);
        // Locking the task makes the flag updates and the summarised check one step. Ends arriving
        // on two threads therefore log at most one summary.
        synchronized (task) {
            task.sync = sync;
            task.async = async;
            // A null list means that phase has nothing to wait for, so it counts as ended at once.
            // If both lists are null, the summary is logged right here.
            task.syncEnded = sync == null;
            task.asyncEnded = async == null;
            summariseWhenDone(url, task);
        }
    }

    public static void onSingleSyncSubFileSuccess(String url, String fileUrl) {
        // Results go into the concurrent map without the task lock. A result recorded after the
        // summary is logged is not reported.
        task(url).subFiles.put(fileUrl, true);
    }

    public static void onSyncSubFileError(String url, String fileUrl) {
        task(url).subFiles.put(fileUrl, false);
    }

    public static void onSingleAsyncSubFileSuccess(String url, String fileUrl) {
        task(url).subFiles.put(fileUrl, true);
    }

    public static void onAsyncSubFileError(String url, String fileUrl) {
        task(url).subFiles.put(fileUrl, false);
    }

    public static void onSyncSubFilesEnd(String url, List<String> urls) {
        ManifestTask task = task(url);
        synchronized (task) {
            task.syncEnded = true;
            summariseWhenDone(url, task);
        }
    }

    public static void onAsyncSubFilesEnd(String url, List<String> urls) {
        ManifestTask task = task(url);
        synchronized (task) {
            task.asyncEnded = true;
            summariseWhenDone(url, task);
        }
    }

    /**
     * Synchronized on the class, so two threads asking for a new URL at once share one task
     * instead of each putting its own.
     */
    private static synchronized ManifestTask task(String url) {
        ManifestTask task = tasks.get(url);
        if (task == null) {
            task = new ManifestTask();
            tasks.put(url, task);
        }
        return task;
    }

    private static void summariseWhenDone(String url, ManifestTask task) {
        // Returns until both phases have ended, and after the first summary.
        if (!task.syncEnded || !task.asyncEnded || task.summarised) {
            return;
        }
        task.summarised = true;
        int failed = 0;
        // For example, results {a:true, b:false, c:false} give fetched=3 failed=2.
        for (boolean success : task.subFiles.values()) {
            failed += success ? 0 : 1;
        }
        Log.i(TAG, "manifest " + url + " " + task.manifestStatus + ": sub-files sync=" + size(task.sync) + " async="
                + size(task.async) + " fetched=" + task.subFiles.size() + " failed=" + failed);
    }

    private static int size(List<String> urls) {
        return urls == null ? 0 : urls.size();
    }
}
