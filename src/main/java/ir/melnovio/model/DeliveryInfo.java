/*
 * Holds one delivery record as Gson fills it from JSON: a sender, a main receiver and up to two
 * extra receivers, each with an address, a phone and coordinates, plus price, courier, vehicle and
 * state fields. Each field is bound to its JSON key through @SerializedName, so the Java names can
 * be renamed freely, but the annotation strings must match the server keys exactly, spelling
 * included. Coordinates are boxed Doubles, so a missing key leaves null. The LatLng helpers turn
 * them into map points, with a (0, 0) fallback only for the second and third receivers.
 */
package ir.melnovio.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class DeliveryInfo {

    @SerializedName("id")
    private int id;

    @SerializedName("price")
    private int price;

    @SerializedName("AddressReceiver")
    private String receiverAddress;

    @SerializedName("TellReceiver")
    private String receiverTell;


    /**
     * The key is spelled "ReciverName", like the other receiver keys below. Correcting the
     * spelling here would stop Gson from filling the field.
     */
    @SerializedName("ReciverName")
    private String receiverName;

    @SerializedName("TellTransmitter")
    private String transmitterTell;

    @SerializedName("AddressTransmitter")
    private String transmitterAddress;

    @SerializedName("paykname")
    private String courierName;

    @SerializedName("User")
    private String user;

    @SerializedName("datereg")
    private String dateReg;

    /**
     * Boxed so that an absent or null value stays null, which lets getReceiver2LatLng detect a
     * missing second receiver.
     */
    @SerializedName("LatReciver2")
    private Double receiver2Lat;

    @SerializedName("LongReciver2")
    private Double receiver2Long;

    @SerializedName("AddressReciver2")
    private String receiver2Address;

    @SerializedName("TellReciver2")
    private String receiver2Tell;

    @SerializedName("LatReciver3")
    private Double receiver3Lat;

    @SerializedName("LongReciver3")
    private Double receiver3Long;

    @SerializedName("AddressReciver3")
    private String receiver3Address;

    @SerializedName("TellReciver3")
    private String receiver3Tell;

    @SerializedName("Several")
    private int several;

    @SerializedName("Paytype")
    private String payType;

    @SerializedName("LatSender")
    private Double senderLat;

    @SerializedName("LongSender")
    private Double senderLong;

    @SerializedName("LatReciver")
    private Double receiverLat;

    @SerializedName("LongReciver")
    private Double receiverLong;

    /**
     * Primitive ints such as this one become 0 when the key is absent, unlike the boxed
     * coordinates, which become null.
     */
    @SerializedName("CurrentOrderState")
    private int currentOrderState;

    @SerializedName("motoID")
    private int motoId;

    @SerializedName("motoPlaque")
    private String motoPlaque;

    public String getReceiver3Tell() {
        return receiver3Tell;
    }

    public String getReceiverName() {
        return receiverName;
    }

    /**
     * A null pay type becomes an empty string, so callers can compare or display it without a null
     * check.
     */
    public String getPayType() {
        if (payType == null) return "";
        return payType;
    }

    public String getUserName() {
        return getUser();
    }

    /**
     * Only the latitude is checked. A null latitude gives (0, 0), but a set latitude also needs a
     * set longitude, because unboxing a null longitude throws NullPointerException.
     */
    public LatLng getReceiver2LatLng() {
        if (getReceiver2Lat() != null)
            return new LatLng(getReceiver2Lat(), getReceiver2Long());
        else
            return new LatLng(0, 0);
    }

    public LatLng getReceiver3LatLng() {
        if (getReceiver3Lat() != null)
            return new LatLng(getReceiver3Lat(), getReceiver3Long());
        else
            return new LatLng(0, 0);
    }

    public int getMotoId() {
        return motoId;
    }

    public String getMotoPlaque() {
        return motoPlaque;
    }

    public int getCurrentOrderState() {
        return currentOrderState;
    }

    public int getId() {
        return id;
    }

    public String getTransmitterAddress() {
        return transmitterAddress;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public int getPrice() {
        return price;
    }

    public String getCourierName() {
        return courierName;
    }

    public Double getSenderLat() {
        return senderLat;
    }

    public Double getSenderLong() {
        return senderLong;
    }

    public Double getReceiverLat() {
        return receiverLat;
    }

    public Double getReceiverLong() {
        return receiverLong;
    }

    public String getDateReg() {
        return dateReg;
    }

    /**
     * There is no null check here, so both sender coordinates must be present or unboxing throws
     * NullPointerException. The same holds for getReceiverLatLng.
     */
    public LatLng getSenderLatLng() {
        return new LatLng(getSenderLat(), getSenderLong());
    }

    public LatLng getReceiverLatLng() {
        return new LatLng(getReceiverLat(), getReceiverLong());
    }

    public String getReceiver2Address() {
        return receiver2Address;
    }

    public String getReceiver3Address() {
        return receiver3Address;
    }

    public int getSeveral() {
        return several;
    }


    public Double getReceiver2Lat() {
        return receiver2Lat;
    }

    public Double getReceiver3Lat() {
        return receiver3Lat;
    }

    public Double getReceiver2Long() {
        return receiver2Long;
    }

    public Double getReceiver3Long() {
        return receiver3Long;
    }

    public String getUser() {
        return user;
    }

    public String getTransmitterTell() {
        return transmitterTell;
    }

    public String getReceiverTell() {
        return receiverTell;
    }

    public String getReceiver2Tell() {
        return receiver2Tell;
    }
}
