/*
 * Runs the driver's background service: it keeps a chat connection for the current driver, turns
 * incoming chat messages into order, alert and shift events, and keeps a foreground notification
 * showing network and GPS problems or the last looked-up address. Incoming messages are split into
 * a type and a text by cutting their XML at closing tags, then dispatched by type to handlers that
 * fetch order data over the API and pass the result to registered listeners, notifications or
 * activities. Start commands carry fixed action strings that trigger a reconnect, a test message,
 * a full stop, or a profile refresh that may shut the service down. Location fixes, reconnect
 * cycles and network recovery all funnel into updateLocation, which cancels any earlier address
 * lookup before starting a new one.
 */
package ir.melnovio.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import ir.melnovio.util.LocationTracker;
import ir.melnovio.util.NetworkUtils;
import ir.melnovio.util.AppHelper;
import ir.melnovio.model.AppData;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.api.AddressLookup;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.api.PushOrders;
import ir.melnovio.api.PictureUploader;
import ir.melnovio.api.XmppCallbackRequest;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.MessageActivity;
import ir.melnovio.ui.activities.NewOrderActivity;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.speedapp.driver.R;

import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * The Google API client callbacks are implemented with empty bodies; of the location observer
 * callbacks, only onLocationChanged does any work.
 */
public class SpeedService extends BaseService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationTracker.LocationObserver {

    /**
     * Returned to every bound client by onBind; its getService gives clients this instance, so
     * they can call setNewOrderActivity and the send methods directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Created lazily by getAlarmReceiver, so scheduling in onStart and cancelling in stopAlarm
     * always use the same receiver object.
     */
    private MyAlarmReceiver alarmReceiver;
    /**
     * The address lookup most recently started, kept so updateLocation can cancel it before
     * starting another.
     */
    private ApiRequest addressRequest;
    /**
     * Last formatted address text; a null or empty value makes getCurrentAddress start a fresh
     * lookup.
     */
    private String currentAddress;
    private BroadcastReceiver messageReceiver;
    private AppData driverState;
    /**
     * Set by the bound order screen; openNewOrder launches a new order screen only when this is
     * null or finishing.
     */
    private NewOrderActivity newOrderActivity;
    private MainActivity mainActivity;

