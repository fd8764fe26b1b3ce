/*
 * Displays one image, loaded from the fallback API base URL plus a fixed heatmap path, together
 * with a back button. The loading view stays visible until the image loader reports success or
 * failure, and a failure also brings up a timeout dialog. show returns an instance already found
 * by tag, and otherwise adds a new one above the container's current content.
 */
package ir.melnovio.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class FilledAreasFragment extends BaseFragment {

    public static FilledAreasFragment show(FragmentManager fragmentManager, int id, boolean addToBack) {
        String tag = FilledAreasFragment.class.getSimpleName();
        FilledAreasFragment fragment = (FilledAreasFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance();
            if (addToBack)
                transaction.addToBackStack(tag);
            // add keeps the container's current fragment underneath, so going back reveals it
            // again when the transaction is on the back stack.
            transaction.add(id, fragment, tag);
            transaction.commit();
        }
        return fragment;
    }

    public static FilledAreasFragment newInstance() {
        FilledAreasFragment fragment = new FilledAreasFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.filled_area_fragment, container, false);
        view.findViewById(R.id.goBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        // The URL is built from ApiRequest.getFallbackUrl() each time the view is created.
        AppHelper.loadImageWithListener(
                ir.melnovio.api.ApiRequest.getFallbackUrl() + "/files/heatmap.jpg",
                (ImageView) view.findViewById(R.id.filledAreasImageView),
                false, new AppHelper.ImageLoadListener() {
                    @Override
                    public void onLoadFailed(String imageUrl, ImageView imageView) {

                        // The load can finish after the fragment is detached; this check then
                        // skips touching views and string resources.
                        if (getMainActivity() == null)
                            return;

                        // view is the inflated root captured as final, so the callbacks reach the
                        // loading view without going through the fragment.
                        view.findViewById(R.id.loadingView).setVisibility(View.GONE);
                        getMainActivity().createDialog("", getString(R.string.server_timeout_error)).show();
                    }

                    @Override
                    public void onLoadSucceeded(String imageUrl, ImageView imageView, Bitmap loadedImage) {

                        if (getMainActivity() == null)
                            return;

                        view.findViewById(R.id.loadingView).setVisibility(View.GONE);
                    }
                });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public String getTitle() {
        return getString(R.string.filled_areas);
    }
}
