/*
 * Drives an in-app update. Creating the view binds SpeedService; once connected, the fragment
 * becomes the service's update listener, takes its UpdateChecker and starts checkForUpdate. The
 * checker's callbacks fill the message, version lines and buttons. The update button requests
 * permissions or starts a download, whose progress and byte counts feed the progress bar, and a
 * finished file is handed to the package installer. Once updateRequired is set, the screen cannot
 * be dismissed: touch-outside finishing is off, Cancel goes home, and Back never finishes.
 * onDestroyView detaches the listener and unbinds.
 */
package ir.melnovio.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.melnovio.model.AppUpdate;
import ir.melnovio.services.SpeedService;
import ir.melnovio.util.UpdateChecker;
import ir.speedapp.driver.R;

import java.io.File;
import java.util.List;

public class UpdateFragment extends BaseFragment implements UpdateChecker.UpdateListener {

  /**
   * Created in bindSpeedService and released by unbindService in onDestroyView.
   */
  private ServiceConnection serviceConnection;
  private TextView messageView;
  private TextView updateButton;
  private ProgressBar progressBar;
  private View progressLayout;
  private TextView progressText;
  /**
   * Null until the service connects, so button handlers check it before use.
   */
  private UpdateChecker updater;
  private TextView cancelButton;
  private CheckBox doNotShowCheckBox;
  /**
   * Read from the arguments in onCreate; it only decides whether the do-not-show checkbox is made
   * visible.
   */
  private boolean regularUpdateMode;
  private View googlePlayButton;
  private TextView whatIsNewView;
  private View whatIsNewLayout;
  private SpeedService speedService;
  private AppUpdate updateInfo;
  /**
   * Only ever set to true, in onUpdateNeeded and onDownloadReady, and it stays true for this
   * fragment's lifetime.
   */
  private boolean updateRequired;

  /**
   * Enables and shows both buttons. For a required update with versions 1.2 and 1.3, the text is
   * the required-update string followed by lines such as "current version : 1.2" and "new version
   * : 1.3". With a null info, the message view keeps its previous text and the store button stays
   * visible.
   */
  private void showUpdate(AppUpdate info, boolean updateRequired) {
    this.updateInfo = info;
    updateButton.setEnabled(true);
    updateButton.setVisibility(View.VISIBLE);
    googlePlayButton.setEnabled(true);
    googlePlayButton.setVisibility(View.VISIBLE);

    String message = getString(updateRequired ? R.string.this_update_is_require : R.string.regular_update);

    // Hides the loadingView looked up in initLoadingView, since a result has arrived.
    loadingView.setVisibility(View.GONE);
    if (message != null && info != null) {

      message += "\n" + getString(R.string.current_version) + " : " + updater.getCurrentVersionName();
      message += "\n" + getString(R.string.new_version) + " : " + info.getLastVersionName();

      messageView.setText(message);
    }

    if (info != null) {
      // The section stays hidden when there are no release notes.
      if (info.getWhatIsNew() != null && !info.getWhatIsNew().equals("")) {
        whatIsNewLayout.setVisibility(View.VISIBLE);
        whatIsNewView.setText(getString(R.string.what_is_new));
        whatIsNewView.append(":\r\n\r\n");
        whatIsNewView.append(info.getWhatIsNew());
      }
      if (info.isShowFromGooglePlay()) {
        googlePlayButton.setVisibility(View.VISIBLE);
      } else {
        googlePlayButton.setVisibility(View.GONE);
      }
    }
  }

  private void showDownloadProgress() {
    // Both buttons are disabled so a second download cannot start while this one runs.
    updateButton.setEnabled(false);
    googlePlayButton.setEnabled(false);
    cancelButton.setText(getString(R.string.cancel));
    // Stays indeterminate until the first onProgress call supplies a fraction.
    progressBar.setIndeterminate(true);
    updater.startDownload();
    progressLayout.setVisibility(View.VISIBLE);
    progressBar.setProgress(0);
  }

  private void startUpdate() {
    if (updater != null) {
      // Without every permission, the system is asked for the missing ones, and the reply comes
      // back through onRequestPermissionsResult.
      if (updater.hasAllPermissions()) {
        showDownloadProgress();
      } else {
        List<String> missing = updater.getMissingPermissions();
        // An array of exact size lets toArray fill it in place.
        String[] all = new String[missing.size()];
        missing.toArray(all);
        requestPermissions(all, 12548);
      }
    }
  }

  private void enableFinishOnTouchOutside(View rootView) {
    // end this activity when user taps other places on the screen
    this.getActivity().setFinishOnTouchOutside(true);
  }

