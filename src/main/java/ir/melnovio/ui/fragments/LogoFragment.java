/*
 * Extends AboutFragment's screen by showing the version and turning a tap on the logo into a way
 * to open DebugFragment. The static show method keeps at most one instance in a fragment manager,
 * found by its class-name tag, and puts it on the back stack.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.speedapp.driver.R;

public class LogoFragment extends AboutFragment {

  public static LogoFragment show(FragmentManager manager, int frame) {
    String tag = LogoFragment.class.getSimpleName();
    // If an instance is already in the manager, it is returned as is instead of being stacked a
    // second time.
    LogoFragment old = (LogoFragment) manager.findFragmentByTag(tag);
    if (old == null) {
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      LogoFragment f = newInstance();
      // The back-stack entry makes Back remove this overlay and reveal the screen underneath.
      transaction.addToBackStack(tag);
      transaction.add(frame, f, tag);
      transaction.commit();
      return f;
    }
    return old;
  }

  public static LogoFragment newInstance() {
    LogoFragment f = new LogoFragment();
    f.setArguments(new Bundle());
    return f;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    // AboutFragment builds the layout, which must contain speedLogoImageView; only the version
    // line and logo tap are added here.
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    showVersion(rootView);

    View logo = rootView.findViewById(R.id.speedLogoImageView);
    logo.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The debug screen goes into R.id.frame, not the frame passed to show.
        DebugFragment.show(LogoFragment.this.getFragmentManager(), R.id.frame, true);
      }
    });
    return rootView;
  }
}
