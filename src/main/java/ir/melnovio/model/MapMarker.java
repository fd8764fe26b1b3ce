/*
 * Carries a numbered map marker between Android components as a Parcelable and supplies its pin
 * icon. getMarkerIcon picks a drawable through getPinResource, shrinks it and caches the result
 * per order number. The cache is a static SparseArray that is created on first use and never
 * cleared, so it is shared by every caller for the life of the process.
 */
package ir.melnovio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class MapMarker implements Parcelable {
    public static final Creator<MapMarker> CREATOR = new Creator<MapMarker>() {
        @Override
        public MapMarker createFromParcel(Parcel in) {
            return new MapMarker(in);
        }

        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }
    };
    private int index;
    private LatLng location;
    private Address2 address;
    private static SparseArray<BitmapDescriptor> markerIconCache;

    /**
     * Reads index, location and address in the same order writeToParcel writes them. Changing the
     * order on one side only corrupts unparceled markers.
     */
    protected MapMarker(Parcel in) {
        index = in.readInt();
        location = in.readParcelable(LatLng.class.getClassLoader());
        address = in.readParcelable(Address2.class.getClassLoader());
    }

    /**
     * Orders 1 to 5 get numbered destination pins. Every other value, including 0 and negative
     * numbers, gets the source pin.
     */
    public static int getPinResource(int order) {
        switch (order) {
            case 1:
                return R.drawable.ic_destination_1;
            case 2:
                return R.drawable.ic_destination_2;
            case 3:
                return R.drawable.ic_destination_3;
            case 4:
                return R.drawable.ic_destination_4;
            case 5:
                return R.drawable.ic_destination_5;
            default:
                return R.drawable.ic_pin_source;
        }
    }

    /**
     * On a cache miss the drawable is loaded, scaled to 70% without filtering (for example 100x80
     * becomes 70x56), and the original bitmap is recycled. Orders outside 1 to 5 share one
     * drawable, yet each order still gets its own cache entry.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int order) {
        if (markerIconCache == null) {
            markerIconCache = new SparseArray<>();
        }
        if (markerIconCache.get(order) == null) {
            Bitmap bitmap = AppHelper.loadDrawableAsBitmap(context, getPinResource(order));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * 0.7F),
                    (int) (bitmap.getHeight() * 0.7F),
                    false);
            bitmap.recycle();
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(scaled);
            markerIconCache.put(order, icon);
        }
        return markerIconCache.get(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeParcelable(location, flags);
        dest.writeParcelable(address, flags);
    }
}
