/*
 * Models an order that Gson builds from JSON and that is passed between Android components as a
 * Parcelable. Loosely typed string fields such as payer, pay type and express type are parsed into
 * numeric codes when read, and list getters replace null with empty lists. Progress comes from
 * currentOrderState: mapOrderState translates it, getCurrentStatus clamps it at zero and
 * isCompleted compares it with the stop count. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package ir.melnovio.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class OrderRequest implements Parcelable {

    public static final Creator<OrderRequest> CREATOR = new Creator<OrderRequest>() {
        @Override
        public OrderRequest createFromParcel(Parcel source) {
            return new OrderRequest(source);
        }

        @Override
        public OrderRequest[] newArray(int size) {
            return new OrderRequest[size];
        }
    };
    /**
     * Transient, so Gson skips this field and it is not parcelled. Only the no-argument
     * constructor sets it, so an unparceled order holds null here.
     */
    @SerializedName("extra_data")
    private transient ExtraData extraData;
    @SerializedName("nationalCode")
    private String nationalCode;
    @SerializedName("ownerName")
    private String ownerName;
    @Expose
    private boolean valid;
    /**
     * Stays -1 until the JSON supplies ID or setId is called.
     */
    @SerializedName("ID")
    private int id = -1;
    @SerializedName("ExpressType")
    private String expressType;
    /**
     * Payer and pay type are kept as strings with defaults "0" and "1". getPayer and
     * getPayTypeCode parse them, so the defaults read as payer 0 and pay type code 1.
     */
    @SerializedName("Payer")
    private String payer = "0";
    @SerializedName("PayType")
    private String payType = "1";
    @SerializedName("GreaterThan50")
    private boolean greaterThan50;
    @SerializedName("MotoID")
    private int motoId;
    @SerializedName("MotoPlaque")
    private String motoPlaque;
    @SerializedName("MotoName")
    private String motoName;
    @SerializedName("OrderState")
    private int orderState;
    @SerializedName("Several")
    private int several;
    /**
     * Boxed so that a missing price is null. getPriceValue replaces null with 0.0, and
     * getFinalPrice prefers priceWithCommission when that is set and nonzero.
     */
    @SerializedName("Price")
    private Double price;
    @SerializedName("User")
    private String user;
    @SerializedName("CreateDate")
    private String createDate;
    @SerializedName("DiscountCode")
    private String discountCode;
    @SerializedName("BikeEstimatedTime")
    private String bikeEstimatedTime;
    @SerializedName("Sweep")
    private boolean sweep;
    @SerializedName("Delay")
    private int delay;
    @SerializedName("PackageValueInToman")
    private int packageValue;
    @SerializedName("IsBigPackage")
    private boolean bigPackage;
    @SerializedName("Addresses")
    private List<Address2> addresses;
    @SerializedName("CurrentOrderState")
    private int currentOrderState;
    @SerializedName("PriceWithCommission")
    private Double priceWithCommission;
    @SerializedName("trip_options")
    private transient TripOptions tripOptions;

    @SerializedName("orderItems")
    private List<Item> orderItems;

    /**
     * Gson uses this no-argument constructor, so deserialized orders start with default trip
     * options and an empty address list, which the Addresses key then replaces.
     */
    public OrderRequest() {
        tripOptions = new TripOptions();
        extraData = new ExtraData();
        addresses = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Transient tripOptions is not
     * read, so getTripOptions builds a default on first use.
     */
    protected OrderRequest(Parcel in) {
        valid = in.readByte() != 0;
        id = in.readInt();
        expressType = in.readString();
        payer = in.readString();
        payType = in.readString();
        greaterThan50 = in.readByte() != 0;
        motoId = in.readInt();
        motoPlaque = in.readString();
        motoName = in.readString();
        orderState = in.readInt();
        several = in.readInt();
        price = (Double) in.readValue(Double.class.getClassLoader());
        user = in.readString();
        createDate = in.readString();
        discountCode = in.readString();
        bikeEstimatedTime = in.readString();
        sweep = in.readByte() != 0;
        delay = in.readInt();
        packageValue = in.readInt();
        bigPackage = in.readByte() != 0;
        addresses = in.createTypedArrayList(Address2.CREATOR);
        currentOrderState = in.readInt();
        priceWithCommission = (Double) in.readValue(Double.class.getClassLoader());
        ownerName = in.readString();
        nationalCode = in.readString();
        orderItems = in.createTypedArrayList(Item.CREATOR);
    }

    /**
     * Maps the raw state to a progress value. States 2 and 3 give 0, 4 and 5 give 1, 12 and 18
     * give 2, 10 and 19 give 3, and 11 gives 4. State 17 gives 9999, which isCompleted treats as
     * finished. States 0, 1, 6 to 9, 13 to 16 and any unknown value give negative numbers.
     */
    private int mapOrderState() {
        switch (currentOrderState) {
            case 0:
            case 1:
                return -1;
            case 2:
            case 3:
                return 0;
            case 4:
            case 5:
                return 1;
            case 6:
                return -2;
            case 7:
                return -3;
            case 8:
                return -4;
            case 9:
                return -5;
            case 10:
                return 3;
            case 11:
                return 4;
            case 12:
                return 2;
            case 13:
                return -6;
            case 14:
                return -7;
            case 15:
                return -8;
            case 16:
                return -9;
            case 17:
                return 9999;
            case 18:
                return 2;
            case 19:
                return 3;
            default:
                return -11;
        }
    }

    public void setCurrentOrderState(int currentOrderState) {
        this.currentOrderState = currentOrderState;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isCreditPayment() {
        return getPayTypeCode() == 1;
    }

    /**
     * Not tied to this order: it overwrites the shared GLOBAL_MOTOR_DATA entry with an empty
     * string, and apply writes it asynchronously.
     */
    public void clearSavedMotorData(Context mContext) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        editor.putString("GLOBAL_MOTOR_DATA", "").apply();
    }

    /**
     * Example: several 3 gives true, while several 1 with two addresses gives false.
     */
    public boolean isLargeOrder() {
        return getSeveral() > 2 || getAddresses().size() > 2;
    }

    /**
     * Expects createDate in the form yyyy-MM-ddTHH:mm:ss and returns the part before T in Persian
     * digits. A null createDate throws inside the try and yields the unknown string.
     */
    public String getFormattedDate(Context context) {
        try {
            return AppHelper.toPersianDigits(getCreateDate().split("T")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.unknown);
        }
    }

    public void setMotoPlaque(String motoPlaque) {
        this.motoPlaque = motoPlaque;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstAddressPhone() {
        if (getAddresses().size() > 0)
            return getAddresses().get(0).getPhoneNumber();
        return "";
    }

    /**
     * Takes the hours and minutes after T, so ...T14:05:30 gives 14:05 in Persian digits. A value
     * without T or without a colon throws an index error, which is caught and yields the unknown
     * string.
     */
    public String getFormattedTime(Context context) {
        try {
            String[] parts = getCreateDate().split("T")[1].split(":");
            return AppHelper.toPersianDigits(parts[0] + ":" + parts[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.unknown);
        }
    }

    public void setMotoName(String motoName) {
        this.motoName = motoName;
    }

    public void setMotoId(int motoId) {
        this.motoId = motoId;
    }

    /**
     * Non-numeric values always map to 1 or 2, so the raw string is returned only for other
     * numeric values, for example "3".
     */
    public String getExpressTypeName(Context context) {
        if (getExpressType() == 1)
            return context.getString(R.string.goods);
        else if (getExpressType() == 2)
            return context.getString(R.string.passenger);
        return expressType;
    }

    public void setPrice(int price) {
        this.price = (double) price;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * True for payer "0" and also for a payer that is null or not a number, since getPayer falls
     * back to 0.
     */
    public boolean isPayerUnset() {
        return getPayer() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Code 1 is labelled credit. Every other code, which getPayTypeCode limits to 2, is labelled
     * cash.
     */
    public String getPayTypeName(Context context) {
        return context.getString(getPayTypeCode() == 1 ? R.string.credit_ : R.string.cash_);
    }

    public void setPriceWithCommission(int priceWithCommission) {
        this.priceWithCommission = (double) priceWithCommission;
    }

    public boolean hasItemCharges() {
        // Always false in the driver build
        if ("driver".contains("driver")) {
            return false;
        }

        return getItemsTotal() > 0;
    }

    /**
     * Example: priceWithCommission 12000 and price 10000 give 2000. Without a commission price the
     * result is 0.
     */
    public int getExtraPrice() {
        return getFinalPrice() - getPriceValue();
    }

    /**
     * Status 9999 from state 17 counts as done at once. A non-sweep order is also done when its
     * status equals several. In every other case, sweep or not, the status is compared with the
     * address count. Example: state 12 gives 2, so a non-sweep order with several 2 is complete.
     */
    public boolean isCompleted() {
        if (getCurrentStatus() == 9999) return true;

        if (!isSweep() && getCurrentStatus() == getSeveral()) {
            return true;
        } else if (getCurrentStatus() == getAddresses().size()) {
            return true;
        }
        return false;
    }

    /**
     * Clamping makes every negative mapped state count as 0, so states 0, 6 and unknown ones all
     * read as no progress.
     */
    public int getCurrentStatus() {
        int status = mapOrderState();
        if (status < 0) status = 0;
        return status;
    }

    public List<Item> getOrderItems() {
        if (orderItems == null) orderItems = new ArrayList<>();
        return orderItems;
    }

    /**
     * Uses orderState, not currentOrderState, so the result can disagree with isCompleted.
     */
    public boolean isFinalStatus() {
        return getOrderState() == 7 || getOrderState() == 9 || getOrderState() == 6;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so
     * both fall back to 0.
     */
    public int getPayer() {
        try {
            return Integer.valueOf(payer);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public TripOptions getTripOptions() {
        if (tripOptions == null)
            tripOptions = new TripOptions();
        return tripOptions;
    }

    public int getId() {
        return id;
    }

    /**
     * A numeric string is returned as is. Otherwise the listed word or "2" gives 2, and anything
     * else, including null, gives 1.
     */
    public int getExpressType() {
        try {
            return Integer.valueOf(expressType);
        } catch (NumberFormatException e) {
            if ("مسافر".equals(expressType) || "2".equals(expressType)) return 2;
            return 1;
        }
    }

    public boolean isExpressPassenger() {
        return getExpressType() == 2;
    }

    /**
     * A non-numeric value gives 1 for the listed word and 0 for anything else, and the last line
     * turns 0 into 2. Examples: "1" gives 1, while "0" and null both give 2.
     */
    public int getPayTypeCode() {
        int code;
        try {
            code = Integer.valueOf(payType);
        } catch (NumberFormatException e) {
            try {
                code = "اعتباری".equals(payType) ? 1 : 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                code = 0;
            }
            e.printStackTrace();
        }
        // Anything other than 1 or 2 counts as 2
        return code != 1 && code != 2 ? 2 : code;
    }

    public int getMotoId() {
        return motoId;
    }

    public int getOrderState() {
        return orderState;
    }

    public int getSeveral() {
        return several;
    }

    /**
     * Writes 0.0 back into price when it is null, and truncates any fraction, so 1234.9 gives
     * 1234.
     */
    public int getPriceValue() {
        if (price == null) {
            price = 0.0;
        }
        return (int) price.doubleValue();
    }

    public String getCreateDate() {
        return createDate;
    }

    public boolean isSweep() {
        if (!sweep)
            return getTripOptions().isSweepTrip();
        return sweep;
    }

    public List<Address2> getAddresses() {
        if (addresses == null)
            addresses = new ArrayList<>();
        return addresses;
    }

    /**
     * Must match the Parcel constructor field for field. Transient tripOptions and extraData are
     * left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.valid ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeString(this.expressType);
        dest.writeString(this.payer);
        dest.writeString(this.payType);
        dest.writeByte(this.greaterThan50 ? (byte) 1 : (byte) 0);
        dest.writeInt(this.motoId);
        dest.writeString(this.motoPlaque);
        dest.writeString(this.motoName);
        dest.writeInt(this.orderState);
        dest.writeInt(this.several);
        dest.writeValue(this.price);
        dest.writeString(this.user);
        dest.writeString(this.createDate);
        dest.writeString(this.discountCode);
        dest.writeString(this.bikeEstimatedTime);
        dest.writeByte(this.sweep ? (byte) 1 : (byte) 0);
        dest.writeInt(this.delay);
        dest.writeInt(this.packageValue);
        dest.writeByte(this.bigPackage ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.addresses);
        dest.writeInt(this.currentOrderState);
        dest.writeValue(this.priceWithCommission);
        dest.writeString(this.ownerName);
        dest.writeString(this.nationalCode);
        dest.writeTypedList(this.orderItems);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A null or zero commission price falls back to the base price. The result is truncated to an
     * int.
     */
    public int getFinalPrice() {
        if (priceWithCommission != null && priceWithCommission != 0)
            return (int) priceWithCommission.doubleValue();
        return getPriceValue();
    }

    public int getItemsTotal() {
        int sum = 0;
        for (Item i : getOrderItems())
            sum += i.getItemValue();
        return sum;
    }


    public static class ExtraData {
    }

}
