/*
 * Shows the items of one order so the driver can photograph them, and keeps that order's status in
 * step with the server. newInstance stores the order in the arguments. show adds the fragment at
 * most once per FragmentManager and reuses an instance found by its tag. onCreate starts from an
 * empty OrderRequest and onCreateView builds the list. Every onResume calls loadInsurance, which
 * fetches the order again by the argument's id and then reports a final status, opens the
 * end-of-trip screen for status 5, or refreshes the adapter. Camera results upload a shrunk photo
 * for the last chosen item, and signature results are uploaded before the order is reloaded.
 */
package ir.melnovio.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.adapter.InsuranceGoodsAdapter;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.api.PictureUploader;
import ir.melnovio.api.SignatureUploader;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.Item;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.AppHelper;
import ir.melnovio.ui.activities.EndOfTripActivity;
import ir.melnovio.ui.activities.PhotoViewActivity;
import ir.speedapp.driver.R;

import java.io.File;

public class InsuranceFragment extends BaseFragment {

    protected DriverProfile userAccount;
    /**
     * Latest copy of the order. It is an empty OrderRequest from onCreate until loadInsurance
     * replaces it with the server's response; the goods list and the end-of-trip extra are both
     * taken from here.
     */
    protected OrderRequest            insurance;
    protected RecyclerView            recyclerView;
    protected InsuranceGoodsAdapter   insuranceAdapter;
    private View emptyView;

    /**
     * Item whose add-photo action was pressed last. It is kept across recreation through
     * onSaveInstanceState and restoreState, so a camera result still knows which item the photo
     * belongs to.
     */
    private Item insuranceData;


    /**
     * methods
     */
    public static InsuranceFragment show(FragmentManager fm, int anchorId,
                                        OrderRequest trip) {
        // Looks up an existing instance tagged with the class's simple name. A new fragment is
        // created only if none is found, so a repeated call returns the same fragment and the trip
        // passed in is not used.
        String fragTag = InsuranceFragment.class.getSimpleName();
        InsuranceFragment instance =
                (InsuranceFragment) fm.findFragmentByTag(fragTag);
        if (instance == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            instance = InsuranceFragment.newInstance(trip);
            // Adding to the back stack lets Back pop this screen and bring back the previous
            // fragment in anchorId.
            ft.addToBackStack(null);
            ft.replace(anchorId, instance, fragTag);
            ft.commit();
        }
        return instance;
    }


    /**
     * Uploads the signature for the given order and request number. On success the order is
     * reloaded; on failure the error text is shown in a message dialog. Both callbacks return
     * early once the fragment has no host activity.
     */
    private void sendInsuranceRequest(OrderRequest insurance, int requestNo, byte[] signature)
    {
        showDefaultDialog(false);
        new SignatureUploader(getMainActivity())
                .init(insurance, requestNo, signature, new SignatureUploader.SignatureCallback() {
                    @Override
                    public void onSigned() {
                        if (getMainActivity() == null)
                            return;
                        loadInsurance();
                    }

                    @Override
                    public void onFailure(String error) {
                        if (getMainActivity() == null)
                            return;
                        getMainActivity().showMessageDialog("", error).show();
                    }
                }, this)
                .execute();
    }




    /**
     * methods
     */
    private OrderRequest getInsurance() {
        // Returns the order passed to newInstance. Only its id is used, in loadInsurance; the
        // displayed data comes from the fetched copy.
        return getArguments()
                .getParcelable("Uimdjwqo21Ui");
    }

    /**
     * Passes the fetched order, not the argument, to EndOfTripActivity, which is started through
     * the host's startClearedActivity.
     */
    private void openEndOfTrip() {
            Intent intent = new Intent(getMainActivity(), EndOfTripActivity.class);
            intent.putExtra("adwpoianfoia8", insurance);
            getMainActivity().startClearedActivity(intent);
    }


    /**
     * Creates the adapter through the overridable createAdapter and then fills it from the current
     * order, which right after onCreate is still the empty placeholder.
     */
    private RecyclerView.Adapter setupAdapter() {
        insuranceAdapter = createAdapter();
        insuranceAdapter.setListener(new InsuranceGoodsAdapter.InsuranceGoodsListener() {
            @Override
            public void onAddPhoto(Item insuranceGoods) {
                InsuranceFragment.this.insuranceData = insuranceGoods;
                // The item is remembered before the camera opens because the photo comes back
                // later in onActivityResult under the same request code, 3514.
                AppHelper.getInstance().openCamera(InsuranceFragment.this, 3514);
            }

            @Override
            public void onPhotoClick(Item insuranceGoods, File photo) {
                Intent intent = new Intent(getMainActivity(), PhotoViewActivity.class);
                // Opens the tapped photo full screen, passing its file path.
                intent.putExtra("lpsaw", photo.getPath());
                intent.putExtra("POS", 87);
                startActivity(intent);
            }
        });
        showInsurance(insurance);
        return insuranceAdapter;
    }


