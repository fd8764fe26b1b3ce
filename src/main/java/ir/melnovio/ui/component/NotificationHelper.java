/*
 * Builds and posts the app's notifications: a lost-connection notice with a retry button, the
 * ongoing notice of a foreground service, new-order alerts with accept and cancel buttons, and
 * plain text messages. Before posting or cancelling, each path calls ensureChannel, which on
 * Android O and later registers a channel through createChannel and returns the
 * NotificationManager; the notification is then built against that same channel id. Button taps go
 * as broadcasts to NotificationReceiver, told apart by their intent action, and content taps open
 * SplashScreenActivity or an intent the caller gives. AlertPlayer is a separate shared instance
 * that loops a raw sound with vibration until it reaches its limit or is stopped.
 */
package ir.melnovio.ui.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import ir.melnovio.model.Address2;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.services.NotificationReceiver;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.List;

public class NotificationHelper {


    /**
     * Waveform arrays alternate off and on durations in milliseconds: this one buzzes once for
     * 1000 ms with no delay, while VIBRATE_ORDER waits 2000, buzzes 1000, waits 2000, buzzes 500
     * and ends on a 2000 ms pause.
     */
    private static final long[] VIBRATE_ONCE = new long[]{0, 1000};
    private static final long[] VIBRATE_ORDER = new long[]{2000, 1000, 2000, 500, 2000};
    private final Context context;
    /**
     * showMessageWithSound hands this value to ensureChannel, but posts its message under the
     * literal 65416, which equals this default.
     */
    private int notificationId = 65416;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the call can be chained before a show method.
     */
    public NotificationHelper setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    /**
     * Builds a default-importance channel, so its sound plays. A null sound makes the channel
     * silent and a null pattern turns vibration off. It is only reached on Android O and later,
     * where VibrationEffect exists.
     */
    private NotificationChannel createChannel(Uri sound, long[] vibPattern, String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel =
                new NotificationChannel(channelId, channelName, importance);

        // Each channel creation also buzzes the device once for 1000 ms right away (-1 means no
        // repeat), even for a channel that will have vibration off.
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_ONCE, -1));
        if (sound != null) {
            mChannel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        } else {
            mChannel.setSound(null, null);
        }
        boolean vib = vibPattern != null;

        if (vib) {
            mChannel.setVibrationPattern(vibPattern);
        }
        mChannel.enableVibration(vib);
        return mChannel;
    }

    /**
     * The id argument is not read here. Re-creating a channel that already exists keeps its first
     * sound and vibration settings, so only the first call for a given channel id fixes them.
     */
    private NotificationManager ensureChannel(int id, Uri sound, long[] vibPattern, String channelId, String channelName) {
        NotificationManager mNotifyMgr =  ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Below O there are no channels, so the manager is returned as is and sound and vibration
        // must come from the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            mNotifyMgr.createNotificationChannel(createChannel(sound, vibPattern, channelId, channelName));
        }
        return mNotifyMgr;
    }

    /**
     * Goes through the full build path with cancel set, so the pending intents are built and the
     * channel is ensured before notification 457220 is removed.
     */
    public void cancelConnectionNotification() {
        updateConnectionNotification(true);
    }

    private void updateConnectionNotification(boolean cancel) {
        Intent intent = new Intent(getContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this splash intent
        // and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent reconnectIntent = new Intent(getContext(), NotificationReceiver.class);
        reconnectIntent.setAction("687diluawoduawryw9983279");

        // Same receiver, action and request code as getReconnectIntent, so both resolve to one
        // shared PendingIntent.
        PendingIntent rpi = PendingIntent.getBroadcast(getContext(), 0, reconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Channel "98741" has no sound and buzzes once; on O and later these channel settings
        // override the setSound and setVibrate calls on the notification below.
        final NotificationManager notifyMgr =  (getChannelManager(457220, "98741",
                "no"));
        if (notifyMgr != null) {
            if (cancel) {
                notifyMgr.cancel(457220);
            } else {

                Notification notification = new NotificationCompat.Builder(getContext(), "98741")
                        .setSmallIcon(AppHelper.getLauncherIcon())
                                        .setContentTitle(getText(R.string.xmpp_disconnected_notiofication_title))
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getText(R.string.xmpp_disconnected_help_message)))
                                        .setVibrate(VIBRATE_ONCE)
                                        .setContentIntent(pendingIntent)
                                        .addAction(android.R.drawable.ic_menu_send,
                                                getText(R.string.retry_to_connect_xmpp)
                                                , rpi).setAutoCancel(true)
                                        .setSound(getDefaultSoundUri())
                                        .build();


                notifyMgr.notify(457220, notification);
            }
        }
    }

    /**
     * Shared setup for the silent channels that vibrate once: no sound and VIBRATE_ONCE.
     */
    private NotificationManager getChannelManager(int id, String channelId, String channelName) {
        return ensureChannel(id, null, VIBRATE_ONCE, channelId, channelName);
    }

    private CharSequence getText(int id) {
        return context.getString(id);
    }

    /**
     * The builder is empty only before the first append, so the first address is labelled source
     * and every later one destination; addresses A, B, C give three lines "source : A",
     * "destination : B", "destination : C", each ending in CRLF, with localized labels. An empty
     * address list gives an empty string.
     */
    private CharSequence buildOrderSummary(OrderRequest orderRequest) {
        StringBuilder builder = new StringBuilder();
        for (Address2 address2 : orderRequest.getAddresses()) {
            builder.append(getText(builder.toString().isEmpty()? R.string.source : R.string.destination));
            builder.append(" : ").append(address2.getAddress()).append("\r\n");
        }
        return builder.toString();
    }

    private Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    private Uri getSoundUri() {
        return Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.cancel_alert);
    }

    private PendingIntent getServerTestIntent() {
        final  Intent testIntent =  new Intent(getContext(),
                NotificationReceiver.class);


        testIntent.setAction("q298w9w92138q098e8wdj");

        // Fixed action and request code 0, so every call returns the same PendingIntent.
        return PendingIntent.getBroadcast(getContext(), 0, testIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getReconnectIntent() {
        final Intent reconnIntent = new Intent(getContext(),
                NotificationReceiver.class);

        reconnIntent.setAction("687diluawoduawryw9983279");
        return PendingIntent.getBroadcast(getContext(), 0, reconnIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Promotes the given service to the foreground with a notification that cannot be dismissed
     * and offers server-test and reconnect buttons. A tap starts activityClazz in a new, cleared
     * task.
     */
    public void showForegroundNotification(Service service, Class<?> activityClazz, final String message) {
        Intent intent = new Intent(service, activityClazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With flags 0, an existing matching PendingIntent is returned unchanged, keeping its old
        // extras.
        PendingIntent pi = PendingIntent.getActivity(service, 0, intent, 0);



        final PendingIntent testPendingIntent = getServerTestIntent();
        final PendingIntent rpi = getReconnectIntent();

        String text = message;
        // A null or empty message falls back to the driver activation status text; getString
        // returns a String, so the cast holds.
        if(text == null || text.isEmpty()){
            text =  (String)getText(R.string.driver_activation_status);
        }
        Notification notif =  new NotificationCompat.Builder(service, "98379")
                .setContentTitle(getText(R.string.app_name))  // required
                .setContentText(text)  // required
                .setSmallIcon(AppHelper.getLauncherIcon())
                .addAction(android.R.drawable.ic_menu_send,
                        getText(R.string.server_test)
                        , testPendingIntent)
                .addAction(android.R.drawable.ic_menu_directions,
                        getText(R.string.reconenct)
                        , rpi)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        // Channel "98379" gets neither sound nor vibration pattern; it must exist before
        // startForeground posts to it on O and later.
        ensureChannel(65146, null, null, "98379",
                "S. Silent Notification");
        // Ongoing and no-clear flags keep the notice from being swiped away or removed by
        // clear-all.
        notif.flags = Notification.FLAG_ONGOING_EVENT | notif.flags;
        notif.flags |= Notification.FLAG_NO_CLEAR;
        service.startForeground(3541564, notif);

    }

    /**
     * Adds flags to the caller's intent in place. Every call posts under id 5477, so a newer push
     * replaces the one shown before.
     */
    public void showNewOrderNotification(Intent intent, List<OrderRequest> orderRequests) {


        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "6874684")
                .setSmallIcon(AppHelper.getLauncherIcon())
                .setContentTitle(getText(R.string.new_order))
                .setContentText(getText(R.string.new_pushed_order_message))
                .setVibrate(VIBRATE_ORDER)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(getDefaultSoundUri());


        // The channel is ensured after the builder is made but before notify, which is the step
        // that needs it.
        final NotificationManager mNotifyMgr =  getChannelManager(5477, "6874684",
                "S. Push Order");

        mNotifyMgr.notify(5477, builder.build());

    }

    public void showOrderNotification(OrderRequest orderRequest) {
        updateOrderNotification(orderRequest, false);
    }

    /**
     * One notification per order, keyed by the order id, so several orders can be shown at once
     * and each can be cancelled alone.
     */
    public void updateOrderNotification(OrderRequest orderRequest, boolean cancel) {

        Intent intent = new Intent(getContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Intent closeActionIntent = new Intent(getContext(),
                NotificationReceiver.class);
        closeActionIntent.setAction("awoimd293749awpoidiovf");
        // Both buttons use the order id as request code with FLAG_UPDATE_CURRENT, so each order
        // notification has its own two PendingIntents, whose extra holds that order.
        closeActionIntent.putExtra("98749do23awd*&^*&", orderRequest);
        final PendingIntent closePendingIntent = PendingIntent.getBroadcast(getContext(), orderRequest.getId(), closeActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent confirmActionIntent = new Intent(getContext(), NotificationReceiver.class);
        confirmActionIntent.setAction("2348972aiwdoawoiesadfnj54");
        confirmActionIntent.putExtra("98749do23awd*&^*&", orderRequest);
        final PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(getContext(), orderRequest.getId(), confirmActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);



        // Each order gets its own channel; order 42 gives channel "#42" and notification id 42, so
        // on O and later every new order adds a channel named "New Order".
        String channelId = "#" + orderRequest.getId();
        final NotificationManager notifyMgr = getChannelManager(78411, channelId, "New Order");

        if (notifyMgr != null) {
            if (cancel) {
                notifyMgr.cancel(orderRequest.getId());
            } else {


                Notification notification = new NotificationCompat.Builder(getContext(), channelId)
                        .setSmallIcon(AppHelper.getLauncherIcon())
                        .setContentTitle(getText(R.string.new_order) + " : #" + orderRequest.getId())
                        .setContentText(buildOrderSummary(orderRequest))
                        .setVibrate(VIBRATE_ORDER)
                        .setContentIntent(pendingIntent)
                        .addAction(android.R.drawable.ic_menu_add,
                                getText(R.string.accept_order)
                                , confirmPendingIntent)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                                getText(R.string.cancel)
                                , closePendingIntent)
                        .setAutoCancel(true)
                        .setSound(getDefaultSoundUri())
                        .build();


                notifyMgr.notify(orderRequest.getId(), notification);
            }
        }
    }

    /**
     * Raw message_tone URI, used as the sound of connection, order and default message
     * notifications.
     */
    public Uri getDefaultSoundUri() {
        return Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.message_tone);
    }

    public void showAppMessage(String message){
        showMessage(context.getString(R.string.app_name), message);
    }

    public void showMessage(String title, String message) {
       showMessageWithIntent(title, message, null);
    }

    public void showMessageWithIntent(String title, String message, Intent intent) {
        showMessageWithSound(title, message,  getDefaultSoundUri(), intent);
    }

    public void cancelAll(){
        // The channel call is made only to get the manager, though on O and later it also
        // registers channel "ss"; cancelAll then removes this app's posted notifications.
        this.getChannelManager(1, "ss", "ss").cancelAll();
    }

    public void showSoundMessage(String message) {
        showMessageWithSound(getContext().getString(R.string.app_name), message, getSoundUri(),null);
    }

    /**
     * Every message shares channel "574684" and id 65416, so a new message replaces the last one.
     * Because channel settings stick from the first creation, on O and later the first sound used
     * for this channel is the one that plays.
     */
    private void showMessageWithSound(String title, String message, Uri soundUri, Intent openIntent) {
        final Context context = getContext();
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "574684");


        ensureChannel(notificationId, soundUri, VIBRATE_ONCE, "574684",
                "S. Alert");
        // Before Android O, sound and vibration are set on the notification itself
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(VIBRATE_ONCE);
            builder.setSound(soundUri);
        }
        builder.setSmallIcon(AppHelper.getLauncherIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Falls back to the splash screen when no intent is given
        Intent intent = openIntent == null ?  new Intent(this.context, SplashScreenActivity.class) : openIntent;
        stackBuilder.addNextIntent(intent);
        // The TaskStackBuilder wraps the intent with a back stack, and request code 0 with
        // FLAG_UPDATE_CURRENT means one PendingIntent is shared by all messages.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotifyMgr.notify(65416, builder.build());
    }

    /**
     * One instance per process. getInstance swaps in the newest context on every call. repeatCount
     * doubles as a playing flag and is non-zero while a round runs.
     */
    public static class AlertPlayer {
        private static AlertPlayer instance;
        private Context context;
        private int repeatCount;

        private AlertPlayer(Context context) {
            this.context = context;
        }

        public static AlertPlayer getInstance(Context context) {
            if(instance == null){
                instance = new AlertPlayer(context);
            }
            instance.context = context;
            return instance;
        }

        private MediaPlayer mediaPlayer;
        private Vibrator vibrator;

        /**
         * Releasing the player makes the next play create a fresh one; zeroing repeatCount lets
         * play start again.
         */
        public void stop() {
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(vibrator != null){
                vibrator.cancel();
            }
            repeatCount = 0;
        }

        public Context getContext() {
            return context;
        }

        /**
         * A call while a round is running is ignored. Trace: play sets repeatCount to 1 and
         * starts; the completions at counts 1 to 9 raise it to 10 and replay, so the sound plays
         * 10 times; the tenth completion calls stop.
         */
        public void play() {
            if(repeatCount != 0){
                return;
            }

            if (mediaPlayer == null) {
                // MediaPlayer.create returns a player that is already prepared, so start can
                // follow without prepare.
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.speed);
            }

            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Off 500, on 50, off 300, on 10, off 0; repeat index 1 loops from the 50 ms
                    // buzz until stop cancels it, so vibration begins with the second play.
                    long pattern[] = new long[]{500, 50, 300, 10, 0};
                    if (repeatCount < 10) {
                        repeatCount++;
                        vibrator.vibrate(pattern,1);
                        mediaPlayer.start();
                    } else {
                        stop();
                    }
                }
            });
            // Fetched before start so the completion listener can use it.
            if (vibrator == null) {
                vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            repeatCount++;
            mediaPlayer.start();
        }

    }
}
