/*
 * Base class for screens hosted by a BaseActivity. Each API request callback (exception, server
 * error, retry, message, unauthorized) first hides this screen's loading indicators, then passes
 * the event to the host activity if the fragment is still attached. The local indicators are the
 * views with ids loadingView and swipeRefreshLayout, looked up in onViewCreated. onViewCreated
 * also registers with XmppManager, and onStop undoes that registration. Subclasses supply
 * getTitle, which onResume pushes to the toolbar, and choose through shouldShowBackMenu whether
 * the options menu is replaced by a single back item.
 */
package ir.melnovio.ui.fragments;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.services.BaseService;
import ir.melnovio.services.ServiceLifecycleListener;
import ir.melnovio.services.xmpp.ConnectionBase;
import ir.melnovio.services.xmpp.XmppManager;
import ir.melnovio.ui.activities.BaseActivity;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.List;

/**
 * Most of the listener methods below are empty defaults, so a subclass overrides only the events
 * it reacts to.
 */
public abstract class BaseFragment extends Fragment
  implements SwipeRefreshLayout.OnRefreshListener, ApiRequest.RequestCallback, ServiceLifecycleListener,
  ConnectionBase.StateListener, BaseService.ServiceListener {
  protected AppData appSession;
  protected SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Stays null when the layout has no loadingView id; every use below checks for null first.
   */
  protected View loadingView;

  public void onServiceConnected(ComponentName name, IBinder binder) {

  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate, so appSession is already set when a subclass's onCreate
    // calls super first.
    this.appSession = AppData.getInstance(this.getActivity());
    super.onCreate(savedInstanceState);
    // Without this flag the fragment manager never calls onCreateOptionsMenu below.
    setHasOptionsMenu(true);
  }

  /**
   * Final, so subclasses change the menu only through shouldShowBackMenu. When that returns true,
   * any items already in the menu are cleared and only the all_back menu remains. BikeRankFragment
   * and ToolsFragment return false, which leaves the menu untouched.
   */
  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    boolean addBackMenu = shouldShowBackMenu(menu, inflater, true);
    if (addBackMenu) {
      menu.clear();
      inflater.inflate(R.menu.all_back, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Same pattern as the other error callbacks: indicators are hidden even when the fragment is
   * detached, and the event is then dropped.
   */
  @Override public void showRetryDialog(View.OnClickListener listener) {
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().showRetryDialog(listener);
    }
  }

  @Override public void onException(final Exception e) {
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().onException(e);
    }
  }

  @Override public void onServerError(String action, int errorCode, String errorMessage) {
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().onServerError(action, errorCode, errorMessage);
    }
  }

  /**
   * A null or empty message falls back to please_wait.
   */
  protected void showDialog(String message, boolean cancelable) {
    if (getMainActivity() != null) {

      String displayMessage;
      if (message == null || message.isEmpty()) {
        displayMessage = getString(R.string.please_wait);
      } else {
        displayMessage = message;
      }
      getMainActivity().showLoadingDialog(displayMessage).setCancelable(cancelable);
    }
  }

  /**
   * Default true, which gives every screen the back item. The inflater and flag are passed in but
   * unused here.
   */
  public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean shouldWeHideIt) {
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The menu_back item comes from all_back; selecting it is consumed here, so the activity never
    // sees it.
    if (id == R.id.menu_back) {

      navigateBack();

      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The host must be a BaseActivity or the cast throws ClassCastException. Returns null when getActivity()
   * does.
   */
  public BaseActivity getMainActivity() {
    return (BaseActivity) this.getActivity();
  }

  public boolean canGoBack() {
    return true;
  }

  public abstract String getTitle();

  public void navigateBack() {
    if (getMainActivity() != null) {
      // The keyboard is hidden first so it does not stay open over the previous screen.
      getMainActivity().hideKeyboard();
      getMainActivity().onBackPressed();
    }
  }

  /**
   * Goes through showProgressDialog(null) to showDialog, so the please_wait text is shown in a
   * cancelable dialog.
   */
  protected void showPleaseWait() {
    showProgressDialog(null);
  }

  protected void updateActivityAppState() {
    if (getMainActivity() != null) {
      getMainActivity().updateAppStateDefault();
    }
  }

  public void onConnecting() {
  }

  protected void hideLoading() {
    // Returns before touching any view while the fragment is detached or the activity is
    // finishing. onDestroy's call therefore does nothing once the activity is closing.
    if (getActivity() == null || getActivity().isFinishing()) return;
    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
    }
    stopRefreshing();
    if (getMainActivity() != null) {
      getMainActivity().hideLoading();
    }
  }

  /**
   * Counterpart of hideLoading: shows the local loading view and the swipe spinner.
   */
  protected void showLoading() {
    if (loadingView != null) {
      loadingView.setVisibility(View.VISIBLE);
    }
    startRefreshing();
  }

  protected void startRefreshing() {
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(true);
    }
  }

  protected void stopRefreshing() {
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Pull-to-refresh runs the screen's reload.
   */
  @Override public void onRefresh() {
    // The default onRefreshStarted is empty, so pull-to-refresh does nothing until a subclass
    // overrides it.
    onRefreshStarted();
  }

  public boolean shouldRefresh() {
    return false;
  }

  @Override public void onOrderCancelledBy(int cancelledBy, int orderId) {
  }

  @Override public void onConnected() {
  }

  @Override public void onDisconnected() {
  }

  @Override public void onStop() {
    // Undoes the XmppManager.register call made in onViewCreated.
    XmppManager.unregister(this);
    super.onStop();
  }

  @Override public void onItemsLoaded(List<OrderRequest> items) {
  }

  @Override public void showMessage(View.OnClickListener listener) {
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().showMessage(listener);
    }
  }

  @Override public void onOrderClosed(int orderId) {
  }

  @Override public void onNewOrder(int orderId) {
  }

  @Override public void onMessageReceived(String from, String body) {
  }

  @Override public void onEncryptionChanged(boolean encrypted) {
  }

  /**
   * A completed request only hides the indicators; the data itself is handled by subclass
   * callbacks.
   */
  @Override public void onRefreshed(ApiRequest request) {
    hideLoading();
  }

  public void initSwipeRefresh(View rootView) {
    if (rootView != null) {
      // The swipeRefreshLayout id is optional; without it startRefreshing and stopRefreshing do
      // nothing.
      swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setOnRefreshListener(this);
      }
    }
  }

  public void setTitleText(String title) {
    // A null or empty title leaves the toolbar's current title in place.
    if (title != null && !title.isEmpty()) {
      getMainActivity().setToolbarTitle(title);
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs first, so the typeface reaches the views before the lookups and registration that
    // follow.
    AppHelper.applyTypeface(view);
    loadingView = view.findViewById(R.id.loadingView);
    initSwipeRefresh(view);
    XmppManager.register(this);
  }

  protected void showDefaultDialog(boolean cancelable) {
    showDialog(null, true);
  }

  protected void showProgressDialog(String message) {
    showDialog(message, true);
  }

  @Override public void onAuthenticated() {
  }

  @Override public void onUnauthorized() {
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().onUnauthorized();
    }
  }

  @Override public void onNotAuthorized() {

  }

  @Override public void onRefreshStarted() {
  }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, so a screen returning to the front restores its own toolbar title.
    setTitleText(getTitle());

    if (getMainActivity() != null) {
      getMainActivity().notifyServiceResumed();
    }
  }

  @Override public void onNetworkLost() {

  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override public void onNetworkAvailable() {

  }

  @Override public void onDestroy() {
    // Cleans up any spinner or keyboard left behind while the activity is still usable.
    hideLoading();
    if (getMainActivity() != null) {
      getMainActivity().hideKeyboard();
    }
    super.onDestroy();
  }
}