    public static InsuranceFragment newInstance(OrderRequest trip) {
            InsuranceFragment fragment = new InsuranceFragment();
            Bundle args = new Bundle();
            args.putParcelable("Uimdjwqo21Ui", trip);
            fragment.setArguments(args);
            return fragment;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null){
            // Restores only the item waiting for a photo; the order itself is fetched again on
            // resume.
            insuranceData = (Item) savedInstanceState.get("mInsuranceData");
        }
    }

    private void setupEmptyView(View v) {
        emptyView = v.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
    }

    private void setupRecyclerView(View v) {
        recyclerView = (RecyclerView) v
                .findViewById(R.id.recyclerView);


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(setupAdapter());
    }


    private void setupButton(View v) {
        v.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    /**
     * life cycle hooks
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        userAccount = DriverProfile.getCurrent(getMainActivity());
        restoreState(savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_insurance, container, false);
        // Must run before setupButton and any other use of insuranceAdapter, because the adapter
        // is created inside it.
        setupRecyclerView(v);
        setToolbarBackground();
        setupEmptyView(v);
        setupButton(v);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5641 carries a signature. With result code 1584 and data present, the
        // signature bytes, the request number (-1 if absent) and the order are read and sent. Any
        // other result for this code is ignored.
        if (requestCode == 5641) {
            if (resultCode == 1584 && data != null)
            {
                byte[] signature = data.getByteArrayExtra("789awidua9wo97");
                int requestNo    = data.getIntExtra("uwjmjsh545wu8", -1);
                OrderRequest insurance = data.getParcelableExtra("jkadnywq3yr78234678sdekj");
                sendInsuranceRequest(insurance, requestNo, signature);
            }
            return;
        } else if (requestCode == 3514 && resultCode == Activity.RESULT_OK)
        {
            // Takes the Bitmap stored under the "data" extra and shrinks it. The original is
            // recycled because only the shrunk copy is uploaded.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            Bitmap shrinkedBitmap = ir.melnovio.util.AppHelper.shrinkBitmap(bitmap);
            bitmap.recycle();
            // insuranceData is non-null only when set by onAddPhoto or restored from saved state.
            PictureUploader.uploadBitmap(getMainActivity(), insuranceData.getId(), shrinkedBitmap, new PictureUploader.UploadListener() {
                @Override
                public void onProgress(float percentage) {

                }

                // Upload callbacks run on the upload thread, so failures are reported from the
                // main thread.
                @Override
                public void onError(Exception exp) {
                    recyclerView.post(() -> onException(exp));
                }

                @Override
                public void onSuccess(String link) {

                }

                @Override
                public void onHttpError(String message, int statusCode) {
                    recyclerView.post(() -> onServerError(message, statusCode, null));
                }
            });
            // Redraws the list right after the upload starts, without waiting for its result.
            insuranceAdapter.notifyDataSetChanged();
        }
    }


    /**
     * activity life cycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

            // Starts with an empty order so that showInsurance has something to read before the
            // first fetch completes.
            insurance = new OrderRequest();
    }

    /**
     * methods
     */
    public void showInsurance(OrderRequest trip) {
        // The adapter receives the trip argument, but the goods always come from the insurance
        // field; both callers pass that same field.
        insuranceAdapter.setTrip(trip);
        insuranceAdapter.setGoods(insurance.getOrderItems());
    }


    /**
     * inherited methods
     */

    @Override
    public String getTitle() {
        return getString(R.string.being_service);
    }

    public void setToolbarBackground() {
        // Does nothing when there is no host activity or it has no toolbar.
        if (getMainActivity() != null && getMainActivity().getToolbar() != null) {
            getMainActivity().getToolbar().setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Protected, so a subclass can return its own adapter; setupAdapter calls it.
     */
    protected InsuranceGoodsAdapter createAdapter() {
        return new InsuranceGoodsAdapter();
    }

    protected void loadInsurance() {
        showLoading();
        // Fetches by the id of the argument's order, because the field may still hold the empty
        // placeholder from onCreate.
        new OrderInfoV2(getContext())
                .fetchOrderInfo(getInsurance().getId(), new OrderInfo.OrderInfoListener() {
                    @Override
                    public void onOrderInfo(OrderRequest trip) {
                        // The response can arrive after the screen was left.
                        if (getActivity() == null) return;
                        insurance = trip;
                        // A final status takes precedence over status 5; state 7 is passed on as 1,
                        // every other state as 0.
                        if (trip.isFinalStatus()) {
                            int mode = trip.getOrderState() == 7 ? 1 : 0;
                            getMainActivity().showOrderCanceled(trip.getId(), mode);
                            return;
                        }
                        if (trip.getOrderState() == 5) {
                            openEndOfTrip();
                            return;
                        }
                        // Any other state keeps this screen and refreshes the list from the new
                        // order.
                        showInsurance(insurance);
                    }
                }, this)
                .execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending item so a camera result that arrives after recreation can still be
        // matched to it.
        outState.putParcelable("mInsuranceData", insuranceData);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onRefreshStarted() {
        loadInsurance();
    }

    /**
     * lifecycle Methods
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the order on every resume, including when returning from the camera.
        onRefreshStarted();
    }
}
