/*
 * Fetches a user's services with GET from the gateway's Services/ByUser/{userId} endpoint and
 * parses the items array into Plan objects with Gson. Before the list goes to ServicesCallback,
 * each plan's orders are passed to FavoriteAddressDb's saveOrderIds, so the storing finishes
 * before the callback runs. A missing items array yields an empty list. Errors are created as
 * UserServicesError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.FavoriteAddressDb;
import ir.melnovio.model2.Plan;

public class UserServicesRequest extends ApiRequest {

    public UserServicesRequest(Context context) {
        super(context);
    }

    public ApiRequest fetchServices(
            int userId, final ServicesCallback callback, RequestCallback errorCallback
    ) {
        super.request("GET", getFallbackUrl() + "/gateway/api/Services/ByUser/" + userId, null,
                new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
                        ServicesResponse response = new Gson()
                                .fromJson(result, ServicesResponse.class);

                        // getItems never returns null, so a response without items takes the else
                        // branch instead of throwing.
                        if (response.getItems().size() > 0) {
                            // Store the order ids of every service before handing them on.
                            for (Plan service : response.getItems()) {
                                // FavoriteAddressDb.create(getContext()) is called once for each
                                // plan in the loop.
                                FavoriteAddressDb.create(getContext()).
                                        saveOrderIds(service.getOrders());
                            }

                            // The cast holds because Gson fills a List field with an ArrayList by
                            // default.
                            callback.onServices((ArrayList<Plan>) response.getItems());
                        } else {
                            callback.onServices(new ArrayList<Plan>());
                        }
                    }
                }, errorCallback);
        return this;
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public interface ServicesCallback {
        void onServices(ArrayList<Plan> services);
    }

    protected UserServicesError newError(String message) {
        return new UserServicesError(message);
    }

    private static class ServicesResponse {
        @SerializedName("items")
        private List<Plan> items;

        public List<Plan> getItems() {
            // A missing or null items value is replaced with an empty list on first access, so
            // callers always get a list.
            if (items == null) items = new ArrayList<>();
            return items;
        }
    }

    public static class UserServicesError extends ApiException {
        public UserServicesError(String message) {
            super(message);
        }
    }
}
