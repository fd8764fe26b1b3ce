/*
 * Keeps a repeating wake-up alarm that is delivered back to this same receiver. The schedule,
 * cancel and check methods each rebuild the same pending intent: this receiver class, one fixed
 * action string and request code 5154. They only find each other's alarm while those three values
 * stay identical. scheduleAlarm starts the cycle and cancelAlarm stops it, and each delivery goes
 * through onReceive.
 */
package ir.melnovio.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import ir.melnovio.util.LocationTracker;

/**
 * Receives its own repeating alarm. Each tick binds SpeedService, which schedules a reconnect and
 * is unbound again, and refreshes the location.
 */
public class MyAlarmReceiver extends BroadcastReceiver {
    /**
     * Holds only the connection from the latest bind. Each alarm tick replaces it, and the
     * connection unbinds itself once SpeedService connects.
     */
    private ServiceConnection speedConnection;

    private void bindSpeedService(final Context context) {
        speedConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast only works when the bound service hands back its LocalBinder, as it
                // does for the in-process SpeedService.
                SpeedService speedService = ((SpeedService.LocalBinder) iBinder).getService();
                speedService.scheduleReconnect();
                // Unbinding inside the callback means the binding lasts just long enough for the
                // one scheduleReconnect call. It goes through the application context rather than
                // the receiver's context.
                context.getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d("log", "onServiceDisconnected");
            }
        };
        SpeedService.bind(context, speedConnection);
    }

    public void scheduleAlarm(Context context) {
        // Skips scheduling when a matching pending intent already exists, so repeated calls don't
        // restart the cycle from the current time.
        if (!isAlarmScheduled(context)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.setAction("awdawmdpaowimdpoawid");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5154, intent, 0);
            // RTC_WAKEUP with a start time of now makes the first tick fire at once, then every
            // 30000 ms (30 s), waking the device if it is asleep.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000L, pendingIntent);
        }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.setAction("awdawmdpaowimdpoawid");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5154, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is found by matching the pending intent's component, action and request code,
        // so these must equal the ones used in scheduleAlarm.
        alarmManager.cancel(pendingIntent);
    }

    public boolean isAlarmScheduled(Context context) {
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.setAction("awdawmdpaowimdpoawid");
        // FLAG_NO_CREATE yields null when no matching pending intent exists
        return (PendingIntent.getBroadcast(context, 5154, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            // A partial wake lock keeps the CPU running while the bind is started and the location
            // refresh is requested.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        }
        if (wl != null) {
            // The ten-minute timeout caps how long the lock can stay held if the release below is
            // never reached.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        bindSpeedService(context);
        LocationTracker locationTracker = LocationTracker.getInstance(context);
        locationTracker.refreshLocation(true);

        if (wl != null) {
            wl.release();
        }
    }
}
