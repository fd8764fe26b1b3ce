/*
 * Shows the current driver's rank card: avatar, name, rating bar and total score, all read from
 * DriverProfile.getCurrent. The service-count and average fields are filled only with a "---"
 * placeholder. The profile is loaded in onCreate, and the init helpers called from onCreateView
 * read it. The toolbar title is the string passed to newInstance. The back menu item is
 * suppressed.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class BikeRankFragment extends BaseFragment {

  private TextView allServicesView;
  private TextView allFiveStarServicesView;
  private TextView weekAverageView;
  private TextView monthAverageView;
  private TextView totalScoreView;
  /**
   * Loaded in onCreate, which runs before onCreateView, so it is set by the time the init helpers
   * use it.
   */
  private DriverProfile driver;
  private CircleImageView avatarView;
  private TextView driverNameView;
  private RatingBar ratingBar;
  private LinearLayout lastLocationLayout;

  private void initAvatar(View view) {
    avatarView = (CircleImageView) view.findViewById(R.id.avatarImageView);
    // A local copy of the profile shadows the driver field here, so the avatar comes from its own
    // getCurrent call.
    DriverProfile driver = DriverProfile.getCurrent(getContext());
    AppHelper.loadImage(driver.getImageUrl(), avatarView, true);
  }

  public static BikeRankFragment newInstance(String title) {
    BikeRankFragment fragment = new BikeRankFragment();
    Bundle args = new Bundle();
    // The title is stored under a fixed key that getTitle reads back with getString; a String
    // value round-trips through putSerializable.
    args.putSerializable("aiwoundo8798", title);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * initDriverName, initRating and initTotalScore read driver, so onCreate(Bundle) must have set it
   * before the view is built; a null profile throws here.
   */
  private void initDriverName(View view) {
    driverNameView = (TextView) view.findViewById(R.id.driverNameTextView);
    driverNameView.setText(driver.getFullName());
  }

  private void initRating(View view) {
    ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
    // The driver's getRates value goes straight into the bar, so the bar's star count and step set
    // its visible range.
    ratingBar.setRating(driver.getRates());
  }

  private void initLastLocation(View view) {
    // Only looked up and kept; this screen sets no content for it.
    lastLocationLayout = (LinearLayout) view.findViewById(R.id.lastLocationLayout);
  }

  private void initAllServices(View view) {
    allServicesView = (TextView) view.findViewById(R.id.allServicesTextView);
    // A placeholder; nothing in this class replaces it later.
    allServicesView.setText("---");
  }

  private void initAllFiveStarServices(View view) {
    allFiveStarServicesView = (TextView) view.findViewById(R.id.all5StarServicesTextView);
    allFiveStarServicesView.setText("---");
  }

  private void initWeekAverage(View view) {
    weekAverageView = (TextView) view.findViewById(R.id.averageOfScoreOnLastWeekTextView);
    weekAverageView.setText("---");
  }

  private void initMonthAverage(View view) {
    monthAverageView = (TextView) view.findViewById(R.id.averageOfScoreOnLastMonthTextView);
    monthAverageView.setText("---");
  }

  private void initTotalScore(View view) {
    totalScoreView = (TextView) view.findViewById(R.id.totalScoreTextView);
    totalScoreView.setText(driver.getRateText());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View view = inflater.inflate(R.layout.fragment_bike_rank, container, false);
    initAvatar(view);
    initDriverName(view);
    initRating(view);
    initLastLocation(view);
    initAllServices(view);
    initAllFiveStarServices(view);
    initWeekAverage(view);
    initMonthAverage(view);
    initTotalScore(view);

    return view;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    driver = DriverProfile.getCurrent(getContext());
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean shouldWeHideIt) {
    // False keeps the host's menu items in place instead of swapping them for the back item.
    return false;
  }

  @Override public String getTitle() {
    // Assumes the fragment was built by newInstance; otherwise getArguments() is null or the key
    // is missing.
    return getArguments().getString("aiwoundo8798");
  }
}