    /**
     * Fetches the order, then stores it as the tracked order in driverState and saves it on every
     * response, but forwards it to orderInfoListener only when its state is 1. All request failure
     * callbacks are empty, so on error the caller is never called back.
     */
    private void fetchOrderInfo(final int orderId, final OrderInfo.OrderInfoListener orderInfoListener) {
        new OrderInfoV2(this).fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest ord) {

                driverState.setTracker(ord);
                driverState.save();
                if (ord.getOrderState() == 1)
                    orderInfoListener.onOrderInfo(ord);
            }
        }, new ApiRequest.RequestCallback() {
            @Override
            public void onServerError(String error, int code, String msg) {

            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onRefreshed(ApiRequest _request) {

            }

            @Override
            public void onException(Exception ex) {

            }

            @Override
            public void showMessage(View.OnClickListener _retry) {

            }

            @Override
            public void showRetryDialog(View.OnClickListener _retry) {

            }
        }).execute();

    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setNewOrderActivity(NewOrderActivity newOrderActivity){
        this.newOrderActivity = newOrderActivity;
    }

    /**
     * Reached from the broadcast receiver for the sendmessage action; delegates to the XMPP
     * manager held by the base service.
     */
    @Override
    public void sendChatMessage(String message, String username) {
        getXmppManager().sendMessage(message, username);
    }

    @Override
    protected synchronized void onChatMessage(Chat chat, final Message message) {


        if (!driverState.hasDriverProfile())
            return;

        // Every listener gets the raw sender and body before type-specific handling, including for
        // types that no case below handles.
        forEachListener(new ListenerVisitor() {
            @Override
            public void accept(ServiceListener listener) {
                listener.onMessageReceived(message.getFrom().toString(), message.getBody());
            }
        });

        // Takes the XML up to the first closing msgType tag; the value is whatever follows the
        // last '>' in that prefix. For example '<message><msgType>6</msgType>...' splits to
        // '<message><msgType>6', giving '6'. The msg text is cut the same way. If a tag is
        // missing, split returns the whole XML and the value is whatever follows its last '>'.
        final String messageType = message.toXML().toString().split("</msgType>")[0];
        final String msg = message.toXML().toString().split("</msg>")[0];

        String msgType = messageType.substring(messageType.lastIndexOf(">") + 1, messageType.length());
        final String msgText = msg.substring(msg.lastIndexOf(">") + 1, msg.length());

        // Types without a case are ignored. 15 and 16 share alert handling, and 7 and 8 both
        // cancel, differing only in the reason passed on (0 or 1).
        switch (msgType) {
            case "1":
                handleNewOrder(chat, message, msgText);
                break;
            case "15":
            case "16":
                handleAlert(msgText);
                break;
            case "6":
                notifyOrderClosed(msgText);
                break;
            case "7":
                cancelOrder(0, msgText);
                break;
            case "8":
                cancelOrder(1, msgText);
                break;
            case "20":
                showNearbyOrders(chat, message, msgText);
                break;
            case "23":
                endShift();
                break;
        }
    }

    /**
     * Plays the cancellation sound message, then passes reason and the parsed id to each listener.
     * orderId must be numeric: Integer.parseInt throws on anything else, whereas the other
     * handlers go through parseIntOrNull first.
     */
    private void cancelOrder(int reason, final String orderId) {
        new NotificationHelper(this).showSoundMessage(getString(R.string.your_order_caceled_by_admin_or_bike));

        forEachListener(new ListenerVisitor() {
            @Override
            public void accept(ServiceListener listener) {
                listener.onOrderCancelledBy(reason, Integer.parseInt(orderId));
            }
        });

    }

    /**
     * Drops non-numeric ids, logs receipt, and, if the driver has a profile, fetches the order;
     * the notification, listener broadcast and screen launch happen only when fetchOrderInfo
     * reports state 1.
     */
    private void handleNewOrder(final Chat chat, final Message message, final String orderIdStr) {
        final Integer orderId = parseIntOrNull(orderIdStr);
        if (orderId == null)
            return;

        // Logged before the profile check, so receipt is recorded even when the order is then
        // dropped.
        AppHelper.trackEventForOrder(this, getString(R.string.server_log_new_order_received), "true", orderId);

        final AppData state = driverState;
        if (!state.hasDriverProfile()) {
            return;
        }

        this.fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(final OrderRequest ord) {
                AppHelper.trackEventForOrder(SpeedService.this, getString(R.string.server_log_new_order_received_and_order_fetched), "true", orderId);
                getNotificationHelper().showOrderNotification(ord);
                forEachListener(new ListenerVisitor() {
                    @Override
                    public void accept(ServiceListener listener) {
                        listener.onNewOrder(orderId);
                    }
                });
                // openNewOrder issues its own fetch, so the screen is opened from a second
                // response, not from ord.
                openNewOrder(orderId);
            }
        });
    }

    /**
     * Unless a live order screen is registered, starts the order screen carrying the order as an
     * extra; a service context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and CLEAR_TASK
     * empties that task first. Failures are ignored.
     */
    private void openNewOrder(final int orderId) {
        new OrderInfoV2(this).fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
            @Override public void onOrderInfo(OrderRequest ord) {
                if (newOrderActivity == null || newOrderActivity.isFinishing()) {
                    Intent intent = new Intent(SpeedService.this, NewOrderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The receiving activity must read the order back with this exact extra key.
                    intent.putExtra("aldkjhawioeufaoiwdaw125", ord);
                    startActivity(intent);
                }
            }
        }, new ApiRequest.RequestCallback() {
            @Override public void onServerError(String error, int code, String msg) {}
            @Override public void onUnauthorized() {}
            @Override public void onRefreshed(ApiRequest _request) {}
            @Override public void onException(Exception ex) {}
            @Override public void showMessage(View.OnClickListener _retry) {}
            @Override public void showRetryDialog(View.OnClickListener _retry) {}
        }).execute();
    }


    /**
     * Drops non-numeric ids; otherwise tells every listener the order was closed.
     * checkCurrentOrder also calls this with ids built from an int, which always parse.
     */
    private void notifyOrderClosed(String orderIdStr) {
        final Integer orderId = parseIntOrNull(orderIdStr);
        if (orderId == null)
            return;
        forEachListener(new ListenerVisitor() {
                @Override
                public void accept(ServiceListener listener) {
                    listener.onOrderClosed(orderId);
                }
            });

    }


    /**
     * Loads pending orders for the current driver id. An empty list does nothing; otherwise it
     * posts a notification, passes the list to listeners and opens the main screen. Request
     * failures are ignored.
     */
    private void showNearbyOrders(final Chat chat, Message message, String msgText) {
        new PushOrders(this).fetchPushOrders(DriverProfile.getCurrent(this).getId(), new PushOrders.PushOrdersListener() {
            @Override
            public void onPushOrdersLoaded(final List<OrderRequest> orders) {
                if (orders.size() > 0) {
                    Intent intent = null;
                    if (orders.size() == 1) {
                        intent = new Intent(SpeedService.this, MainActivity.class);
                    } else {
                        intent = new Intent(SpeedService.this, MainActivity.class);
                    }
                    // Passes the menu_service resource id under this key; the same intent is used
                    // for both the notification and the direct launch.
                    intent.putExtra("faiowualksd9ikksk", R.id.menu_service);
                    new NotificationHelper(SpeedService.this).showNewOrderNotification(intent, orders);
                    forEachListener(new ListenerVisitor() {
                        @Override
                        public void accept(ServiceListener listener) {
                            listener.onItemsLoaded(orders);
                        }
                    });
                    startActivity(intent);
                }
            }
        }, new ApiRequest.RequestCallback() {
            @Override
            public void onServerError(String error, int code, String msg) {

            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void onRefreshed(ApiRequest _request) {

            }

            @Override
            public void onException(Exception ex) {

            }

            @Override
            public void showMessage(View.OnClickListener _retry) {

            }

            @Override
            public void showRetryDialog(View.OnClickListener _retry) {

            }
        }).execute();

    }

    /**
     * Chooses by exact text: one fixed text plays the default notification sound and vibrates for
     * 500 ms, a second fixed text does nothing, and any other text becomes a message notification
     * with a fixed title that opens the message screen.
     */
    private void handleAlert(String alertText) {
        if ("MJar7Am".equals(alertText)) {
            try {
                Uri notification = new NotificationHelper(this).getDefaultSoundUri();
                Ringtone r = RingtoneManager.getRingtone(this, notification);
                r.play();
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // From API 26 on, vibration takes a VibrationEffect; older versions use the
                // millisecond overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        } else if ("JOar8YaHM".equals(alertText)) {
            // this alert needs no action
        } else {
            Intent intent = new Intent(this, MessageActivity.class);
            // CLEAR_TOP brings an existing message screen to the front instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            getNotificationHelper().showMessageWithIntent("پیغام", alertText, intent);
        }
    }


    /**
     * Runs only for an active driver who is tracking an order. It refetches that order and maps
     * its state to the same listener events that chat messages produce. It calls OrderInfoV2
     * directly, not fetchOrderInfo, so the stored tracker is not replaced, and failures are
     * ignored.
     */
    private void checkCurrentOrder() {
        if (DriverProfile.getCurrent(this).isActive() && AppData.getInstance(this).isTracking()) {
            new OrderInfoV2(this).fetchOrderInfo(AppData.getInstance(this).getTracker().getId(), new OrderInfo.OrderInfoListener() {
                @Override
                public void onOrderInfo(OrderRequest ord) {

                    // Final statuses become cancellations (reason 1 for state 7, otherwise 0);
                    // states 4 and 5 become a close. Because isFinalStatus is checked first, a
                    // state that is both final and 4 or 5 is reported as a cancellation.
                    if (ord.isFinalStatus()) {
                        int reason = ord.getOrderState() == 7 ? 1 : 0;
                        cancelOrder(reason, ord.getId() + "");
                    } else if (ord.getOrderState() == 5 || ord.getOrderState() == 4) {
                        notifyOrderClosed(ord.getId() + "");
                    }

                }
            }, new ApiRequest.RequestCallback() {
                @Override
                public void showRetryDialog(View.OnClickListener _retry) {

                }

                @Override
                public void showMessage(View.OnClickListener _retry) {

                }

                @Override
                public void onServerError(String error, int code, String msg) {
                }

                @Override
                public void onUnauthorized() {
                }

                @Override
                public void onRefreshed(ApiRequest _request) {
                }

                @Override
                public void onException(Exception ex) {
                }
            }).execute();
        }
    }


    /**
     * Message type 23 only sends a callback request; no local state or connection is changed here.
     */
    private void endShift() {
        new XmppCallbackRequest(this).sendXmppCallback().execute();
    }

    /**
     * Sends through getChatConnection, whereas sendChatMessage uses getXmppManager; both come from
     * the base service.
     */
    public void sendMessage(final String message, final String username) {

        getChatConnection().sendMessage(message, username);

    }

    /**
     * Cancels the alarm after the base disconnect, so every stop path that calls disconnect also
     * stops alarm scheduling.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        stopAlarm();
    }

    /**
     * Schedules the alarm first, so it is scheduled even for drivers without access. It connects
     * with the driver id and chat password only when access exists and no connection is open, so
     * repeated calls from onCreate and start commands don't reconnect an open session.
     */
    @Override
    public void onStart() {
        getAlarmReceiver().scheduleAlarm(this);
        if (!DriverProfile.getCurrent(this).hasAccess()) {
            return;
        }
        if(getXmppManager().isConnected())
            return;
        connectAccount(DriverProfile.getCurrent(this).getId() + "", DriverProfile.getCurrent(this).getXmppPass());
    }

    /**
     * Besides the base scheduling, each reconnect cycle refreshes the address, retries pending
     * picture uploads and rechecks the tracked order.
     */
    @Override
    public void scheduleReconnect() {
        super.scheduleReconnect();
        updateLocation();
        PictureUploader.retryPending(this);
        checkCurrentOrder();
    }

    /**
     * Drivers without access never reconnect; the call is simply dropped.
     */
    @Override
    public void reconnect() {
        if (DriverProfile.getCurrent(this).hasAccess())
            super.reconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public SpeedService getService() {
            return SpeedService.this;
        }
    }

    /**
     * driverState is assigned before anything else because onChatMessage dereferences it. onStart
     * then connects right away, without waiting for onStartCommand.
     */
    @Override
    public void onCreate() {
        this.driverState = AppData.getInstance(this);
        registerMessageReceiver();
        super.onCreate();
        onStart();
    }

    /**
     * Disconnects, which also cancels the alarm, then unregisters from the application context,
     * the same context the receiver was registered on.
     */
    @Override
    public void onDestroy() {
        disconnect();
        getApplicationContext().unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Every location fix starts a new reverse address lookup, cancelling the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateLocation();
    }

    /**
     * Called only from onStartCommand, so location observation begins once the service receives a
     * start command.
     */
    private void registerLocationListener() {
        LocationTracker.getInstance(this).addListener(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMockLocation() {

    }

    /**
     * Skipped for drivers without access. It uses the tracker's last LatLng and cancels any lookup
     * still running. A non-blank short name is stored as the current-location label plus that
     * name, and the notification is redrawn; blank names and all errors leave the previous address
     * untouched.
     */
    private void updateLocation() {

        if (DriverProfile.getCurrent(this).hasAccess()) {
            final LatLng latLng = LocationTracker.getInstance(this).getLatLng();

            if (addressRequest != null) {
                addressRequest.cancel();
            }

            this.addressRequest = new AddressLookup(this).search(latLng, new AddressLookup.AddressListener() {
                @Override
                public void onAddressesFound(AddressLookup.AddressResult result) {
                    if (result.getShortName().trim().isEmpty())
                        return;
                    currentAddress = getString(R.string.current_location) + " : " + result.getShortName();
                    showStatusScreen();

                }
            }, new ApiRequest.RequestCallback() {
                @Override
                public void onServerError(String error, int code, String msg) {

                }
                @Override public void onUnauthorized() {
                }
                @Override public void onRefreshed(ApiRequest _request) {
                }
                @Override public void onException(Exception ex) {
                }
                @Override public void showMessage(View.OnClickListener _retry) {
                }
                @Override public void showRetryDialog(View.OnClickListener _retry) {
                }
            });
            // Executed after the field is assigned, so a later update can cancel this request.
            addressRequest.execute();
        }
    }

    /**
     * Builds the foreground notification text. A missing network and missing GPS are joined with '
     * - ' when both apply. Only when neither applies does it fall back to the current address,
     * which may be empty and then starts a lookup that redraws the notification later.
     */
    private void showStatusScreen() {
        String msg = "";
        if (!NetworkUtils.isNetworkAvailable(this)) {
            msg += getString(R.string.internet_not_available);
        }
        if (!LocationTracker.getInstance(this).isGpsEnabled()) {
            if (!msg.isEmpty()) msg += " - ";
            msg += getString(R.string.gps_not_available);
        }
        if (msg.isEmpty()) msg = getCurrentAddress();
        getNotificationHelper().showForegroundNotification(this, SplashScreenActivity.class, msg);

    }

    /**
     * Returns the base start mode on every path. A null intent, which Android delivers when it
     * restarts a sticky service, only registers the location listener. The reconnect action then
     * falls through to the default handling; the test, stop and profile-refresh actions return
     * early. Any other action restarts the connection and shows the status for drivers with
     * access.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = super.onStartCommand(intent, flags, startId);
        registerLocationListener();
        if (intent == null) return startMode;
        if ("2342535awidnaws".equals(intent.getAction())) {
            reconnect();
        }
        if ("awduyyi7986KJHKJB980".equals(intent.getAction())) {
            // Sends to the user named test the same text that handleAlert answers with sound and
            // vibration.
            getChatConnection().sendMessage("MJar7Am", "test");
            return startMode;
        }
        if ("adwi2342uniauyaiuwdb".equals(intent.getAction())) {
            // Disconnects first, which cancels the alarm, then stops the service and removes the
            // foreground notification.
            disconnect();
            stopSelf();
            stopForeground(true);
            return startMode;
        }

        if("isodufn24seufosind245245fo".equals(intent.getAction())) {
            int userId  = DriverProfile.getCurrent(this).getUserId();

            // The refreshed profile decides the outcome: lost access shuts the service down, while
            // kept access forces a location refresh, reconnects if needed and redraws the status.
            // Errors are ignored, so nothing changes on failure.
            new MotoInfo(this).fetchMotoInfo(userId, new MotoInfo.MotoInfoListener() {
                @Override
                public void onInfoLoaded(DriverProfile updated) {
                    if(!updated.hasAccess()) {
                        disconnect();
                        stopSelf();
                        stopForeground(true);
                        stopAlarm();
                    }
                    else {
                        LocationTracker.getInstance(SpeedService.this).refreshLocation(true);
                        onStart();
                        showStatusScreen();
                    }
                }

                @Override
                public void onInfoError(String error) {

                }
            }, new ApiRequest.RequestCallback() {
                @Override
                public void onServerError(String error, int code, String msg) {

                }

                @Override
                public void onUnauthorized() {

                }

                @Override
                public void onRefreshed(ApiRequest _request) {

                }

                @Override
                public void onException(Exception ex) {

                }

                @Override
                public void showMessage(View.OnClickListener _retry) {

                }

                @Override
                public void showRetryDialog(View.OnClickListener _retry) {

                }
            }).execute();
            // Uploads are retried right away, without waiting for the profile response.
            PictureUploader.retryPending(this);
            return startMode;
        }
        if (DriverProfile.getCurrent(this).hasAccess()) {
            onStart();
            showStatusScreen();
        }
        return startMode;
    }

    /**
     * Once authenticated, the connection notification is cleared.
     */
    @Override
    public void onAuthenticated() {
        super.onAuthenticated();
        new NotificationHelper(this).cancelConnectionNotification();
    }

    /**
     * Returns at once, possibly with an empty string. The lookup started here fills currentAddress
     * later and redraws the notification; by then the value is non-empty, so that redraw starts no
     * further lookup.
     */
    public String getCurrentAddress() {
        if (currentAddress == null || currentAddress.isEmpty()) {
            currentAddress = "";
            updateLocation();
        }
        return currentAddress;
    }

    public void stopAlarm() {
        getAlarmReceiver().cancelAlarm(this);
    }

    private MyAlarmReceiver getAlarmReceiver() {
        if (null == alarmReceiver) {
            alarmReceiver = new MyAlarmReceiver();
        }
        return alarmReceiver;
    }

    /**
     * Forwards the msgBody and msgrecUsername extras of the sendmessage broadcast to the chat.
     * From TIRAMISU on, the receiver is registered as not exported; on older versions, senders
     * must instead hold the app's SEND_MESSAGE permission.
     */
    private void registerMessageReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("sendmessage")) {
                    Log.d("sfd", "clientconnected3");
                    sendChatMessage(intent.getStringExtra("msgBody"), intent.getStringExtra("msgrecUsername"));

                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("sendmessage");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getApplicationContext().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getApplicationContext().registerReceiver(messageReceiver, filter, getPackageName() + ".permission.SEND_MESSAGE", null);
        }
    }


    /**
     * Redraws the notification so it shows the missing-internet text.
     */
    @Override
    public void onNetworkLost() {
        super.onNetworkLost();
        showStatusScreen();
    }

    /**
     * The notification is redrawn at once with the old address; the new lookup redraws it again if
     * it succeeds.
     */
    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        updateLocation();
        showStatusScreen();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }


}
