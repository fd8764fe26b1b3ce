/*
 * Saves pictures for a goods id under the public Pictures directory as speed_<id>.jpg or
 * speed_<id>.<n>.jpg, and sends each one as a multipart JPEG POST. upload makes one uploader per
 * file path, adds it to a static list and calls startNextUpload. That method executes the first
 * idle entry, but only when no entry is busy. execute starts an UploadThread, and its running flag
 * is what isRequesting reports. The thread calls a wrapping listener that forwards each event and
 * asks for the next upload after a success, a failure or an HTTP error. A success also renames the
 * file with a marker so that retryPending skips it.
 */
package ir.melnovio.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import ir.melnovio.util.AppHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Queues picture uploads and runs them one at a time.
 */
public class PictureUploader extends ApiRequest {
    /**
     * Shared by all uploaders and created lazily by getInstances. It holds queued and running
     * uploads, and an entry is removed only when its upload succeeds.
     */
    private static List<PictureUploader> uploaders;
    /**
     * Absolute path of the JPEG to send. upload compares it to find an uploader that is already
     * queued for the same file.
     */
    private String filePath;
    private String serverUrl;
    private UploadListener uploadListener;
    private RequestCallback requestCallback;
    private HandlerHolder.UploadHandler uploadHandler;
    /**
     * Replaced on each execute. Its running flag is the only thing isRequesting reads.
     */
    private UploadThread uploadThread;

    public PictureUploader(Context context) {
        super(context);
    }

    /**
     * Saves the bitmap under the next free name for goodsId, then queues that file the same way
     * upload does.
     */
    public static PictureUploader uploadBitmap(Context context, int goodsId, Bitmap bitmap, UploadListener uploadListener) {
        String pictureName = nextFileName(goodsId);
        AppHelper.saveBitmapAsJpeg(context, bitmap, pictureName);

        return upload(context, goodsId, pictureName, uploadListener);
    }

