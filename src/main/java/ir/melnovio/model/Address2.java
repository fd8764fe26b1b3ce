/*
 * Models one address as loaded from JSON by Gson and passed between Android components as a
 * Parcelable. Getters turn a null field or the literal text "null" into an empty string, and the
 * display helpers build on those getters, so callers get "" rather than null. getFullAddress joins
 * the street text with the house, floor and unit parts, and the OrUnknown helpers replace an empty
 * value with a localized placeholder. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package ir.melnovio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class Address2 implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;
    @SerializedName("AddressTitle")
    private String addressTitle;
    @SerializedName("Address")
    private String address;
    @SerializedName("PhoneNumber")
    private String phoneNumber;
    @SerializedName("IsDelivery")
    private boolean delivery;

    @SerializedName("FloorNo")
    private String floorNo;

    @SerializedName("UnitNo")
    private String unitNo;

    @SerializedName("HouseNo")
    private String houseNo;

    @SerializedName("explain")
    private String explain;


    /**
     * Has no JSON key annotation, but it still travels in the parcel as the last int.
     */
    private int rank;


    public Address2() {
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Relies on getName returning "" for null, "null" or empty text, so all three cases show the
     * unknown string.
     */
    public String getNameOrUnknown(Context context) {
        return getName().isEmpty() ? context.getString(R.string.unknown) : getName();
    }

    /**
     * Copies both coordinates out of the LatLng, as setCoordinates also does; a null position
     * throws.
     */
    public void setPosition(LatLng position) {
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address == null || address.equals("null") ? "" : address;
    }

    public String getPhoneNumberOrUnknown(Context context) {
        // Writes the normalized number back into the field, so after this call a null or "null"
        // phone number is stored as "" and is parceled that way.
        phoneNumber = getPhoneNumber();
        return phoneNumber.isEmpty() ? context.getString(R.string.unknown) : phoneNumber;
    }

    public void setCoordinates(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Starts from the normalized address and appends a part for each non-empty house, floor and
     * unit value: a comma, the localized label and the value passed through
     * AppHelper.toPersianDigits. For example, address "X" with house "12", no floor and unit "3"
     * gives "X, <house label> 12, <unit label> 3", with the digits converted. An empty address
     * makes the result begin with ", ".
     */
    public String getFullAddress(Context context) {
        String result = getAddress();
        if (!getHouseNo().isEmpty())
            result += ", " + context.getString(R.string.house_no) + " " + AppHelper.toPersianDigits(getHouseNo());

        if (!getFloorNo().isEmpty())
            result += ", " + context.getString(R.string.floor) + " " + AppHelper.toPersianDigits(getFloorNo());

        if (!getUnitNo().isEmpty())
            result += ", " + context.getString(R.string.unit) + " " + AppHelper.toPersianDigits(getUnitNo());

        return result;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name == null || name.equals("null") || name.isEmpty() ? "" : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPhoneNumber() {
        return phoneNumber == null || phoneNumber.equals("null") ? "" : phoneNumber;
    }

    public String getFloorNo() {
        return floorNo == null || floorNo.equals("null") ? "" : floorNo;
    }

    public String getHouseNo() {
        return houseNo == null || houseNo.equals("null") ? "" : houseNo;
    }

    public String getUnitNo() {
        return unitNo == null || unitNo.equals("null") ? "" : unitNo;
    }

    /**
     * Must read the same types in the same order as writeToParcel; delivery comes back from one
     * byte, and any non-zero value means true.
     */
    protected Address2(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.addressTitle = in.readString();
        this.address = in.readString();
        this.name = in.readString();
        this.phoneNumber = in.readString();
        this.delivery = in.readByte() != 0;
        this.floorNo = in.readString();
        this.unitNo = in.readString();
        this.houseNo = in.readString();
        this.explain = in.readString();
        this.rank = in.readInt();
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Lets Android rebuild an Address2 from a Parcel through the protected constructor.
     */
    public static final Creator<Address2> CREATOR = new Creator<Address2>() {
        @Override
        public Address2 createFromParcel(Parcel in) {
            return new Address2(in);
        }

        @Override
        public Address2[] newArray(int size) {
            return new Address2[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout, so adding or moving a field means changing
        // the Parcel constructor to match.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.addressTitle);
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
        dest.writeByte((byte) (this.delivery ? 1 : 0));
        dest.writeString(this.floorNo);
        dest.writeString(this.unitNo);
        dest.writeString(this.houseNo);
        dest.writeString(this.explain);
        dest.writeInt(this.rank);
    }
}
