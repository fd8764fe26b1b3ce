/*
 * Turns MainActivity's layout into the incoming-order screen. An OrderPagerFragment for the
 * intent's OrderRequest fills the frame, and the window is set to wake the screen and appear over
 * the lock screen. While bound, the service holds this screen as its new-order screen; onStop
 * stops the alert player and drops that link.
 */
package ir.melnovio.ui.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.ui.fragments.OrderPagerFragment;
import ir.speedapp.driver.R;

public class NewOrderActivity extends MainActivity {

    @Override
    protected void showContent() {
        OrderRequest orderRequest = getIntent().getParcelableExtra("aldkjhawioeufaoiwdaw125");

        OrderPagerFragment.attachTo(getSupportFragmentManager(), R.id.frame, orderRequest);
    }

    @Override
    protected void onServiceBound(ComponentName name, IBinder service) {
        super.onServiceBound(name, service);
        speedService.setNewOrderActivity(this);
    }

    @Override
    public void onAttachedToWindow() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        NotificationHelper.AlertPlayer.getInstance(this).stop();
        // speedService is null when the service never bound, and then there is no link to clear.
        if (speedService != null) {
            speedService.setNewOrderActivity(null);
        }

        super.onStop();
    }
}
