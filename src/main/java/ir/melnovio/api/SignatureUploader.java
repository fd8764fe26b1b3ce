/*
 * Chooses between marking the order done and confirming a single destination, based on the sign
 * count, the large-order flag and the current status. It then posts the signature as a PNG to the
 * receiver-image endpoint for that step. init stores every input that execute reads, and execute
 * takes the order id and moto id from the stored order. After the server confirms,
 * SignatureCallback.onSigned is called before the image upload starts. The upload runs in an
 * AsyncTask whose result is not reported back.
 */
package ir.melnovio.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import ir.melnovio.model.OrderRequest;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends a delivery signature in one of two ways: it marks the whole order done, or it confirms one
 * destination. It then uploads the signature image to the endpoint for that step. init must be
 * called before execute.
 */
public class SignatureUploader extends ApiRequest {
    private RequestCallback callback;
    private SignatureCallback signatureCallback;
    private int signCount;
    private byte[] signatureBytes;
    private OrderRequest orderInfo;

    public SignatureUploader(Context context) {
        super(context);
    }

    private void sendSignature(int orderId, int motoId){
        // Built up front even though the mark-done path does not use it.
        DeliveryDestinationRequest.DeliveryDestinationCallback deliveryCallback = createSignatureCallback(orderId, motoId);

        // When signCount equals the number of addresses, such as 3 of 3, the order is marked done
        // whatever its status.
        if (isAllSigned()) {
            markOrderDone(orderId, motoId);
        } else {
            ApiRequest deliveryRequest = null;

            if (orderInfo.isLargeOrder()) {
                // the current status selects which destination is being delivered
                switch (orderInfo.getCurrentStatus()){
                    case 1:
                        deliveryRequest = new DeliveryDestinationRequest(getContext())
                                .getDestinationOne(orderId, deliveryCallback, callback);
                        break;
                    case 2:
                        deliveryRequest = new DeliveryDestinationRequest(getContext())
                                .getDestinationTwo(orderId, deliveryCallback, callback);
                        break;
                    case 3:
                        deliveryRequest = new DeliveryDestinationRequest(getContext())
                                .getDestinationThree(orderId, deliveryCallback, callback);
                        break;
                    // A large order in any other status returns with no request and no callback.
                    default:
                        return;
                }
            } else {
                // A normal order in status 9999, or a sweep order, confirms destination one. Any
                // other normal order is marked done.
                if(orderInfo.getCurrentStatus() == 9999) {
                    deliveryRequest = new DeliveryDestinationRequest(getContext())
                            .getDestinationOne(orderId, deliveryCallback, callback);
                } else if (orderInfo.isSweep()) {
                    deliveryRequest = new DeliveryDestinationRequest(getContext())
                            .getDestinationOne(orderId, deliveryCallback, callback);
                } else {
                    markOrderDone(orderId, motoId);
                    return;
                }
            }

            // Every branch that reaches this line has assigned deliveryRequest; the other branches
            // return first.
            deliveryRequest.execute();
        }
    }

    private void setSignatureBytes(byte[] signatureBytes) {
        this.signatureBytes = signatureBytes;
    }

