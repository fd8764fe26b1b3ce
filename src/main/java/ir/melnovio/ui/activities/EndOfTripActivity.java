/*
 * Shows the end-of-trip screen on top of MainActivity's layout. The active/inactive area is
 * hidden, an EndOfTripFragment for the OrderRequest carried in the intent fills the frame, and the
 * title reads as service in progress. updateAppStateDefault is overridden to do nothing.
 */
package ir.melnovio.ui.activities;

import android.view.View;
import android.widget.TextView;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.fragments.EndOfTripFragment;
import ir.speedapp.driver.R;

public class EndOfTripActivity extends MainActivity {
    private TextView serviceTextView;

    @Override
    protected void setupActiveInactiveView() {
        super.setupActiveInactiveView();

        activeInactiveView.setVisibility(View.GONE);
    }

    @Override
    protected void showContent() {
        OrderRequest orderRequest = getIntent().getParcelableExtra("adwpoianfoia8");
        EndOfTripFragment.show(getSupportFragmentManager(), R.id.frame, orderRequest);
    }

    @Override
    protected void setupTitle() {
        serviceTextView = (TextView) findViewById(R.id.onServiceTextView);
        serviceTextView.setText(getString(R.string.progressing_the_service));
    }

    @Override
    public void updateAppStateDefault() {
    }
}
