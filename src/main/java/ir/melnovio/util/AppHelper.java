/*
 * Static helpers for a driver app. They turn bitmaps and vector drawables into sized bitmaps,
 * place map markers and fit an order's route on a map, format numbers, prices and dates as Persian
 * text, apply the app's fonts to view trees and load images through Glide. One tracked event is
 * sent in turn to Tapstream, Firebase Analytics, Adjust and an XMPP log. Dates move as ISO text:
 * formatCalendarIso writes a Calendar in the pattern that parseIsoDate reads, and
 * formatStoredDateStyled turns that text into a Jalali date through JalaliCalendarFormatter and
 * then toPersianDigits. Numbers chain the same way, from formatPersianNumber through
 * formatThousands to formatTomanPrice and the payment messages.
 */
package ir.melnovio.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;

import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.MapMarker;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.order.LogXmppRequest;
import ir.melnovio.services.xmpp.XmppManager;
import ir.melnovio.ui.App;
import ir.melnovio.ui.activities.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppHelper {

    /**
     * Picks the launcher icon by platform level: a black-and-white drawable from Lollipop (API 21)
     * on, and the mipmap icon below it.
     */
    public static int getLauncherIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ir.speedapp.driver.R.drawable.ic_launcher_black_and_white;
        } else {
            return ir.speedapp.driver.R.mipmap.ic_launcher;
        }
    }

    /**
     * Always stretches to 800x600 and recycles the input unless it comes back as is, as
     * scaleBitmap does.
     */
    public static Bitmap shrinkBitmap(Bitmap b) {
        return scaleBitmap(b, 800, 600);
    }

    /**
     * Stretches to exactly w by h without keeping the aspect ratio, then recycles the source
     * unless it is already w by h and comes back as is, so the caller must not use b afterwards. A 1600x1200 source scaled to 800x600 uses 0.5 on both
     * axes, while a 1000x1000 one uses 0.8 and 0.6.
     */
    public static Bitmap scaleBitmap(Bitmap b, int w, int h) {
        int width = b.getWidth();
        int height = b.getHeight();

        // The scale factors are computed in float so that a smaller target does not truncate to
        // zero; 800/1600 gives 0.5 rather than 0.
        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // createBitmap may hand back the source itself when nothing changes, which is why the
        // recycle below is guarded by an identity check.
        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
        if (resizedBitmap != b) {
            b.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Rasterizes a platform VectorDrawable onto a new ARGB_8888 bitmap of its intrinsic size;
     * loadDrawableAsBitmap checks for API 21 before calling it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Same as the two-argument form with no scale, so the drawing fills the whole bitmap.
     */
    public static Bitmap drawableToBitmap(VectorDrawableCompat drawable) {
        return drawableToBitmap(drawable, null);
    }

    /**
     * The bitmap always has the drawable's intrinsic size, and the scale only changes the bounds
     * it is drawn into from the top-left corner. A 48x48 drawable with scale 0.5 fills the
     * top-left 24x24 and leaves the rest transparent, while a scale above 1 draws past the edges
     * and is cut off.
     */
    public static Bitmap drawableToBitmap(VectorDrawableCompat drawable, Float scale) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (scale == null) {
            scale = 1f;
        }
        drawable.setBounds(0, 0, (int) (canvas.getWidth() * scale), (int) (canvas.getHeight() * scale));
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Adds a marker at the location with the icon that MapMarker.getMarkerIcon gives for the type;
     * showOrderRoute passes the address position, 0 to 3, as the type.
     */
    public static com.google.android.gms.maps.model.Marker addMarker(Context context, com.google.android.gms.maps.GoogleMap googleMap,
                                                                LatLng location, int markerType) {
        return googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                .position(location).icon(MapMarker.getMarkerIcon(context, markerType)));
    }

    /**
     * Masks off the alpha byte and pads to six uppercase hex digits, so 0xFF336699 becomes
     * "#336699" and 0x000000FF becomes "#0000FF".
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * The "fa" locale makes %d print Persian digits instead of ASCII ones; no grouping is added
     * here, formatThousands does that.
     */
    public static String formatPersianNumber(long number) {
        return String.format(new Locale("fa"), "%d", number);
    }

    /**
     * Uses the number as an index into the alphabetical_digits_th array. Any failure, such as an
     * index outside the array, is caught and the plain decimal text is returned instead, for
     * example "12".
     */
    public static String getAlphabeticalDigit(Context context, int number) {
        try {
            return context.getResources().getStringArray(ir.speedapp.driver.R.array.alphabetical_digits_th)[number];
        } catch (Exception e) {
            e.printStackTrace();
            return "" + number;
        }
    }

    /**
     * Builds the payment message for the case without an invoice gift.
     */
    public static String describeAccountTransfer(Context context, OrderRequest orderRequest) {
        return describeAccountTransferDetail(context, orderRequest, false);
    }

    /**
     * Chooses the payment text shown to the driver. A credit payment gets only the deposit
     * message. Otherwise the payer is the sender when the payer is unset and the receiver when it
     * is set, and an express passenger overrides both.
     */
    public static String describeAccountTransferDetail(Context context, OrderRequest orderRequest, boolean hasInvoiceGift) {
        if (orderRequest.isCreditPayment()) {
            return context.getString(ir.speedapp.driver.R.string.your_account_will_be_deposited);
        } else {
            String payer = context.getString(orderRequest.isPayerUnset() ? ir.speedapp.driver.R.string.sender : ir.speedapp.driver.R.string.receiver);
            if (orderRequest.isExpressPassenger()) {
                payer = context.getString(ir.speedapp.driver.R.string.passenger);
            }
            String mainMessage;
            // isCreditPayment is already false in this branch, so the second message is chosen
            // only when the payer is unset and hasInvoiceGift is true; every other case gets the
            // take-cash message.
            if (orderRequest.isCreditPayment() || !orderRequest.isPayerUnset() || !hasInvoiceGift) {
                mainMessage = String.format(context.getString(ir.speedapp.driver.R.string.take_cash_from_s_user), payer);
            } else {
                mainMessage = String.format(context.getString(ir.speedapp.driver.R.string.must_be_taken_cash_from_s_user), payer);
            }
            // An extra price is added on a new line with thousands grouping, so 5000 appears as
            // 5,000 in Persian digits inside the award text.
            if (orderRequest.getExtraPrice() > 0) {
                mainMessage += "\r\n" + String.format(context.getString(ir.speedapp.driver.R.string.your_award),
                        formatThousands(orderRequest.getExtraPrice()));
            }
            return mainMessage;
        }
    }

    /**
     * Short Jalali form of an ISO date string: day, month name and short year.
     */
    public static String formatStoredDate(Context context, String source) {
        return formatStoredDateStyled(context, source, true);
    }

    /**
     * Parses source as yyyy-MM-ddTHH:mm:ss, converts it to a Jalali date in short form or with the
     * weekday name, and returns it in Persian digits. If parsing fails, the stack trace is printed
     * and the original string comes back unchanged, because source is only reassigned after a
     * successful parse.
     */
    public static String formatStoredDateStyled(Context context, String source, boolean shortDate) {
        try {
            Date date = parseIsoDate(context, source);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            source = shortDate ? JalaliCalendarFormatter.formatDate(calendar, context) :
                    JalaliCalendarFormatter.formatDateStyled(calendar, context, false);
            return toPersianDigits(source);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return source;
    }

    public static String formatCalendarIso(Context context, Calendar calendar) {
        // Each field is printed with an English locale so the digits stay ASCII and parseIsoDate
        // can read them back, and MONTH is zero-based, hence the +1. For 5 March 2024 at 14:07:09
        // this builds "2024-03-05T14:07:09", which formatStoredDate then turns into the short
        // Jalali form.
        String isoDate = String.format("%s-%s-%sT%s:%s:%s",
                String.format(new Locale("en"), "%04d", calendar.get(Calendar.YEAR)),
                String.format(new Locale("en"), "%02d", calendar.get(Calendar.MONTH) + 1),
                String.format(new Locale("en"), "%02d", calendar.get(Calendar.DAY_OF_MONTH)),
                String.format(new Locale("en"), "%02d", calendar.get(Calendar.HOUR_OF_DAY)),
                String.format(new Locale("en"), "%02d", calendar.get(Calendar.MINUTE)),
                String.format(new Locale("en"), "%02d", calendar.get(Calendar.SECOND)));

        return formatStoredDate(context, isoDate);
    }

    /**
     * Tracks an event under the given token with the current driver's id, looked up because -1 is
     * passed, and a fixed order id of 1000. eventValue must not be null, since its toString is
     * sent to three of the services.
     */
    public static void trackEvent(final Context context, final int eventTokenRes, final String eventName, final Object eventValue) {
        trackEvent(context, eventTokenRes, eventName, eventValue, -1, 1000);
    }

    private static void trackEvent(final Context context, final int eventTokenRes, final String eventName, final Object eventValue,
                                   int bikeId, int orderId) {

        // A negative resource id stands for no token and falls back to the unknown token.
        int eventToken = eventTokenRes;
        if (eventTokenRes < 0) {
            eventToken = ir.speedapp.driver.R.string.adjust_event_token_unknown;
        }
        if (bikeId < 0) {
            bikeId = DriverProfile.getCurrent(context).getId();
        }

        // The Firebase event name defaults to the token string. Known tokens are mapped to fixed
        // names, and the unknown token uses eventName, so events without a token still carry a
        // readable name.
        String token = context.getString(eventToken);
        String firebaseEvent = token;
        switch (eventToken) {
            case ir.speedapp.driver.R.string.adjust_event_token_register:
                firebaseEvent = "register";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_login:
                firebaseEvent = "login";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_b2b_order_done:
                firebaseEvent = "b2b_order_done";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_b2b_order_rejected:
                firebaseEvent = "b2b_order_rejected";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_b2b_order_processing:
                firebaseEvent = "b2b_order_processing";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_unknown:
                firebaseEvent = eventName;
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_sheba:
                firebaseEvent = "sheba";
                break;
            case ir.speedapp.driver.R.string.adjust_event_token_app_open:
                firebaseEvent = "app_open";
                break;
        }


        // The same event goes out, in this order, to Tapstream, Firebase Analytics, Adjust and the
        // XMPP log request, each with the event name, its value, bikeId and orderId.
        Tapstream tapStream = Tapstream.getInstance();
        Event event = new Event(firebaseEvent, false);
        event.addPair(eventName, eventValue);
        event.addPair("bikeId", bikeId);
        event.addPair("orderId", orderId);
        tapStream.fireEvent(event);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        // ITEM_ID is the current time in milliseconds, so events logged in different milliseconds
        // carry different ids.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + new Date().getTime());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "location");
        params.putString("content", eventValue.toString());
        FirebaseAnalytics.getInstance(context).logEvent(firebaseEvent, params);

        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter(eventName, eventValue.toString());
        adjustEvent.addPartnerParameter("bikeId", "" + bikeId);
        adjustEvent.addPartnerParameter("orderId", "" + orderId);
        Adjust.trackEvent(adjustEvent);

        LogXmppRequest.send(context, bikeId, orderId, eventName, eventValue.toString());
    }

    /**
     * The pattern has a literal T and no zone, so the text is read in the device's default time
     * zone; the English locale keeps the parsed digits ASCII.
     */
    public static Date parseIsoDate(Context context, String source) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(source);
    }

    /**
     * Passes -1 as the token, so the event is sent under the unknown token, with eventName as its
     * Firebase name and the current driver's id.
     */
    public static void trackEventForOrder(final Context context, final String eventName, final Object eventValue, int orderId) {
        trackEvent(context, -1, eventName, eventValue, -1, orderId);
    }

    /**
     * Writes the bitmap as JPEG at quality 50, but only when WRITE_EXTERNAL_STORAGE is granted;
     * without it nothing is written and nothing is reported. Errors while writing are printed, and
     * the stream is closed in finally whether or not compress succeeded.
     */
    public static void saveBitmapAsJpeg(Context context, Bitmap bmp, String path) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the view tree recursively and sets the app's fonts. TextInputLayout is also a
     * ViewGroup, but it is kept out of the recursion, so it gets its own setTypeface from its tag
     * and its children are not visited. A TextView that is already bold gets the bold font
     * whatever its tag, and other TextViews get the font their tag names. Tags must be Strings or
     * null, since they are cast directly.
     */
    public static void applyTypeface(final View v) {
        if (v instanceof ViewGroup && !(v instanceof TextInputLayout)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                applyTypeface(child);
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getTypeface() != null && tv.getTypeface().isBold()) {
                tv.setTypeface(App.iranSansBold2);
            } else {
                tv.setTypeface(typefaceForStyle((String) v.getTag()));
            }
        } else if (v instanceof TextInputLayout) {
            String tag = (String) v.getTag();
            ((TextInputLayout) v).setTypeface(typefaceForStyle(tag));
        }
    }

    /**
     * Matches the tag without regard to case. "medium" and "ultralight" map to the same light font
     * as "light", and null or any other tag gives the regular font.
     */
    private static Typeface typefaceForStyle(String tag) {
        if (tag != null && tag.equalsIgnoreCase("plaque")) {
            return App.iranSansPlaque;
        } else if (tag != null && tag.equalsIgnoreCase("bold")) {
            return App.iranSansBold2;
        } else if (tag != null && tag.equalsIgnoreCase("light")) {
            return App.iranSansLight;
        } else if (tag != null && tag.equalsIgnoreCase("medium")) {
            return App.iranSansLight;
        } else if (tag != null && tag.equalsIgnoreCase("ultralight")) {
            return App.iranSansLight;
        } else {
            return App.iranSansRegular;
        }
    }

    /**
     * Opens the maps URL with ACTION_VIEW, so whichever installed app handles it is started; if
     * none does, startActivity throws ActivityNotFoundException.
     */
    public static void openGoogleMaps(BaseActivity activity) {
        Intent intent;

        intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://maps.google.com/maps"));

        activity.startActivity(intent);
    }

    public static void showOrderRoute(BaseActivity activity, MapView mapView, com.google.android.gms.maps.GoogleMap googleMap,
                                      OrderRequest orderRequest, List<com.google.android.gms.maps.model.Marker> markers, int padding) {
        // Without a map there is nothing to draw on, so the call returns at once.
        if (googleMap == null)
            return;

        List<LatLng> list = new ArrayList<>();

        // mark up to four addresses and fit the map to them
        if (orderRequest != null && orderRequest.getAddresses().size() > 0) {
            // Markers from an earlier call are removed from the map before new ones are added, and
            // a null list is replaced by a fresh local one.
            if (markers != null) {
                for (com.google.android.gms.maps.model.Marker marker : markers) {
                    marker.remove();
                }
            } else {
                markers = new ArrayList<>();
            }
            // The first two addresses are read unconditionally, so the order needs at least two of
            // them; each marker's type is its address position.
            list.add(orderRequest.getAddresses().get(0).getLatLng());
            markers.add(AppHelper.addMarker(mapView.getContext(), googleMap, orderRequest.getAddresses().get(0).getLatLng(), 0));
            list.add(orderRequest.getAddresses().get(1).getLatLng());
            markers.add(AppHelper.addMarker(mapView.getContext(), googleMap, orderRequest.getAddresses().get(1).getLatLng(), 1));
            if (orderRequest.getAddresses().size() > 2) {
                list.add(orderRequest.getAddresses().get(2).getLatLng());
                markers.add(AppHelper.addMarker(mapView.getContext(), googleMap, orderRequest.getAddresses().get(2).getLatLng(), 2));
            }
            if (orderRequest.getAddresses().size() > 3) {
                list.add(orderRequest.getAddresses().get(3).getLatLng());
                markers.add(AppHelper.addMarker(mapView.getContext(), googleMap, orderRequest.getAddresses().get(3).getLatLng(), 3));
            }

            // The collected points are handed on to fit the camera, and the MapView is resumed
            // afterwards.
            ir.melnovio.ui.AppHelper.getInstance().zoomToBoundsWithPadding(activity, googleMap, list, padding);
            mapView.onResume();
        }
    }

    /**
     * Decodes the file at its path into a rounded drawable; the radius is in pixels.
     */
    public static void setRoundedImageFile(File file, ImageView imageView, int radius) {
        android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(imageView.getResources(), file.getPath());
        roundedDrawable.setCornerRadius(radius);
        imageView.setImageDrawable(roundedDrawable);
    }

    /**
     * Sends the same exception to both Firebase Crash and Crashlytics.
     */
    public static void reportException(Exception e) {
        FirebaseCrash.report(e);
        Crashlytics.logException(e);
    }

    public static void loadImage(String url, ImageView imageView, boolean circleCrop) {
        loadImageWithListener(url, imageView, circleCrop, null);
    }

    /**
     * A null url returns at once and leaves the view as it is. Otherwise Glide loads the url at up
     * to 500x500 with a half-size thumbnail and caches it on disk. The current drawable is kept as
     * the placeholder, so the old image shows until the new one arrives.
     */
    public static void loadImageWithListener(final String url, final ImageView imageView, boolean circleCrop, final ImageLoadListener listener) {
        if (url == null) return;

        com.bumptech.glide.request.target.SimpleTarget imageTarget = new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                imageView.getDrawable();
                imageView.setImageDrawable(resource);
            }
        };

        Glide.with(imageView.getContext())
                .load(url)
                .thumbnail(0.5f)
                .crossFade()
                .override(500, 500)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    // Returning false lets Glide go on to hand the resource to imageTarget, which
                    // sets it on the view. The bitmap is passed only when the result is a
                    // GlideBitmapDrawable and is null otherwise.
                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                        Bitmap bitmap = null;
                        if (resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) {
                            bitmap = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap();
                        }
                        if (listener != null) {
                            listener.onLoadSucceeded(url, imageView, bitmap);
                        }
                        return false;
                    }

                    // Also returns false, so Glide handles the failure in its usual way after the
                    // listener has been told.
                    @Override
                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                   boolean isFirstResource) {
                        if (listener != null) {
                            listener.onLoadFailed(url, imageView);
                        }
                        return false;
                    }

                })
                .placeholder(
                        imageView.getDrawable()

                ).into(imageTarget);
    }

    /**
     * Replaces each ASCII digit 0 to 9 with its Persian counterpart, one digit per pass, and
     * leaves other characters alone. Null gives an empty string, and "12:05" comes back as the
     * same text in Persian digits.
     */
    public static String toPersianDigits(String number) {
        if (number == null) {
            return "";
        }
        String[] persianDigits = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        int i = 0;
        while (i < persianDigits.length) {
            number = number.replaceAll(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}[i],
                    persianDigits[i]);
            i++;
        }
        return number;
    }

    /**
     * Digits are grouped in threes from the right, with ASCII commas between Persian digits. For
     * 1234567, 7 % 3 = 1, so the first group holds one digit and the result reads 1,234,567 in
     * Persian digits. A minus sign stays right before the first digit.
     */
    public static String formatThousands(long number) {

        // value already holds Persian digits; double quotes are stripped before grouping.
        String value = formatPersianNumber(number).replaceAll("\"", "");

        String val;
        final int len;
        int next;
        int start;
        val = "";
        len = value.length();
        start = len % 3;
        if (start > 0) {
            val = value.substring(0, start);
        }
        // append the remaining digits in groups of three, separated by commas
        while (start < len) {
            if (val.length() > 0) {
                val += ",";
            }
            next = start + 3;
            val += value.substring(start, next);
            start = next;
        }

        // The minus sign counts as a character. For -123 the length is 4 and start is 1, so val
        // begins as "-" and grows to "-,123", which this replace turns into "-123".
        return val.replace("-,", "-");
    }

    /**
     * File.renameTo reports failure by returning false rather than by throwing, and that result is
     * not passed on.
     */
    public static void renameFile(String from, String to) {
        File from_ = new File(from);
        File to_ = new File(to);
        from_.renameTo(to_);
    }

    /**
     * Checks the current driver's phone number against the known suffixes.
     */
    public static boolean hasCurrentSuffix(Context context) {
        return hasKnownSuffix(DriverProfile.getCurrent(context).getTell());
    }

    public static boolean hasSavedSuffix(DriverProfile driverProfile) {
        return hasKnownSuffix(driverProfile.getTell());
    }

    /**
     * Returns true as soon as number ends with any entry of XmppManager.knownSuffixes; number must
     * not be null.
     */
    public static boolean hasKnownSuffix(String number) {
        for (String suffix : XmppManager.knownSuffixes) {
            if (number.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a bitmap for a drawable resource, and a BitmapDrawable gives its own bitmap. Support
     * vector drawables are checked before platform ones, both are rasterized at intrinsic size,
     * and a platform VectorDrawable is only tried from API 21. Any other drawable type throws
     * IllegalArgumentException.
     */
    public static Bitmap loadDrawableAsBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else if (drawable instanceof VectorDrawableCompat) {
            bitmap = drawableToBitmap((VectorDrawableCompat) drawable);
        } else if ((Build.VERSION.SDK_INT >= 21) && (drawable instanceof VectorDrawable)) {
            bitmap = vectorToBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }

        return bitmap;
    }

    /**
     * Calendar.add rolls over month and year, so on 1 March this gives the last day of February as
     * short Jalali text.
     */
    public static String formatYesterday(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return formatCalendarIso(context, calendar);
    }

    /**
     * Formats weekday, date and time in Jalali form, then converts the digits to Persian.
     */
    public static String formatJalaliDate(Context context, Calendar date) {
        date.setTime(date.getTime());
        String dateFormat = JalaliCalendarFormatter.formatDateTime(date, context);
        return toPersianDigits(dateFormat);
    }

    public static String formatToday(Context context) {
        Calendar calendar = Calendar.getInstance();
        return formatCalendarIso(context, calendar);
    }

    /**
     * 25000 gives 25,000 in Persian digits, a space and the toman label.
     */
    public static String formatTomanPrice(Context context, int price) {
        return formatThousands(price) + " " + context.getString(ir.speedapp.driver.R.string.toman);
    }

    /**
     * Callback for loadImageWithListener; loadedBitmap is null when the loaded resource is not a
     * GlideBitmapDrawable.
     */
    public interface ImageLoadListener {
        void onLoadSucceeded(String url, ImageView imageView, Bitmap loadedBitmap);

        void onLoadFailed(String url, ImageView imageView);
    }


}
