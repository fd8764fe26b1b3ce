/*
 * Checks a server for a newer app build and can download its package, reporting every step through
 * one UpdateListener. checkForUpdate starts a background UpdateTask, but only when a listener is
 * set. The task fetches getUpdateUrl, parses the reply into AppUpdate and compares its minimum and
 * latest version codes with the installed one. A newer build leads to onUpdateNeeded or
 * onNoUpdateNeeded. The task starts the download itself when the info asks for auto-download, and
 * Downloader progress and completion reach the same listener.
 */
package ir.melnovio.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import ir.melnovio.model.AppUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UpdateChecker {
    private Context context;
    /**
     * Set while a check runs, which stops checkForUpdate from starting a second one until onResult
     * clears it.
     */
    private UpdateTask task;
    /**
     * Result of the last parse, which may be null. It is kept between checks and read by the
     * download and version helpers.
     */
    private AppUpdate versionInfo;
    /**
     * Set to 1 by applyResult when the update info asks for auto-download, otherwise 0.
     */
    private int autoDownloadFlag = 0;
    private UpdateListener listener;
    private Downloader downloader;

    public UpdateChecker(Context context) {
        this.context = context;
        setupDownloader();
    }

    /**
     * Falls back to an empty name when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lines are appended without separators, so a multi-line body arrives as one string. The
     * status code is read but not compared. For an error status getInputStream throws IOException,
     * which checkUpdate turns into result 2.
     */
    private String download(String string) throws IOException {
        URL url = new URL(string);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
        connection.getResponseCode();

        BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        StringBuilder payload = new StringBuilder();

        while ((line = input.readLine()) != null) {
            payload.append(line);
        }
        input.close();
        return payload.toString();
    }

    private void setupDownloader() {
        downloader = new Downloader();
        // Each relay checks listener because the screen may clear it at any time. A download error
        // is reported as onStatus(3) with the below-minimum flag.
        downloader.setListener(new Downloader.DownloadListener() {
            @Override
            public void onCancel(String url) {

            }

            @Override
            public void onProgress(float percent) {
                if (listener != null)
                    listener.onProgress(percent);
            }

            @Override
            public void onByteProgress(long progress) {
                if (listener != null)
                    listener.onBytesDownloaded(progress);
            }

            @Override
            public void onComplete(File file, boolean isAlreadyDownloaded) {
                if (listener != null)
                    listener.onFileDownloaded(file);
            }

            @Override
            public void onError(Exception e) {
                if (listener != null)
                    listener.onStatus(3, isBelowMinVersion());
            }

        });
    }

    private boolean isBelowMinVersion() {
        // Stays false until update info exists. Installed 40 against a minimum of 42 gives true.
        return versionInfo != null && getVersionCode() < versionInfo.getMinVersionCode();
    }

    public void checkForUpdate() {
        // While a download runs, the current progress is reported instead of checking again.
        // Otherwise a check starts only when a listener is set and no task is running.
        if (downloader.isDownloading()) {
            listener.onDownloadReady(versionInfo, isBelowMinVersion(), downloader.getProgress());
        } else if (listener != null && task == null) {
            task = new UpdateTask();
            task.execute();
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void promptUpdate(boolean decision) {
        // A true decision records the current update as dismissed through AppUpdate, and false
        // does nothing.
        if (decision && versionInfo != null) {
            versionInfo.markUpdateDismissed(context);
        }
    }

    public boolean isAutoDownload() {
        return this.autoDownloadFlag != 0;
    }

    public void startDownload() {
        // Does nothing without update info or without both storage permissions;
        // getMissingPermissions lists what to request.
        if (versionInfo != null && hasAllPermissions())
            downloader.download(versionInfo.getApkLink());
    }

    public boolean hasAllPermissions() {
        return getMissingPermissions().size() == 0;
    }

    public List<String> getMissingPermissions() {
        // Collects whichever of read and write external storage is not granted, and an empty list
        // lets startDownload proceed.
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    public void cancelDownload() {
        downloader.cancel();
    }

    public int getVersionCode() {
        // Returns 0 when the lookup fails, so any positive published version code counts as newer.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getCurrentVersionName() {
        return getVersionName(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Subclasses override this to give the address UpdateTask fetches.
     */
    protected String getUpdateUrl() {
        return "";
    }

    public interface UpdateListener {
        /**
         * Receives result 1 or 2 from onResult and 3 after a download error; the flag passed is
         * isBelowMinVersion.
         */
        void onStatus(int status, boolean isNewUpdateAvailable);

        void onProgress(float percent);

        void onBytesDownloaded(long progress);

        void onUpdateNeeded(AppUpdate versionInfo);

        void onNoUpdateNeeded(AppUpdate versionInfo);

        void onDownloadReady(AppUpdate versionInfo, boolean isUpdateRequired, float progress);

        void onFileDownloaded(File file);

        void onUpToDate();

        /**
         * Called from the background thread inside checkUpdate, before the version comparison,
         * unlike the others, which run on the main thread.
         */
        void onInfoReceived(AppUpdate versionInfo);
    }

    /**
     * AsyncTask that fetches and compares in the background, then dispatches the result code on
     * the main thread.
     */
    private class UpdateTask extends AsyncTask<Void, Integer, Integer> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 0: newer version available, 1: no update info read, 2: error, 3: up to date
        protected Integer checkUpdate(Void... voids) {
            try {
                String string = download(getUpdateUrl());
                if (string != null) {
                    versionInfo = AppUpdate.fromJson(string);
                    if (versionInfo != null) {
                        if (listener != null)
                            listener.onInfoReceived(versionInfo);
                        if (versionInfo.getMinVersionCode() > getVersionCode())
                            return 0;
                        if (versionInfo.getLastVersionCode() > getVersionCode())
                            return 0;
                        return 3;
                    } else {
                        return 1;
                    }
                } else {
                    task = null;
                    return null;
                }
            } catch (Exception e) {
                Log.e("***", "******* Check for Update error");
                this.error = e;
                return 2;
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return this.checkUpdate(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }

        protected void onResult(Integer result) {
            // task is cleared only after the callbacks, so a checkForUpdate made inside one of
            // them starts no new task.
            switch (result) {
                case 0:
                    applyResult();
                    break;
                case 1:
                case 2:
                    if (listener != null)
                        listener.onStatus(result, isBelowMinVersion());
                    break;
                case 3:
                    if (listener != null)
                        listener.onUpToDate();
                    break;
            }
            task = null;
        }

        private void applyResult() {
            // The below-minimum case goes to onUpdateNeeded and any other newer build goes to
            // onNoUpdateNeeded. The download flag is stored first, so an auto-download starts even
            // when no listener is left.
            if (versionInfo != null) {
                autoDownloadFlag = versionInfo.isAutoDownload() ? 1 : 0;
            }
            // The screen that asked may have been left and cleared the listener.
            if (listener != null && isBelowMinVersion()) {
                listener.onUpdateNeeded(versionInfo);
            } else if (listener != null) {
                listener.onNoUpdateNeeded(versionInfo);
            }

            if (autoDownloadFlag != 0)
                startDownload();
        }
    }
}
