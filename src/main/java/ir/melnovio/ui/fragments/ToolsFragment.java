/*
 * A list of six tool rows, each opening one destination: the filled-areas screen, the debug
 * screen, a map app, an in-app web chat page, a support call, and an external channel page. Click
 * handlers resolve the host activity at click time. Showing the options menu also refreshes the
 * host's app state and suppresses the back item.
 */
package ir.melnovio.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.ui.activities.WebViewActivity;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class ToolsFragment extends BaseFragment {

  public static ToolsFragment newInstance() {
    ToolsFragment f = new ToolsFragment();
    f.setArguments(new Bundle());
    return f;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_tools, container, false);
    // The layout must contain all six ids; each lookup below is used without a null check.
    ViewGroup areasRequestText = (ViewGroup) rootView.findViewById(R.id.areas_requestText);
    ViewGroup debugText = (ViewGroup) rootView.findViewById(R.id.debugText);
    ViewGroup mapText = (ViewGroup) rootView.findViewById(R.id.mapText);
    ViewGroup onlineChatText = (ViewGroup) rootView.findViewById(R.id.online_chatText);
    ViewGroup callSupportText = (ViewGroup) rootView.findViewById(R.id.call_supportText);
    ViewGroup telegramChannelText = (ViewGroup) rootView.findViewById(R.id.telegram_chanelText);

    areasRequestText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Opened in the shared R.id.frame container through the host's fragment manager.
        FilledAreasFragment.show(getMainActivity().getSupportFragmentManager(), R.id.frame, true);
      }
    });

    debugText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        DebugFragment.show(getMainActivity().getSupportFragmentManager(), R.id.frame, true);
      }
    });

    mapText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        AppHelper.openGoogleMaps(getMainActivity());
      }
    });

    onlineChatText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(getMainActivity(), WebViewActivity.class);
        // The page address is passed as an extra under a fixed key.
        intent.putExtra("awdoi837jdf98j", "http://service.example/onlineChat.html");
        startActivity(intent);
      }
    });

    callSupportText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // This is the AppHelper in ir.melnovio.ui, reached through its singleton, not the imported
        // ir.melnovio.util.AppHelper.
        ir.melnovio.ui.AppHelper.getInstance().callSupport(getMainActivity());
      }
    });

    telegramChannelText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // A plain VIEW intent lets the system pick the handler; startActivity throws
        // ActivityNotFoundException when none can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.service.example/tlgrm/channel"));
        startActivity(intent);
      }
    });
    return rootView;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean shouldWeHideIt) {
    // Runs on each options-menu build, so the host's state refreshes whenever this screen's menu
    // is created.
    updateActivityAppState();
    return false;
  }

  @Override public String getTitle() {
    return getString(R.string.debugging);
  }
}
