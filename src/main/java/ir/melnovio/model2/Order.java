/*
 * Models a single delivery order that Gson parses and Android components pass as a Parcelable,
 * with a nested Location2 and a Category zone. The integer status drives all presentation. Codes
 * 10, 20 and 30 are pending, in progress and done, codes 40 to 70 share the not-delivered text,
 * and 80 has its own. The same code selects the text, color, circle background and map pin. Map
 * markers are built once per status and kept in a static cache shared by every order. Coordinates
 * and the address go through getLocation, which creates an empty Location2 on demand.
 */
package ir.melnovio.model2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class Order implements Parcelable {
    @SerializedName("row")
    private int row ;
    @SerializedName("code")
    private String code ;
    @SerializedName("fullName")
    private String fullName ;
    @SerializedName("company")
    private String company ;
    @SerializedName("phone")
    private String phone ;
    @SerializedName("mobile")
    private String mobile ;
    @SerializedName("description")
    private String description ;
    @SerializedName("status")
    private int status ;
    @SerializedName("why")
    private String why ;
    @SerializedName("receiver")
    private String receiver ;
    @SerializedName("signature")
    private String signature ;
    @SerializedName("doneDate")
    private String doneDate ;
    @SerializedName("userId")
    private int userId ;
    @SerializedName("requestId")
    private int requestId ;
    @SerializedName("locationId")
    private int locationId ;
    @SerializedName("location")
    private Location2 location ;
    @SerializedName("zoneId")
    private String zoneId ;
    @SerializedName("zone")
    private Category zone ;
    @SerializedName("serviceId")
    private int serviceId ;
    @SerializedName("service")
    private String service ;
    @SerializedName("id")
    private int id ;
    @SerializedName("createDate")
    private String createDate ;
    @SerializedName("modifyDate")
    private String modifyDate ;
    @SerializedName("createBy")
    private int createBy ;
    @SerializedName("modifyBy")
    private int modifyBy ;
    // Marker icons cached per status code
    private static SparseArray<BitmapDescriptor> markerIcons;

    public Order() {
    }

    /**
     * Must mirror writeToParcel field for field. The nested location and zone are read with their
     * own class loaders at the positions where writeParcelable stored them, and a null written
     * there comes back as null.
     */
    protected Order(Parcel in) {
        row = in.readInt();
        code = in.readString();
        fullName = in.readString();
        company = in.readString();
        phone = in.readString();
        mobile = in.readString();
        description = in.readString();
        status = in.readInt();
        why = in.readString();
        receiver = in.readString();
        signature = in.readString();
        doneDate = in.readString();
        userId = in.readInt();
        requestId = in.readInt();
        locationId = in.readInt();
        location = in.readParcelable(Location2.class.getClassLoader());
        zoneId = in.readString();
        zone = in.readParcelable(Category.class.getClassLoader());
        serviceId = in.readInt();
        service = in.readString();
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Fixed status codes: pending is 10, progressing 20 and done 30. Not delivered is 60, the same
     * code reasonToStatus falls back to, and others is 80.
     */
    public static final int getPendingState() {
        return 10;
    }

    public static final int getProgressingState() {
        return 20;
    }

    public static final int getDoneState() {
        return 30;
    }

    public static final int getNotDeliveredState() {
        return 60;
    }

    public static final int getOthersState() {
        return 80;
    }

    // Maps a failure reason to its status code
    public static final int reasonToStatus(String why) {
        // Only these two exact strings have their own codes: "wrong_address" gives 50 and "absent"
        // gives 40. Null, empty or any other text gives 60. Because equals is called on the
        // literal, a null argument simply compares false.
        if ("wrong_address".equals(why))
            return 50;
        else if ("absent".equals(why))
            return 40;
        else
            return 60;
    }

    /**
     * Picks the pin image for a status: 20 is blue, 30 green and 40 to 80 red. Anything else,
     * including pending 10, falls to the gray default.
     */
    public static int getMarkerDrawable(int status) {
        switch (status) {
            case 20:
                return R.drawable.ic_pin_blue;
            case 30:
                return R.drawable.ic_pin_green;
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
                return R.drawable.ic_pin_red;
            default:
                return R.drawable.ic_pin_gray;
        }
    }

    /**
     * Loads and caches the pin for a status on its first request, then returns the cached
     * descriptor for later calls with that status. The context is used only while loading.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int status) {
        if (markerIcons == null) {
            markerIcons = new SparseArray<>();
        }
        if (markerIcons.get(status) == null) {
            Bitmap bitmap = AppHelper.loadDrawableAsBitmap(context, Order.getMarkerDrawable(status));
            // Pending and in-progress pins keep their full size, and every other status is drawn
            // at half size. A pin 64 pixels wide becomes 32, and the int cast drops any fraction,
            // so an odd 45 becomes 22.
            if (!(status == Order.getPendingState() || status == Order.getProgressingState())) {
                Bitmap downsizedBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (bitmap.getWidth() * 0.5f),
                        (int) (bitmap.getHeight() * 0.5f),
                        false);
                // Frees the full-size source after scaling. bitmap then refers to the result that
                // goes into the cache.
                bitmap.recycle();
                bitmap = downsizedBitmap;
            }
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            markerIcons.put(status, icon);
        }
        return markerIcons.get(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(row);
        dest.writeString(code);
        dest.writeString(fullName);
        dest.writeString(company);
        dest.writeString(phone);
        dest.writeString(mobile);
        dest.writeString(description);
        dest.writeInt(status);
        dest.writeString(why);
        dest.writeString(receiver);
        dest.writeString(signature);
        dest.writeString(doneDate);
        dest.writeInt(userId);
        dest.writeInt(requestId);
        dest.writeInt(locationId);
        dest.writeParcelable(location, flags);
        dest.writeString(zoneId);
        dest.writeParcelable(zone, flags);
        dest.writeInt(serviceId);
        dest.writeString(service);
        dest.writeInt(id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(createBy);
        dest.writeInt(modifyBy);
    }

    public int getId() {
        return id;
    }

    public int getServiceId() {
        return serviceId;
    }

    /**
     * Creates and stores an empty Location2 when none was parsed. Later latitude or longitude
     * setters therefore persist in this order instead of landing on a discarded object.
     */
    public Location2 getLocation() {
        if (location == null)
            location = new Location2();
        return location;
    }

    public Double getLatitude() {
        return getLocation().getLatitude();
    }

    public Double getLongitude() {
        return getLocation().getLongitude();
    }

    public void setLatitude(Double latitude) {
        getLocation().setLatitude(latitude);
    }

    public void setLongitude(Double longitude) {
        getLocation().setLongitude(longitude);
    }

    public String getCode() {
        return code;
    }

    public String getAddress() {
        return getLocation().getAddress();
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Null is replaced by an empty string and stored, so callers can test isEmpty without a null
     * check. getMobile does the same for mobile.
     */
    public String getPhone() {
        if (phone == null) {
            phone = "";
        }
        return phone;
    }

    public String getMobile() {
        if (mobile == null) {
            mobile = "";
        }
        return mobile;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWhy() {
        return why;
    }

    public void setWhy(String why) {
        this.why = why;
    }

    /**
     * For codes 40 to 70 and for 80, a non-empty reason is appended after " : ", for example "<not
     * delivered text> : absent". An empty or missing reason adds nothing.
     */
    public String getStatusText(Context context) {
        // Normalising null to empty lets the isEmpty check and the concatenation run without a
        // null guard. The suffix is built before the switch, but only the 40 to 80 branches use
        // it.
        String why = getWhy() == null ? "" : getWhy();
        if (!why.isEmpty()) {
            why = " : " + why;
        }
        switch (getStatus()) {
            case 10:
                return context.getString(R.string.distribution_pending);
            case 20:
                return context.getString(R.string.distribution_progressing);
            case 30:
                return context.getString(R.string.distribution_done);
            case 40:
            case 50:
            case 60:
            case 70:
                return context.getString(R.string.distribution_not_delivered) + why;
            case 80:
                return context.getString(R.string.distribution_others) + why;
            // Any code outside the listed ones gets the unknown-state text. That includes 0, which
            // status keeps when the JSON had none.
            default:
                return context.getString(R.string.distribution_unknown_state);
        }
    }

    /**
     * Returns a color resource id rather than a resolved color, and the context is not used. Code
     * 80 shares the not-delivered color, and unknown codes fall back to the pending color.
     */
    public int getStatusColor(Context context) {
        switch (getStatus()) {
            case 10:
                return R.color.colorDistributeStatePending;
            case 20:
                return R.color.colorDistributeStateProgressing;
            case 30:
                return R.color.colorDistributeStateDone;
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
                return R.color.colorDistributeStateNotDelivered;
            default:
                return R.color.colorDistributeStatePending;
        }
    }

    /**
     * Works like getStatusColor, except that 80 has its own background. Unknown codes again fall
     * back to pending.
     */
    public int getStatusBackground(Context context) {
        switch (getStatus()) {
            case 10:
                return R.drawable.bg_circle_distribution_pending;
            case 20:
                return R.drawable.bg_circle_distribution_progressing;
            case 30:
                return R.drawable.bg_circle_distribution_done;
            case 40:
            case 50:
            case 60:
            case 70:
                return R.drawable.bg_circle_distribution_not_delivered;
            case 80:
                return R.drawable.bg_circle_distribution_others;
            default:
                return R.drawable.bg_circle_distribution_pending;
        }
    }

    public boolean isPending() {
        return getStatus() == 10;
    }

    public boolean isProgressing() {
        return getStatus() == 20;
    }

    /**
     * True for exactly the codes 40, 50, 60, 70 and 80, the same set that gets a red pin.
     */
    public boolean isFailed() {
        return getStatus() == 60 ||
                getStatus() == 40 ||
                getStatus() == 70 ||
                getStatus() == 50 ||
                getStatus() == 80;
    }

    /**
     * A single missing coordinate is enough, because getLatLng needs both.
     */
    public boolean hasMissingCoordinates() {
        return getLatitude() == null || getLongitude() == null;
    }

    /**
     * Returns (0, 0) rather than null when a coordinate is missing. Callers that must tell a real
     * position from this placeholder should check hasMissingCoordinates first.
     */
    public LatLng getLatLng() {
        return hasMissingCoordinates() ? new LatLng(0, 0) : new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Prints the id, code and service id, for example "id:7 - serviceCode:A12 - serviceId:3". A
     * missing code prints as null.
     */
    @Override
    public String toString() {
        return "id:" + getId() + " - serviceCode:" + getCode() + " - serviceId:" + getServiceId();
    }
}
