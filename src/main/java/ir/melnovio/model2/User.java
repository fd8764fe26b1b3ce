/*
 * Parcelable holder of a user id and a phone number: Gson fills it through the SerializedName
 * keys, and Android passes it between components as a Parcel.
 */
package ir.melnovio.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A gateway user as it appears in a plan's "creator" and "modifier" objects; the same keys as
 * Session. writeToParcel and the Parcel constructor must list the fields in the same order.
 */
public class User implements Parcelable {
    @SerializedName("id")
    private int id;
    @SerializedName("phoneNumber")
    private String phoneNumber;

    /**
     * id stays 0 and phoneNumber null until they are filled.
     */
    public User() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the int id first, then the phone string.
     */
    protected User(Parcel in) {
        id = in.readInt();
        phoneNumber = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild User objects and arrays from a
     * Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(phoneNumber);
    }
}
