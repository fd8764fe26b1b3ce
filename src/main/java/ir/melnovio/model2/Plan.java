/*
 * Represents a plan that groups delivery orders and zones under one request. Gson parses it, and
 * it travels as a Parcelable together with its nested Order, Category, Request2, Location2 and
 * User objects. The accessors for orders, zones and request create empty values on first use and
 * store them, so callers can iterate or chain without null checks. copy and clone produce a
 * shallow duplicate, and those lists and nested objects stay shared with the source.
 */
package ir.melnovio.model2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class Plan implements Parcelable, Cloneable {
    @SerializedName("title")
    private String title ;
    @SerializedName("startTime")
    private String startTime ;
    @SerializedName("endTime")
    private String endTime ;
    /**
     * Read and written as a typed list through Order.CREATOR. getOrders replaces null with a
     * stored empty list.
     */
    @SerializedName("orders")
    private List<Order> orders ;
    @SerializedName("zones")
    private List<Category> zones ;
    @SerializedName("request")
    private Request2 request ;
    @SerializedName("row")
    private int row ;
    @SerializedName("code")
    private String code ;
    @SerializedName("fullName")
    private String fullName ;
    @SerializedName("company")
    private String company ;
    @SerializedName("phone")
    private String phone ;
    @SerializedName("mobile")
    private String mobile ;
    @SerializedName("description")
    private String description ;
    @SerializedName("status")
    private int status ;
    @SerializedName("why")
    private String why ;
    @SerializedName("receiver")
    private String receiver ;
    @SerializedName("signature")
    private String signature ;
    @SerializedName("doneDate")
    private String doneDate ;
    @SerializedName("userId")
    private int userId ;
    @SerializedName("requestId")
    private int requestId ;
    @SerializedName("locationId")
    private int locationId ;
    @SerializedName("location")
    private Location2 location ;
    @SerializedName("zoneId")
    private String zoneId ;
    /**
     * A plain string here, whereas Order keeps its zone as a Category. The Category list lives in
     * zones.
     */
    @SerializedName("zone")
    private String zone ;
    @SerializedName("serviceId")
    private int serviceId ;
    @SerializedName("creator")
    private User creator ;
    @SerializedName("modifier")
    private User modifier ;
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

    public Plan() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The two typed lists come back through their
     * CREATORs, then request, location, creator and modifier through their class loaders. A list
     * written as null comes back null, and the lazy getters cover that.
     */
    protected Plan(Parcel in) {
        title = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        orders = in.createTypedArrayList(Order.CREATOR);
        zones = in.createTypedArrayList(Category.CREATOR);
        request = in.readParcelable(Request2.class.getClassLoader());
        row = in.readInt();
        code = in.readString();
        fullName = in.readString();
        company = in.readString();
        phone = in.readString();
        mobile = in.readString();
        description = in.readString();
        status = in.readInt();
        why = in.readString();
        receiver = in.readString();
        signature = in.readString();
        doneDate = in.readString();
        userId = in.readInt();
        requestId = in.readInt();
        locationId = in.readInt();
        location = in.readParcelable(Location2.class.getClassLoader());
        zoneId = in.readString();
        zone = in.readString();
        serviceId = in.readInt();
        creator = in.readParcelable(User.class.getClassLoader());
        modifier = in.readParcelable(User.class.getClassLoader());
        id = in.readInt();
        createDate = in.readString();
        modifyDate = in.readString();
        createBy = in.readInt();
        modifyBy = in.readInt();
    }

    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored list itself, so adding or removing items changes this plan. A missing
     * list becomes a new empty ArrayList kept in the field.
     */
    public List<Category> getZones() {
        if (zones == null)
            zones = new ArrayList<>();
        return zones;
    }

    public List<Order> getOrders() {
        if (orders == null)
            orders = new ArrayList<>();
        return orders;
    }

    /**
     * Any Exception from formatting the stored start time is printed and replaced with the unknown
     * string. The caller always receives text instead of an exception of that kind.
     */
    public String getFormattedStartTime(Context context) {
        String text;
        try {
            text = AppHelper.formatStoredDate(context, getStartTime());
        } catch (Exception e) {
            e.printStackTrace();
            text = context.getString(R.string.unknown);
        }
        return text;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(startTime);
        dest.writeString(endTime);
        // Typed lists carry no class names, so the reader must use the matching CREATOR, as the
        // Parcel constructor does.
        dest.writeTypedList(orders);
        dest.writeTypedList(zones);
        dest.writeParcelable(request, flags);
        dest.writeInt(row);
        dest.writeString(code);
        dest.writeString(fullName);
        dest.writeString(company);
        dest.writeString(phone);
        dest.writeString(mobile);
        dest.writeString(description);
        dest.writeInt(status);
        dest.writeString(why);
        dest.writeString(receiver);
        dest.writeString(signature);
        dest.writeString(doneDate);
        dest.writeInt(userId);
        dest.writeInt(requestId);
        dest.writeInt(locationId);
        dest.writeParcelable(location, flags);
        dest.writeString(zoneId);
        dest.writeString(zone);
        dest.writeInt(serviceId);
        dest.writeParcelable(creator, flags);
        dest.writeParcelable(modifier, flags);
        dest.writeInt(id);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeInt(createBy);
        dest.writeInt(modifyBy);
    }

    public int getId() {
        return id;
    }

    /**
     * Callers may chain getRequest().getCompany().getTitle() even when no request was parsed. Each
     * step creates and keeps an empty object, and the chain ends in a null title.
     */
    public Request2 getRequest() {
        if (request == null)
            request = new Request2();
        return request;
    }

    /**
     * Delegates to copy, so clone gives the same shallow result and the same null on failure,
     * already typed as a Plan inside.
     */
    @Override
    public Object clone() {
        return copy();
    }

    // Shallow copy; returns null if cloning fails
    public Plan copy() {
        // Object.clone copies field values only. The new Plan shares its orders, zones, request,
        // location and users with this one, so a change to a shared list shows in both plans. The
        // strings and ints are independent.
        try {
            return (Plan) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
