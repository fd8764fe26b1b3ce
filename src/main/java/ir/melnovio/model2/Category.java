/*
 * Holds category data that Gson fills from JSON by the serialized field names and that can be
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * keep the same field order and types, because a Parcel carries no field names.
 */
package ir.melnovio.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("parentId")
    private String parentId;
    @SerializedName("parent")
    private String parent;
    @SerializedName("hasGroup")
    private boolean hasGroup;
    @SerializedName("id")
    private int id;
    @SerializedName("createDate")
    private String createDate;
    @SerializedName("modifyDate")
    private String modifyDate;
    @SerializedName("createBy")
    private int createBy;
    @SerializedName("modifyBy")
    private int modifyBy;


    public Category() {
    }

    protected Category(Parcel in) {
        name = in.readString();
        description = in.readString();
        parentId = in.readString();
        parent = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        hasGroup = in.readByte() != 0;
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }


    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public String getName() {
        // Never returns null; a missing name reads as "".
        return this.name == null ? "" : name;
    }


    @Override
    public int describeContents() {
        // Zero means the object holds no file descriptors.
        return 0;
    }

    /**
     * Writes in exactly the order the Parcel constructor reads: four strings, the hasGroup byte,
     * id, two strings, then two ints. A new field must be added at the same position in both
     * places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(parentId);
        dest.writeString(parent);
        dest.writeByte((byte) (hasGroup ? 1 : 0));
        dest.writeInt(this.id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(this.createBy);
        dest.writeInt(this.modifyBy);
    }
}
