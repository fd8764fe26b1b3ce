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
    protected void getTopBackHandler() {
        super.getTopBackHandler();

        activeInactiveView.setVisibility(View.GONE);
    }

    @Override
    protected void getSecondBackHandler() {
        Plan plan = getIntent().getParcelableExtra("wuidhuwa78");
        Order order = getIntent().getParcelableExtra("awiudnoa34798poi");
        // A missing plan is replaced by an empty Plan. The order may still be null.
        if (plan == null)
            plan = new Plan();
        DistributionPagerFragment.showIn(getSupportFragmentManager(), R.id.frame, plan, order);
    }

    @Override
    protected void dismissProgressDialog() {
        serviceTextView = (TextView) findViewById(R.id.onServiceTextView);
        serviceTextView.setText(getString(R.string.spacial_distribution));
    }
}
