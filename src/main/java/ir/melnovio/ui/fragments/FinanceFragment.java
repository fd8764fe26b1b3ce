/*
 * Shows a finance menu with the driver's income and four entries, of which the Sheba entry opens
 * ShebaFragment in the activity's frame container. The income is read from the stored
 * DriverProfile when the view is created and formatted with AppHelper.formatThousands.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.model.DriverProfile;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class FinanceFragment extends BaseFragment {


    public static FinanceFragment newInstance() {
        FinanceFragment fragment = new FinanceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_finance, container, false);

        ViewGroup increaseCreditItem = (ViewGroup) v.findViewById(R.id.increase_credit);
        ViewGroup incomeDetailsItem = (ViewGroup) v.findViewById(R.id.details_income);
        ViewGroup incomeChartItem = (ViewGroup) v.findViewById(R.id.cahrt_income);
        ViewGroup shebaItem = (ViewGroup) v.findViewById(R.id.ir_income);


        increaseCreditItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        incomeDetailsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        incomeChartItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        shebaItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ShebaFragment in R.id.frame through the activity's support fragment
                // manager, passing true as its last argument.
                ShebaFragment.show(getMainActivity().getSupportFragmentManager(),R.id.frame, true);
            }
        });


        TextView textPrice = (TextView) v.findViewById(R.id.txtPrice);

        DriverProfile session = DriverProfile.getCurrent(getContext());
        // Income is read once per view creation, so the shown amount does not change while the
        // view stays on screen.
        textPrice.setText(AppHelper.formatThousands(session.getIncome()));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Updates the activity's app state and returns false, so no back menu is shown.
     */
    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean shouldShow) {
        updateActivityAppState();
        return false;
    }

    @Override
    public String getTitle() {
        // The title reuses the details_income string.
        return getString(R.string.details_income);
    }
}
