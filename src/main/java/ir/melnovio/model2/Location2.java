/*
 * Describes a postal location with optional map coordinates, filled by Gson and carried through
 * Parcels inside Order and Plan. The coordinates are boxed Doubles, so an absent value stays null,
 * and Order uses that to detect missing coordinates. Order reads and writes them through the
 * getters and setters here.
 */
package ir.melnovio.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Location2 implements Parcelable {
    @SerializedName("postalCode")
    private String postalCode ;
    @SerializedName("address")
    private String address ;
    @SerializedName("region")
    private String region ;
    @SerializedName("district")
    private String district ;
    /**
     * Null when the JSON had no latitude. Order.hasMissingCoordinates checks for that.
     */
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;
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

    /**
     * Order.getLocation creates this empty form when no location was received, so the address and
     * both coordinates start out null.
     */
    public Location2() {
    }

    /**
     * Must mirror writeToParcel field for field. The two coordinates sit right after district as
     * boxed values, so a missing one stays null.
     */
    protected Location2(Parcel in) {
        postalCode = in.readString();
        address = in.readString();
        region = in.readString();
        district = in.readString();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }

    public static final Creator<Location2> CREATOR = new Creator<Location2>() {
        @Override
        public Location2 createFromParcel(Parcel in) {
            return new Location2(in);
        }

        @Override
        public Location2[] newArray(int size) {
            return new Location2[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postalCode);
        dest.writeString(address);
        dest.writeString(region);
        dest.writeString(district);
        // Latitude then longitude, each as a boxed value that may be null. The constructor reads
        // them back at this same position.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeInt(id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(createBy);
        dest.writeInt(modifyBy);
    }

    /**
     * Order.getAddress forwards here. The value is null when no address was parsed.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Called through Order.setLatitude. Passing null marks the coordinate as missing again.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns the boxed value unchanged, so callers must handle null before unboxing.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLongitude() {
        return longitude;
    }

}
