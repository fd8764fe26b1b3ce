/*
 * MainActivity variant for a service in progress: it hides the active/inactive area, sets the
 * in-progress title, shows the OnServiceFragment for the current request and overrides
 * updateAppStateDefault to do nothing.
 */
package ir.melnovio.ui.activities;

import android.view.View;
import android.widget.TextView;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.fragments.OnServiceFragment;
import ir.speedapp.driver.R;

public class OnServiceActivity extends MainActivity {
    private TextView serviceTextView;

    @Override
    protected void setupActiveInactiveView() {
        super.setupActiveInactiveView();

        activeInactiveView.setVisibility(View.GONE);
    }

    @Override
    protected void showContent() {
        OrderRequest request = getIntent().getParcelableExtra("awlkudnaow87iuads73w");
        // Without the extra, the session's tracked request is used; its id then picks the fragment
        // to find or create.
        if (request == null)
            request = sessionHelper.getTracker();
        OnServiceFragment.findOrCreate(getSupportFragmentManager(), R.id.frame, request.getId());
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