  private void initProgress(View rootView) {
    progressLayout = rootView.findViewById(R.id.progressLayout);
    progressText = (TextView) rootView.findViewById(R.id.tvProgress);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    // A 0..1000 scale gives finer steps than percent: onProgress maps 0.4567 to 456, while the
    // label shows 45%.
    progressBar.setMax(1000);
    progressBar.setProgress(0);
    progressBar.setIndeterminate(true);
  }

  private void initCancelButton(View rootView) {
    cancelButton = (TextView) rootView.findViewById(R.id.btnCancel);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A required update cannot be skipped, so Cancel leaves through goHome instead of
        // finishing the activity.
        if (updateRequired) {
          getMainActivity().goHome();
        } else {
          // Before the service connects there is no check result to dismiss.
          if (updater != null) updater.promptUpdate(doNotShowCheckBox.isChecked());
          UpdateFragment.this.getActivity().finish();
        }
        // Called with true, so the buttons keep their current enabled state while any running
        // download is cancelled and the progress views are hidden.
        resetProgress(true);
      }
    });
  }

  private void initUpdateButton(View rootView) {
    updateButton = (TextView) rootView.findViewById(R.id.btnUpdate);
    // Hidden until showUpdate has a result to offer.
    updateButton.setVisibility(View.GONE);
    updateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startUpdate();
      }
    });
  }

  private void initLoadingView(View rootView) {
    // BaseFragment.onViewCreated looks up the same id again after this method returns.
    loadingView = rootView.findViewById(R.id.loadingView);
  }

  private void initMessages(View rootView) {
    messageView = (TextView) rootView.findViewById(R.id.tvMessages);
  }

  private void initCheckBox(View rootView) {
    doNotShowCheckBox = (CheckBox) rootView.findViewById(R.id.chkDoNotShow);
    // Outside regular mode the checkbox keeps whatever visibility the layout gives it.
    if (regularUpdateMode) {
      doNotShowCheckBox.setVisibility(View.VISIBLE);
    }
  }

  private void initGooglePlayButton(View rootView) {
    googlePlayButton = rootView.findViewById(R.id.btnUpdateFromGooglePlay);
    googlePlayButton.setVisibility(View.GONE);
    googlePlayButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        openPlayStore(getContext());
      }
    });
  }

  private void initPlaceholder(View rootView) {
  }

  public static UpdateFragment newInstance(boolean regularUpdateMode) {
    UpdateFragment f = new UpdateFragment();
    Bundle args = new Bundle();
    // Stored as a boxed Boolean; onCreate(Bundle) reads it back with getBoolean under the same key.
    args.putSerializable("REGULAR_UPDATE_MODE", regularUpdateMode);
    f.setArguments(args);
    return f;
  }

  private void initWhatIsNew(View rootView) {
    whatIsNewView = (TextView) rootView.findViewById(R.id.tvWhatIsNew);
    whatIsNewLayout = rootView.findViewById(R.id.lyWhatIsNew);
  }

  private void bindSpeedService(View rootView) {
    FragmentActivity activity = getActivity();

    serviceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("log", "onServiceConnected");
        // The cast requires the bound service to be the in-process SpeedService handing out its
        // LocalBinder.
        SpeedService.LocalBinder binder = (SpeedService.LocalBinder) service;
        speedService = binder.getService();

        // Registered before checkForUpdate, so the check's result callbacks reach this fragment.
        speedService.setUpdateListener(UpdateFragment.this);

        updater = speedService.getUpdateChecker();
        updater.checkForUpdate();
      }

      public void onServiceDisconnected(ComponentName className) {
        Log.d("log", "onServiceDisconnected");
      }
    };
    // ServiceConnection callbacks run on the main thread, so onServiceConnected cannot run before
    // onCreateView returns and the views below are set.
    SpeedService.bind(activity, serviceConnection);
  }

  /**
   * With updateFailed false, both buttons are enabled again. In either case any download is
   * cancelled, the bar returns to a determinate 0, and the loading and progress views are hidden.
   */
  private void resetProgress(boolean updateFailed) {
    if (!updateFailed) {
      updateButton.setEnabled(true);
      googlePlayButton.setEnabled(true);
    }
    if (updater != null) {
      updater.cancelDownload();
    }
    progressBar.setIndeterminate(false);
    progressBar.setProgress(0);

    loadingView.setVisibility(View.GONE);
    progressLayout.setVisibility(View.GONE);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_update_page, container, false);
    // The rootView argument is unused; only the host activity's touch-outside flag changes.
    enableFinishOnTouchOutside(rootView);
    bindSpeedService(rootView);
    initProgress(rootView);
    initLoadingView(rootView);
    initMessages(rootView);
    initUpdateButton(rootView);
    initGooglePlayButton(rootView);
    initPlaceholder(rootView);
    initCancelButton(rootView);
    initCheckBox(rootView);
    initWhatIsNew(rootView);

    return rootView;
  }

  @Override public void onUpToDate() {
    // With nothing to install, the cancel button becomes a plain OK that closes the screen.
    messageView.setText(getString(R.string.app_is_up_to_date));
    cancelButton.setText(getString(R.string.ok));
    loadingView.setVisibility(View.GONE);
  }

  @Override public void onProgress(float progress) {
    progressBar.setIndeterminate(false);
    // progress is a fraction: 0.25 sets the bar to 250 of 1000 and the label to 25%.
    progressBar.setProgress((int) (progress * 1000));

    int percent = (int) (progress * 100);
    progressText.setText(percent + "%");
  }

  @Override public void onStatus(int stateCode, boolean result) {
    // stateCode and result are not inspected; every status re-enables the buttons and clears the
    // progress views.
    resetProgress(false);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
    // 12548 is the request code used by startUpdate()
    if (requestCode == 12548) {
      // Re-enters startUpdate, which checks hasAllPermissions again rather than reading
      // grantResults.
      startUpdate();
    }
  }

  @Override public void onBytesDownloaded(long bytes) {
    // Below 1 MiB the count shows in whole KB, so 512000 bytes shows "500 KB". From 1 MiB up it
    // shows in MB with two decimals, so 1572864 bytes shows "1.50 MB".
    if (bytes < 1024L * 1024) {
      int kb = (int) (bytes / 1024.0);
      progressText.setText(String.format("%d KB", kb));
    } else {
      float mb = (float) (bytes / 1024.0 / 1024.0);
      progressText.setText(String.format("%.2f MB", mb));
    }
  }

  @Override public void onInfoReceived(AppUpdate info) {
  }

  /**
   * Releases what bindSpeedService took for this view: the binding and the checker's listener.
   */
  @Override public void onDestroyView() {
    if (speedService != null) {
      // Detaches this fragment from the service so update callbacks stop once the view is gone.
      speedService.setUpdateListener(null);
    }
    getActivity().unbindService(serviceConnection);
    super.onDestroyView();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to false when the argument is missing.
    regularUpdateMode = getArguments().getBoolean("REGULAR_UPDATE_MODE", false);
  }

  @Override public void onUpdateNeeded(AppUpdate info) {
    // A check result can arrive after the fragment has left its activity; it is ignored then.
    if (getActivity() == null) return;
    // A required update must not be dismissed by tapping outside the window.
    getActivity().setFinishOnTouchOutside(false);
    updateRequired = true;
    showUpdate(info, true);
    // The red message marks the update as mandatory.
    messageView.setTextColor(Color.RED);
  }

  @Override public void onNoUpdateNeeded(AppUpdate info) {
    showUpdate(info, false);
  }

  /**
   * A download already under way when the fragment attaches shows its current progress at once,
   * with the buttons locked as during showDownloadProgress.
   */
  @Override public void onDownloadReady(AppUpdate info, boolean updateRequired, float progress) {
    // A required update may not be dismissed, as in onUpdateNeeded.
    if (updateRequired) {
      getActivity().setFinishOnTouchOutside(false);
      this.updateRequired = true;
    }
    showUpdate(info, updateRequired);
    progressLayout.setVisibility(View.VISIBLE);
    // progress is a fraction, so it must be in 0..1.
    onProgress(progress);
    updateButton.setEnabled(false);
    googlePlayButton.setEnabled(false);
    cancelButton.setText(getString(R.string.cancel));
  }

  @Override public void onFileDownloaded(File file) {
    if (getActivity() == null) return;
    progressLayout.setVisibility(View.GONE);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
    } else {
      uri = Uri.fromFile(file);
    }
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The installer is started as its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // the installer needs read access to the content uri of the provider
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
    // The buttons are enabled again so the install can be retried if the installer is closed.
    updateButton.setEnabled(true);
    googlePlayButton.setEnabled(true);
  }

  /**
   * Always returns false. When the update is optional it finishes the host activity itself; when
   * required, Back does nothing.
   */
  @Override public boolean canGoBack() {
    if (!updateRequired) {
      getActivity().finish();
    }
    return false;
  }

  @Override public String getTitle() {
    return getString(R.string.update);
  }

  public void openPlayStore(Context context) {
    String appPackageName = context.getPackageName();
    // The market: URI is wrapped in a chooser so the user picks which installed store app opens
    // the listing.
    context.startActivity(Intent.createChooser(
      new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), "choose"));
  }
}
