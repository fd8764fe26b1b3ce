/*
 * Turns a map coordinate into a readable place name by running the platform Geocoder on a
 * background AsyncTask and handing the result back on the main thread. search stores the point and
 * listener, starts a GeocodeTask right away and returns this. The task builds an AddressResult
 * from up to three nearby addresses and passes it to the stored listener. execute postpones the
 * base request by delayMs through a Handler, and cancel stops the running task before the base
 * cancel. The handleFailure override is empty, so the base failure handling never runs for this
 * request.
 */
package ir.melnovio.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

public class AddressLookup extends ApiRequest {

    private LatLng location;
    private AddressLookup.AddressListener listener;
    /**
     * Delay in milliseconds before execute hands over to the base request; 0 runs it at once.
     */
    private int delayMs = 1000;
    /**
     * Holds only the task from the most recent search, so cancel reaches that one alone.
     */
    private AddressLookup.GeocodeTask geocodeTask;

    public AddressLookup(Context context) {
        super(context);

    }

    private void executeNow() {
        super.execute();
    }

    @Override
    protected void handleFailure(final String url, final int statusCode, final String serverResponse, final Throwable cause, final RequestCallback requestCallback, View.OnClickListener retry) {

    }

    public ApiRequest search(LatLng latLng, final AddressListener addressesListener, RequestCallback requestCallback) {
        this.location = latLng;
        this.listener = addressesListener;
        // The wrapper reads the listener field only when the result arrives, so a second search
        // before the first task finishes sends the first result to the newer listener as well.
        this.geocodeTask = new GeocodeTask(getContext(), location, new AddressListener() {
            @Override
            public void onAddressesFound(AddressResult addressResult) {
                listener.onAddressesFound(addressResult);
            }
        });
        // THREAD_POOL_EXECUTOR lets this geocode run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return this;
    }

    @Override
    public void execute() {

        if (this.delayMs == 0) {
            executeNow();
        } else {
            // new Handler() binds to the calling thread's Looper, so execute must be called from a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    executeNow();
                }
            };
            handler.postDelayed(runnable, this.delayMs);
        }

    }

    @Override
    public void cancel() {
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
        // onPostExecute, so the listener then gets no result.
        if (geocodeTask != null) geocodeTask.cancel(true);
        super.cancel();
    }

    @Override
    protected ApiException createError(String msg) {
        return newError(msg);
    }

    protected AddressLookup.AddressLookupError newError(String message) {
        return new AddressLookup.AddressLookupError(message);
    }

    private static class GeocodeTask extends AsyncTask<Void, Void, AddressResult> {

        private final LatLng location;
        private final Context context;
        private final AddressListener listener;

        public GeocodeTask(Context context, LatLng latLng, AddressListener addressesListener) {
            this.location = latLng;
            this.listener = addressesListener;
            this.context = context;
        }

        /**
         * Walks the results from last to first. The first non-null feature name that is not the
         * fixed city name becomes both bestName and shortName. Each later non-null name that does
         * not contain the current bestName and does not contain "null" is appended after a space,
         * and shortName keeps the text from the first append only. Example: names A, B, C are read
         * as C, B, A, so bestName goes C, then "C B", then "C B A", while shortName stops at "C
         * B".
         */
        private AddressResult geocode(final LatLng location) {
            ArrayList<Address> addressList = new ArrayList<Address>();
            String bestName = "";
            String shortName = "";
            boolean haveBestName = false;
            // getFromLocation may return null when nothing matches; that counts as an empty list
            do {
                try {
                    final Geocoder geocoder = new Geocoder(context);

                    // Asks for at most three addresses near the point; a new Geocoder is built on
                    // each pass.
                    java.util.List<Address> found = geocoder.getFromLocation(location.latitude, location.longitude, 3);
                    addressList = found == null ? new ArrayList<Address>() : new ArrayList<Address>(found);
                    if (addressList != null && addressList.size() > 0) {
                        for (int i = addressList.size() - 1; i >= 0; i--) {
                            if (bestName.isEmpty()) {
                                if (addressList.get(i).getFeatureName() != null) {
                                    if (!addressList.get(i).getFeatureName().equals("تهران")) {
                                        bestName = addressList.get(i).getFeatureName();
                                        shortName = bestName;
                                    }
                                }

                            } else {
                                if (addressList.get(i).getFeatureName() != null) {
                                    if (!addressList.get(i).getFeatureName().contains(bestName) && !addressList.get(i).getFeatureName().contains("null")) {

                                        bestName = bestName + " " + addressList.get(i).getFeatureName();
                                        if (!haveBestName) {

                                            shortName = bestName;
                                        }

                                        haveBestName = true;
                                    }

                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    // On an IOException the list stays the empty one made at the start, so the
                    // result carries empty names and no addresses.
                    e.printStackTrace();

                }
            } while (addressList == null);
            return new AddressResult(bestName, shortName, addressList);
        }

        protected AddressResult geocodeWithRetries(final Void... params) {
            AddressResult result;
            int retries = 0;
            do {
                ++retries;
                result = geocode(location);
            } while (retries < 20 && result == null);
            if (result == null) return null;
            return result;

        }

        /**
         * Called from onPostExecute, so the listener runs on the main thread and may touch views.
         */
        protected void deliverResult(AddressResult result) {
            listener.onAddressesFound(result);
        }

        @Override
        protected AddressResult doInBackground(Void... params) {
            return geocodeWithRetries(params);
        }

        @Override
        protected void onPostExecute(AddressResult result) {
            deliverResult(result);
        }

    }

    public interface AddressListener {
        void onAddressesFound(AddressResult addresses);
    }

    /**
     * Holds the combined name, the shorter name and the raw addresses from one geocode pass.
     */
    public static class AddressResult {

        private String name;
        private String shortName;
        private ArrayList<Address> addresses;

        public AddressResult(String bestName, String shortName, ArrayList<Address> adList) {
            this.name = bestName;
            this.shortName = shortName;
            this.addresses = adList;
        }

        public String getShortName() {
            // A null shortName is replaced with an empty string and stored, so this getter never
            // returns null.
            if (shortName == null) shortName = "";
            return shortName;
        }
    }


    public static class AddressLookupError extends ApiRequest.ApiException {


        public AddressLookupError(String message) {
            super(message);
        }
    }


}