    private void markOrderDone(int orderId, int motoId) {
        MotoDoneOrderRequest request = new MotoDoneOrderRequest(getContext());

        request.markDone(motoId, orderId, new MotoDoneOrderRequest.DoneOrderCallback() {
            @Override
            public void onMessage(String message) {
                // A server message is reported as a failure.
                signatureCallback.onFailure(message);
            }

            @Override
            public void onResult(boolean result) {
                // On true, the caller hears onSigned before the image upload starts. On false,
                // only a toast is shown and SignatureCallback is not called.
                if (result) {
                    signatureCallback.onSigned();
                    Toast.makeText(getContext(), "با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                    // The first address's phone number is sent as the phonenumber parameter.
                    String phone = Uri.encode(orderInfo.getFirstAddressPhone());

                    uploadImage(ApiRequest.getBaseUrl() + "/user/SignatureReciverImg?phonenumber="
                            + phone + "&&idOrder=" + orderInfo.getId());
                } else {
                    Toast.makeText(getContext(), "***", Toast.LENGTH_SHORT).show();
                }
            }
        }, callback).execute();
    }

    private DeliveryDestinationRequest.DeliveryDestinationCallback createSignatureCallback(final int orderId, final int motoId){
        return new DeliveryDestinationRequest.DeliveryDestinationCallback() {
            @Override
            public void onDelivered() {
                signatureCallback.onSigned();
                String phone = Uri.encode(orderInfo.getFirstAddressPhone());
                int id = orderInfo.getId();

                // The status picks the endpoint for destinations 1 to 3. Any other status, such as
                // 9999, uploads no image.
                switch (orderInfo.getCurrentStatus()) {
                    case 1:
                        uploadImage(ApiRequest.getBaseUrl() + "/user/SignatureReciverImg?phonenumber="
                                + phone +
                                "&&idOrder=" + id);
                        break;
                    case 2:
                        uploadImage(ApiRequest.getBaseUrl() + "/user/SignatureReciver2?phonenumber="
                                + phone +
                                "&&idOrder=" + id);
                        break;
                    case 3:
                        uploadImage(ApiRequest.getBaseUrl() + "/user/SignatureReciver3?phonenumber="
                                + phone +
                                "&&idOrder=" + id);
                        break;
                }
            }

            @Override
            public void onFailed(String message) {
                signatureCallback.onFailure(message);
            }
        };
    }

    private void uploadImage(String url) {
        // Skips the upload for 10 bytes or fewer. That covers a null array, since
        // getSignatureBytes replaces it with a one-byte array.
        if (getSignatureBytes().length > 10){
            // The empty String[] keeps the cast in doInBackground valid. The URL comes from the
            // task's own field.
            new ImageUploadTask(url, getSignatureBytes()).execute(new String[0]);
        }
    }

    private byte[] getSignatureBytes() {
        if(this.signatureBytes == null) {
            this.signatureBytes = new byte[1];
        }

        return signatureBytes;
    }

    private boolean isAllSigned(){
        // signCount one short of the address count, such as 2 of 3, sends a destination request
        // instead of marking the order done.
        return signCount == orderInfo.getAddresses().size();
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    /**
     * Only stores state for execute and returns this so the call can be chained.
     */
    public ApiRequest init(final OrderRequest order, int signCount, byte[] signatureBytes, SignatureUploader.SignatureCallback signatureCallback, final RequestCallback callback){
        this.signCount = signCount;
        this.callback = callback;
        this.signatureCallback = signatureCallback;
        this.orderInfo = order;
        setSignatureBytes(signatureBytes);
        return this;
    }

    protected SignatureError newError(String message) {
        return new SignatureError(message);
    }

    @Override
    public void execute() {
        // Needs the order stored by init; before init, orderInfo is null.
        sendSignature(orderInfo.getId(), orderInfo.getMotoId());
    }

    /**
     * Upload image asynchronously
     */
    private class ImageUploadTask extends AsyncTask {
        private final String url;
        private byte[] imageBytes;

        public ImageUploadTask(String url, byte[] imageBytes) {
            this.url = url;
            this.imageBytes = imageBytes;
        }

        protected String uploadFile(String... urls) {
            String result = "error";

            try {
                // Posts the bytes as one form part named image, with a millisecond timestamp plus
                // .png as its name. The status code is not checked.
                MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("image", new Date().getTime() + ".png",
                                RequestBody.create(MEDIA_TYPE_PNG, imageBytes))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                okhttp3.Response response = client.newCall(request).execute();

                // Returns the body, or "error" when any exception is caught.
                return response.body().string();
            } catch (
                    UnknownHostException | UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onUploadResult(String result) {
            super.onPostExecute(result);

            if (result.contains("error")) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return uploadFile((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the string returned by doInBackground.
            onUploadResult((String)o);
        }
    }

    public interface SignatureCallback {
        void onSigned();
        void onFailure(String message);
    }

    public static class SignatureError extends ApiException {
        public SignatureError(String message) {
            super(message);
        }
    }
}
