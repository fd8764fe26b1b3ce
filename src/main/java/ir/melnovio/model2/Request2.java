/*
 * Carries a request record with its owning Company, filled by Gson and passed through Parcels
 * inside Plan. The Parcel constructor and writeToParcel move the same eleven fields in the same
 * order, with the company nested as a Parcelable.
 */
package ir.melnovio.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Request2 implements Parcelable {
    @SerializedName("title")
    private String title ;
    @SerializedName("description")
    private String description ;
    @SerializedName("status")
    private int status ;
    @SerializedName("startTime")
    private String startTime ;
    /**
     * A numeric key sent alongside the nested company object. Nothing here keeps the two in step.
     */
    @SerializedName("companyId")
    private int companyId ;
    @SerializedName("company")
    private Company company ;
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

    public Request2() {
    }

    protected Request2(Parcel in) {
        title = in.readString();
        description = in.readString();
        status = in.readInt();
        startTime = in.readString();
        companyId = in.readInt();
        // A company written as null is read back as null, and getCompany covers that case.
        company = in.readParcelable(Company.class.getClassLoader());
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }

    public static final Creator<Request2> CREATOR = new Creator<Request2>() {
        @Override
        public Request2 createFromParcel(Parcel in) {
            return new Request2(in);
        }

        @Override
        public Request2[] newArray(int size) {
            return new Request2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(status);
        dest.writeString(startTime);
        dest.writeInt(companyId);
        dest.writeParcelable(company, flags);
        dest.writeInt(id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(createBy);
        dest.writeInt(modifyBy);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces a missing company with a stored empty Company. Chains such as
     * getCompany().getTitle() then return null instead of throwing.
     */
    public Company getCompany() {
        if (company == null)
            company = new Company();
        return company;
    }
}