    public static PictureUploader upload(Context context, final int goodsId, final String filePath, final UploadListener uploadListener) {
        // A later call for the same path gets the existing uploader back. The file is not queued
        // again, and the new listener is not attached.
        for (PictureUploader instance : getInstances()) {
            if (instance.filePath != null && instance.filePath.equals(filePath)) {
                instance.isRequesting();

                return instance;
            }
        }

        final PictureUploader uploader = new PictureUploader(context);
        final File imageFile = new File(filePath);

        // A missing file yields a fresh uploader that is neither initialized nor added to the
        // queue, so nothing is sent and no listener is called.
        if (!imageFile.exists()) {
            return uploader;
        }

        // Wraps the caller's listener so that each finished upload, whether it failed or not,
        // moves the queue on through startNextUpload. These methods are called from the upload
        // thread.
        UploadListener listener = new UploadListener() {
            @Override
            public void onProgress(float progress) {
                uploadListener.onProgress(progress);
            }

            @Override
            public void onError(Exception e) {
                uploadListener.onError(e);
                startNextUpload();
            }

            @Override
            public void onSuccess(String url) {
                markProcessed(filePath);
                // Removed before startNextUpload runs because this uploader's thread still reports
                // running until doUpload returns, and a busy entry would stop the scan.
                getInstances().remove(uploader);
                uploadListener.onSuccess(url);
                startNextUpload();
            }

            @Override
            public void onHttpError(String body, int code) {
                uploadListener.onHttpError(body, code);
                startNextUpload();
            }
        };

        uploader.initialize(getBaseUrl() + "/moto/UploadPicture?goodsId=" + goodsId, filePath, listener, new RequestCallback() {
            @Override
            public void showRetryDialog(View.OnClickListener listener) {

            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onException(Exception exception) {

            }

            @Override
            public void onServerError(String body, int code, String url) {

            }

            @Override
            public void showMessage(View.OnClickListener listener) {

            }

            @Override
            public void onRefreshed(ApiRequest request) {

            }
        });

        // Added only after initialize, so startNextUpload sees uploaders that already have their
        // path, listener and URL set.
        getInstances().add(uploader);
        startNextUpload();

        return uploader;
    }

    private PictureUploader initialize(String url, String filePath, UploadListener uploadListener, RequestCallback requestCallback) {
        this.uploadHandler = new HandlerHolder.UploadHandler(uploadListener);
        this.filePath = filePath;
        this.uploadListener = uploadListener;
        this.requestCallback = requestCallback;
        this.serverUrl = url;

        return this;
    }

    /**
     * Matches names by the text before the first dot: speed_12.3.jpg splits to speed_12, which
     * gives 12. Marked files such as speed_12.3.ouwydfbwuhh.jpg are listed too. A name that does
     * not parse keeps index at -1, so it is listed only when goodsId is -1.
     */
    public static ArrayList<File> listPictureFiles(int goodsId) {
        ArrayList<File> pictureFiles = new ArrayList<>();
        File pictureDirectory = new File(getPicturesDir());
        File[] files = pictureDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("speed_")) {
                    int index = -1;
                    String[] splitName = file.getName().split("\\.");

                    try {
                        index = Integer.valueOf(splitName[0].replace("speed_", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (goodsId == index) {
                        pictureFiles.add(file);
                    }
                }
            }
        }

        return pictureFiles;
    }

    private void startUpload(String imagePath, HandlerHolder.UploadHandler uploadHandler) {
        // A new thread is made for each call. The listener must be set before start because
        // doUpload reads it on that thread.
        uploadThread = new UploadThread(serverUrl, imagePath, uploadHandler);
        uploadThread.setListener(uploadListener);
        uploadThread.start();
    }

    public static boolean isProcessed(File file) {
        // True for files that markProcessed renamed after a successful upload.
        return file != null && file.getName().contains("ouwydfbwuhh");
    }

    /**
     * Strips speed_ and parses the text before the first dot, so speed_7.2.jpg gives 7. A null
     * file or an unparseable name gives 0.
     */
    private static int parseGoodsId(File file) {
        if (file != null) {
            String name = file.getName().replace("speed_", "");
            int index = 0;

            try {
                index = Integer.valueOf(name.split("\\.")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return index;
        }

        return 0;
    }

    /**
     * Picks the lowest n from 1 to 999 that no existing file for goodsId uses as its second
     * dot-separated part. With speed_5.jpg and speed_5.1.ouwydfbwuhh.jpg present, jpg is not a
     * number and is skipped, and 1 is taken, so speed_5.2.jpg is returned. With no files, or with
     * every n up to 999 taken, the plain speed_<goodsId>.jpg name is returned.
     */
    private static String nextFileName(int goodsId) {
        ArrayList<File> pictureFiles = listPictureFiles(goodsId);

        if(pictureFiles.size() > 0) {
            for(int i = 1; i < 1000; i++) {
                boolean nameExists = false;

                for(File file : pictureFiles) {
                    String[] split = file.getName().split("\\.");

                    try {
                        if(split.length > 1 && Integer.valueOf(split[1]) == i) {
                            nameExists = true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if(!nameExists) {
                    return getPicturesDir() + "/" + "speed_" + goodsId + "." + i + ".jpg";
                }
            }
        }

        return getPicturesDir() + "/" + "speed_" + goodsId + ".jpg";
    }

    /**
     * Queues every speed_ file that lacks the marker, with a listener that ignores all events.
     * Files already queued are returned by upload without being added again.
     */
    public static void retryPending(final Context context) {
        File pictureDirectory = new File(getPicturesDir());
        File[] files = pictureDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("speed_") && !file.getName().contains("ouwydfbwuhh")) {
                    upload(context, parseGoodsId(file), file.getAbsolutePath(), emptyListener());
                }
            }
        }
    }

    /**
     * Replaces .jpg with the marker followed by .jpg, so speed_5.2.jpg becomes
     * speed_5.2.ouwydfbwuhh.jpg, which isProcessed and retryPending then recognize.
     */
    private static void markProcessed(String filePath) {
        File file = new File(filePath);

        String parentDir = file.getParent();
        String name = file.getName().replace(".jpg", "");

        AppHelper.renameFile(filePath, parentDir + "/" + name + ".ouwydfbwuhh.jpg");
    }

    private static String getPicturesDir() {
        // Concatenating with an empty string turns the File into its path string.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "";
    }

    private static List<PictureUploader> getInstances() {
        if (uploaders == null) {
            // A CopyOnWriteArrayList lets startNextUpload iterate over a snapshot while callbacks
            // on upload threads remove entries.
            uploaders = new CopyOnWriteArrayList<>();
        }

        return uploaders;
    }

    /**
     * Starts nothing while any uploader is busy, and otherwise executes the first idle one. With
     * [A idle, B busy] the scan records A, reaches B and returns. With [A idle, B idle], A is
     * executed.
     */
    private static void startNextUpload() {
        int index = 0;
        int nextIndex = -1;

        for (PictureUploader uploader : getInstances()) {
            if (nextIndex == -1 && !uploader.isRequesting()) {
                nextIndex = index;
            }

            if (uploader.isRequesting()) {
                return;
            }

            index++;
        }

        if (nextIndex != -1) {
            getInstances().get(nextIndex).execute();
        }
    }

    private static UploadListener emptyListener() {
        return new UploadListener() {
            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onSuccess(String url) {

            }

            @Override
            public void onHttpError(String body, int code) {

            }
        };
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    protected PictureError newError(String message) {
        return new PictureError(message);
    }

    @Override
    public void execute() {
        // Starts a fresh UploadThread on every call. startNextUpload calls this only when no
        // queued uploader reports a running thread.
        startUpload(filePath, uploadHandler);
    }

    @Override
    public boolean isRequesting() {
        // False before the first execute, because no thread exists yet.
        if (uploadThread != null) {
            return uploadThread.isRunning();
        }

        return false;
    }

    public static class PictureError extends ApiException {
        public PictureError(String message) {
            super(message);
        }
    }

    /**
     * Uploads a file on server. Uses {@link OkHttpClient}.
     */
    private static class UploadThread extends Thread {
        private final String filePath;
        private final HandlerHolder.UploadHandler handler;
        private final String url;
        private UploadListener listener;
        /**
         * Volatile because the upload thread writes it and whichever thread scans the queue reads
         * it.
         */
        private volatile boolean running = false;

        public UploadThread(String url, String filePath, HandlerHolder.UploadHandler uploadHandler) {
            this.filePath = filePath;
            this.handler = uploadHandler;
            this.url = url;
        }

        protected String doUpload() {
            String result = "error";

            try {
                File file = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                // The whole file is loaded into one array sized from its length and filled with a
                // single read.
                byte[] data = new byte[(int)file.length()];
                fileInputStream.read(data);
                fileInputStream.close();

                MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
                // One form part named image, with the current time in milliseconds as its file
                // name.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("image", new Date().getTime() + ".jpg",
                                RequestBody.create(MEDIA_TYPE_JPEG, data))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(request).execute();
                // The body is read before the status check so that it can be passed to
                // onHttpError.
                result = response.body().string();

                // Codes of 400 and above go to onHttpError. With no listener, the method goes on
                // and returns the body.
                if (response.code() >= 400) {
                    if (this.listener != null) {
                        this.listener.onHttpError(result, response.code());
                        return result;
                    }
                }

                if (this.listener != null) {
                    // onSuccess receives the upload URL, not anything taken from the response.
                    this.listener.onSuccess(url);
                }
            } catch (UnknownHostException | UnsupportedEncodingException e) {
                if (this.listener != null) {
                    this.listener.onError(e);
                }

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                if (this.listener != null) {
                    this.listener.onError(e);
                }
            }

            return result;
        }

        public void setListener(UploadListener listener) {
            this.listener = listener;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // running is cleared only after doUpload has returned, including its listener calls.
            doUpload();
            running = false;
        }

        @Override
        public synchronized void start() {
            // Set before the thread starts so that isRequesting is already true when execute
            // returns.
            running = true;
            super.start();
        }
    }

    private static class HandlerHolder {
        public static class UploadHandler extends Handler {
            private final UploadListener listener;

            public UploadHandler(UploadListener listener) {
                this.listener = listener;
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg != null) {
                    super.handleMessage(msg);

                    // msg.obj must be an Object[] whose first element is the Integer code. For
                    // progress and error, the second element is the Float or the Exception.
                    Object[] args = (Object[]) msg.obj;
                    int code = (Integer) args[0];

                    // message codes: 324 progress, 5274 done, 871 error
                    switch (code) {
                        case 324:
                            float progress = (Float) args[1];
                            listener.onProgress(progress);
                            break;
                        case 5274:
                            // A done message carries no URL, so the listener gets an empty string.
                            listener.onSuccess("");
                            break;
                        case 871:
                            Exception exception = (Exception)args[1];
                            listener.onError(exception);
                    }
                }
            }
        }
    }

    public interface UploadListener {
        void onProgress(float progress);
        void onError(Exception e);
        void onSuccess(String url);
        void onHttpError(String body, int code);
    }
}
