/*
 * Builds an about screen: it inflates the layout, wires a terms button that opens a web page
 * through an ACTION_VIEW intent and a support button that hands the hosting activity to
 * AppHelper.callSupport, then shows the installed app version.
 */
package ir.melnovio.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.ui.AppHelper;
import ir.speedapp.driver.R;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_speed, container, false);
        v.findViewById(R.id.termsAndConditionsInSpeed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://rideshare.example"));
                startActivity(browserIntent);
            }
        });
        v.findViewById(R.id.contactToSupportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.getInstance().callSupport(getMainActivity());
            }
        });

        /**
         * set current App version for user
         */
        showVersion(v);
        return v;
    }

    @Override
    public String getTitle() {
        return getString(R.string.about_speed);
    }


    /**
     * Reads versionName of the app's own package from PackageManager and prints it with a "v"
     * prefix; if the lookup throws NameNotFoundException the fallback stays, so the view shows
     * "v1.0".
     */
    protected void showVersion(View rootView) {
        String version = "1.0";
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.versionTextView)).setText("v" + version);
    }
}
