/*
 * Downloads one file at a time from a URL into a directory, by default the public Downloads
 * folder, on an AsyncTask. It reports progress, completion, cancellation and errors to a listener.
 * download creates a DownloadTask and wraps its events in an inner listener that records progress
 * and forwards to the caller, then clears the task on completion or error so a new download can
 * start. DownloadTask first reads only the content length and skips the transfer when a same-named
 * file of that size exists. Otherwise it streams the body, and its null-or-Exception result is
 * mapped to callbacks in deliverResult.
 */
package ir.melnovio.util;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {

    /**
     * Every forwarding call checks this for null, so it may stay unset.
     */
    private DownloadListener listener;

    /**
     * Non-null while a download runs, and download ignores new requests until it is cleared.
     */
    private DownloadTask task;

    /**
     * Last reported fraction, from 0 to 1 when the size is known, and reset to 0 after completion
     * or error.
     */
    private float progress;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(String url) {
        download(url, null);
    }

    public void download(String url, File dir) {
        if (url != null && !"".equals(url)) {
            // A second call while a task exists is ignored, not queued.
            if (task == null) {
                // A null dir or a path that is not an existing directory falls back to the public
                // Downloads folder, so only that folder can be missing below.
                if (dir == null || !dir.isDirectory()) {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                task = new DownloadTask(url, dir);

                task.setListener(new DownloadListener() {
                    @Override
                    public void onCancel(String url) {
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Stored before the listener check so getProgress stays current even with
                        // no listener.
                        Downloader.this.progress = progress;

                        // Once cancel() has cleared task, any events still arriving from the old
                        // task are not forwarded.
                        if (task != null && listener != null) {
                            listener.onProgress(progress);
                        }
                    }

                    @Override
                    public void onByteProgress(long bytes) {
                        if (task != null && listener != null) {
                            listener.onByteProgress(bytes);
                        }
                    }

                    @Override
                    public void onComplete(File file, boolean isAlreadyDownloaded) {
                        if (task != null && listener != null) {
                            listener.onComplete(file, isAlreadyDownloaded);
                            task.cancel(true);
                        }

                        // Clearing the task lets the next download call start and makes
                        // isDownloading false.
                        task = null;

                        progress = 0;
                    }

                    @Override
                    public void onError(Exception e) {
                        if (task != null && listener != null) {
                            task.cancel(true);
                            listener.onError(e);
                        }

                        task = null;

                        progress = 0;
                    }
                });

                // doInBackground runs on a worker thread, and progress and result callbacks come
                // back on the main thread.
                task.execute();
            }
        }
    }

    public boolean isDownloading() {
        // A task that was cancelled but is still referenced does not count as downloading.
        return task != null && !task.isCancelled();
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public float getProgress() {
        return progress;
    }

    public interface DownloadListener {
        public void onCancel(String url);
        public void onProgress(float progress);
        public void onByteProgress(long bytes);
        public void onComplete(File file, boolean isAlreadyDownloaded);
        public void onError(Exception e);
    }

    static class DownloadTask extends AsyncTask<Void, Object, Exception> {

        protected DownloadListener listener;

        protected String url;

        protected File file;

        public DownloadTask(String url, File dir) {
            // download always passes a directory, so this fallback only matters for direct
            // construction.
            this.file = dir == null ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) : dir;
            this.url = url;
        }

        public static String getFileName(String url) {
            if (url != null) {
                return url.substring(url.lastIndexOf('/') + 1, url.length());
            }
            return null;
        }

        public static boolean isAlreadyDownloaded(File file, long totalSize)
        {
            // A size of -1 from an unknown content length never equals a file length, so such
            // files are always fetched again.
            return file.exists() && file.length() == totalSize;
        }


        protected Exception downloadFile(Void ... x) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL fileUrl = new URL(url);
                String name = getFileName(url);
                String address = file.getAbsolutePath();
                // file changes from the directory to the target file, and deliverResult later
                // reports this full path.
                file = new File(address + File.separator + name);

                URLConnection connection = fileUrl.openConnection();
                // 20000 ms is a 20-second connect timeout for this first connection. This
                // connection only supplies the size and is released once it is read; the body is
                // read through the separate stream from openStream().
                connection.setConnectTimeout(20000);
                connection.connect();

                // -1 when the server gives no length.
                int fileLength = connection.getContentLength();
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();

                if (!isAlreadyDownloaded(file, fileLength)) {
                    input = new BufferedInputStream(fileUrl.openStream());
                    output = new FileOutputStream(file);

                    byte data[] = new byte[4096];

                    long total = 0;

                    int count;

                    while ((count = input.read(data)) != -1) {
                        // Cancellation is checked once per chunk, so it takes effect after the
                        // current read returns. The partial file stays on disk, and its differing
                        // length makes the next attempt download it again.
                        if (isCancelled()) {
                            output.flush();
                            output.close();
                            input.close();

                            return new DownloadCanceledException();
                        }

                        total += count;

                        // Fraction when the size is known, byte count otherwise
                        publishProgress(fileLength != -1 ? (Object) (float) ((double) total / fileLength) : (Object) total);

                        output.write(data, 0, count);

                        output.flush();
                    }

                    output.flush();

                    output.close();

                    input.close();

                    // null tells deliverResult the transfer finished normally.
                    return null;

                } else {
                    // Returned rather than thrown so deliverResult reports completion with
                    // isAlreadyDownloaded true.
                    return new AlreadyDownloadedException();
                }
            }  catch (FileNotFoundException e) {
                return e;
            } catch (Exception e) {
                return e;
            } finally {
                // Closes what a failed read or write left open; a second close after a normal end does nothing.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
        }

        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Called from onPostExecute on the main thread. Any exception other than the two markers,
         * including a bad URL or an I/O failure, reaches onError.
         */
        protected void deliverResult(Exception result) {
            if (listener != null) {
                if (result == null) {
                    listener.onComplete(file, false);
                } else if (result instanceof AlreadyDownloadedException) {
                    listener.onComplete(file, true);
                } else if (result instanceof DownloadCanceledException) {
                    listener.onCancel(url);
                } else {
                    listener.onError(result);
                }
            }
        }

        @Override
        protected Exception doInBackground(Void ... unused) {
            return downloadFile(unused);
        }

        @Override
        protected void onPostExecute(Exception result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            if (listener != null) {
                // The type tells the two progress forms apart: a Float is a fraction, and a Long
                // is a byte count when the size is unknown.
                if (progress[0] instanceof Float) {
                    listener.onProgress((float) progress[0]);
                } else {
                    listener.onByteProgress((long) progress[0]);
                }
            }
        }

        /**
         * Only returned as a result marker, never thrown.
         */
        protected class AlreadyDownloadedException extends Exception {

            @Override
            public String getMessage() {
                return "Already downloaded";
            }
        }

        protected class DownloadCanceledException extends Exception {

            @Override
            public String getMessage() {
                return "Download canceled";
            }
        }
    }
}
