/*
 * Models one order as read from JSON and passed between Android components as a Parcelable. Most
 * fields are raw text, and helpers derive display values from them: the receiver phone with an
 * unknown fallback, the date and the hour:minute split out of createDate, and the price as an int.
 * The Parcel constructor reads fields in the same order and types as writeToParcel writes them.
 */
package ir.melnovio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ir.speedapp.driver.R;

public class Order implements Parcelable {

    @SerializedName("Id")
    private int id;

    @SerializedName("ExpressType")
    private String expressType;

    @SerializedName("Paytype")
    private String payType;

    @SerializedName("TellTransmitter")
    private String tellTransmitter;

    @SerializedName("TellReceiver")
    private String tellReceiver;

    @SerializedName("AddressTransmitter")
    private String addressTransmitter;

    @SerializedName("AddressReceiver")
    private String addressReceiver;

    @SerializedName("AddressDescription")
    private String addressDescription;

    @SerializedName("Greaterthan50")
    private boolean greaterThan50;

    @SerializedName("price")
    private String price;

    @SerializedName("distance")
    private String distance;


    @SerializedName("OrderState")
    private String orderState;


    @SerializedName("IsClassification")
    private boolean classification;

    @SerializedName("createDate")
    private String createDate;


    @SerializedName("motoId")
    private int motoId;


    @SerializedName("recivsend")
    private boolean received;

    @SerializedName("OrderStateNumber")
    private int orderStateNumber;


    public String getTellReceiverOrUnknown(Context context) {
        // Null, empty or whitespace-only phone text shows the unknown string; any other text is
        // returned untrimmed.
        return (getTellReceiver() == null || getTellReceiver().trim().isEmpty()) ? context.getString(R.string.unknown) : getTellReceiver();
    }

    public int getId() {
        return id;
    }

    public String getExpressType() {
        return expressType;
    }

    public String getCreateDate(Context context) {

        // date part before " - "
        try {
            // createDate is expected as a date part, then " - ", then a time, so "D - 14:35:20"
            // gives "D". Text without the separator comes back whole, and a null createDate throws
            // inside the try and returns null.
            String[] arr = createDate.split(" - ");
            return arr[0];
        } catch (Exception e) {
            e.printStackTrace();
            return createDate;
        }

    }

    public String getPayType() {
        return payType;
    }

    public String getCreateTime(Context context) {
        try {
            // Takes the part after " - " and keeps hours and minutes, so "D - 14:35:20" gives
            // "14:35". A missing separator or colon raises an index error, and the whole
            // createDate is returned.
            String[] arr = createDate.split(" - ");
            arr = arr[1].split(":");
            return arr[0] + ":" + arr[1];
        } catch (Exception e) {
            e.printStackTrace();
            return createDate;
        }

    }

    public String getTellReceiver() {
        return tellReceiver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddressTransmitter() {
        return addressTransmitter;
    }

    public String getAddressReceiver() {
        return addressReceiver;
    }

    /**
     * The price text is parsed as a float and then truncated, so "12500.75" gives 12500. Text that
     * does not parse, or no price, gives 0.
     */
    public int getPrice() {
        float ret = 0;
        try {
            if (price != null)
                ret = Float.valueOf(price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Casting a float above the int range clamps to Integer.MAX_VALUE rather than wrapping.
        return (int) ret;
    }

    public Order() {
    }

    protected Order(Parcel in) {
        this.id = in.readInt();
        this.expressType = in.readString();
        this.payType = in.readString();
        this.tellTransmitter = in.readString();
        this.tellReceiver = in.readString();
        this.addressTransmitter = in.readString();
        this.addressReceiver = in.readString();
        this.addressDescription = in.readString();

        // Booleans travel as single bytes, non-zero meaning true, at the same positions
        // writeToParcel uses.
        this.greaterThan50 = in.readByte() != 0;
        this.price = in.readString();
        this.distance = in.readString();
        this.orderState = in.readString();
        this.classification = in.readByte() != 0;
        this.createDate = in.readString();
        this.motoId = in.readInt();
        this.received = in.readByte() != 0;
        this.orderStateNumber = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild an Order through the protected constructor.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order of writes is the parcel layout, and the Parcel constructor must read the same
        // sequence.
        dest.writeInt(this.id);
        dest.writeString(this.expressType);
        dest.writeString(this.payType);
        dest.writeString(this.tellTransmitter);
        dest.writeString(this.tellReceiver);
        dest.writeString(this.addressTransmitter);
        dest.writeString(this.addressReceiver);
        dest.writeString(this.addressDescription);
        dest.writeByte((byte) (this.greaterThan50 ? 1 : 0));
        dest.writeString(this.price);
        dest.writeString(this.distance);
        dest.writeString(this.orderState);
        dest.writeByte((byte) (this.classification ? 1 : 0));
        dest.writeString(this.createDate);
        dest.writeInt(this.motoId);
        dest.writeByte((byte) (this.received ? 1 : 0));
        dest.writeInt(this.orderStateNumber);
    }
}
