/*
 * Carries two trip flags and an insurance amount, filled by Gson from JSON keys and passed between
 * components as a Parcelable. The parcel order is sweep flag, unusual packet flag, then insurance
 * value, which differs from the field declaration order. Only the Parcel constructor and
 * writeToParcel have to agree on that order.
 */
package ir.melnovio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TripOptions implements Parcelable {
    @SerializedName("isSweepTrip")
    private boolean sweepTrip;
    @SerializedName("insuranceValueInToman")
    private int insuranceValue;
    @SerializedName("isUnusualPacket")
    private boolean unusualPacket;

    public static final Creator<TripOptions> CREATOR = new Creator<TripOptions>() {
        @Override
        public TripOptions createFromParcel(Parcel source) {
            return new TripOptions(source);
        }

        @Override
        public TripOptions[] newArray(int size) {
            return new TripOptions[size];
        }
    };

    public TripOptions() {

    }

    /**
     * Reads in the same order writeToParcel writes: two flag bytes, then the int.
     */
    protected TripOptions(Parcel in) {
        sweepTrip = in.readByte() != 0;
        unusualPacket = in.readByte() != 0;
        insuranceValue = in.readInt();
    }

    public boolean isSweepTrip() {
        return sweepTrip;
    }

    public int getInsuranceValue() {
        return insuranceValue;
    }

    /**
     * Any nonzero amount counts as insurance, so a negative value also returns true.
     */
    public boolean hasInsurance() {
        return getInsuranceValue() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.sweepTrip ? (byte) 1 : (byte) 0);
        dest.writeByte(this.unusualPacket ? (byte) 1 : (byte) 0);
        dest.writeInt(this.insuranceValue);
    }

}
