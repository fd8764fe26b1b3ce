/*
 * MainActivity variant for a distribution run: the active/inactive area is hidden, the title is
 * set to the distribution text, and a DistributionPagerFragment gets the Plan and Order from the
 * intent.
 */
package ir.melnovio.ui.activities;

import android.view.View;
import android.widget.TextView;

import ir.melnovio.model2.Order;
import ir.melnovio.model2.Plan;
import ir.melnovio.ui.fragments.DistributionPagerFragment;
import ir.speedapp.driver.R;

public class OnDistributionActivity extends MainActivity {
    private TextView serviceTextView;


    @Override
    protected void setupActiveInactiveView() {
        super.setupActiveInactiveView();

        activeInactiveView.setVisibility(View.GONE);
    }

    @Override
    protected void showContent() {
        Plan plan = getIntent().getParcelableExtra("wuidhuwa78");
        Order order = getIntent().getParcelableExtra("awiudnoa34798poi");
        // A missing Plan becomes an empty one, so the fragment always receives a plan; the Order
        // may still be null.
        if (plan == null)
            plan = new Plan();
        DistributionPagerFragment.showIn(getSupportFragmentManager(), R.id.frame, plan, order);
    }

    @Override
    protected void setupTitle() {
        serviceTextView = (TextView) findViewById(R.id.onServiceTextView);
        serviceTextView.setText(getString(R.string.spacial_distribution));
    }
}
