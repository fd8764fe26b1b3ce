/*
 * Holds a company record that Gson fills from JSON keys matching each field and that Android
 * passes between components as a Parcelable. The Parcel constructor and writeToParcel walk the
 * same sixteen fields in the same order, so the CREATOR can rebuild an equal object. Only the
 * title is exposed to other code.
 */
package ir.melnovio.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Company implements Parcelable {
    @SerializedName("title")
    private String title ;
    @SerializedName("economicCode")
    private String economicCode ;
    @SerializedName("registrationNumber")
    private String registrationNumber ;
    @SerializedName("nationalId")
    private String nationalId ;
    @SerializedName("phone")
    private String phone ;
    @SerializedName("email")
    private String email ;
    @SerializedName("website")
    private String website ;
    @SerializedName("agentFullName")
    private String agentFullName ;
    @SerializedName("agentPhone")
    private String agentPhone ;
    @SerializedName("status")
    private int status ;
    /**
     * The location is plain text here, whereas Order and Plan hold a Location2 object under the
     * same key.
     */
    @SerializedName("location")
    private String location ;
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
     * Gson and Request2.getCompany use this empty form. Every field keeps its default, so getTitle
     * returns null.
     */
    public Company() {
    }

    /**
     * Reads values strictly in write order: nine strings, then status as an int, location as a
     * string, id as an int, two date strings and two creator ints. Reordering either side shifts
     * every later value into the wrong field.
     */
    protected Company(Parcel in) {
        title = in.readString();
        economicCode = in.readString();
        registrationNumber = in.readString();
        nationalId = in.readString();
        phone = in.readString();
        email = in.readString();
        website = in.readString();
        agentFullName = in.readString();
        agentPhone = in.readString();
        status = in.readInt();
        location = in.readString();
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(economicCode);
        dest.writeString(registrationNumber);
        dest.writeString(nationalId);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(website);
        dest.writeString(agentFullName);
        dest.writeString(agentPhone);
        dest.writeInt(status);
        dest.writeString(location);
        dest.writeInt(id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(createBy);
        dest.writeInt(modifyBy);
    }

    public String getTitle() {
        return title;
    }
}
