/*
 * Models one item as read from JSON and passed between Android components as a Parcelable. kind,
 * amount and checked have no JSON key annotation but still travel in the parcel. The Parcel
 * constructor reads every field in the order writeToParcel writes it. Picture files for the item
 * are looked up through PictureUploader by the item's id.
 */
package ir.melnovio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.PictureUploader;

import java.io.File;
import java.util.List;

public class Item implements Parcelable {
    private int kind;
    private int amount;
    private boolean checked;

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("serialNumber")
    private String serialNumber;

    @SerializedName("itemType")
    private byte itemType;

    @SerializedName("itemValue")
    private int itemValue;


    @SerializedName("explains")
    private String explains;

    public List<File> getFiles() {
        return PictureUploader.listPictureFiles(getId());
    }

    public boolean isFileUploaded(File file) {
        return PictureUploader.isProcessed(file);
    }


    public String getExplains() {
        return explains;
    }

    public String getTitle() {
        return title;
    }

    public byte getItemType() {
        return itemType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getItemValue() {
        return itemValue;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getId() {
        return id;
    }

    public Item() {
    }

    protected Item(Parcel in) {
        this.kind = in.readInt();
        this.amount = in.readInt();
        // checked travels as one byte, and any non-zero value reads back as true.
        this.checked = in.readByte() != 0;
        this.id = in.readInt();
        this.title = in.readString();
        this.serialNumber = in.readString();
        // itemType is a single byte in both directions, matching writeByte below.
        this.itemType = in.readByte();
        this.itemValue = in.readInt();
        this.explains = in.readString();
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public boolean isElectronic() {
        // Item type 1 is the electronic kind; every other value is not.
        return getItemType() == 1;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this sequence requires the same change in the Parcel constructor, or fields are
        // read into the wrong places.
        dest.writeInt(this.kind);
        dest.writeInt(this.amount);
        dest.writeByte((byte) (this.checked ? 1 : 0));
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.serialNumber);
        dest.writeByte(this.itemType);
        dest.writeInt(this.itemValue);
        dest.writeString(this.explains);
    }
}
