/*
 * Shows the installed version next to the newest one offered by the Play in-app update service.
 * onViewCreated fills in the current version, blanks the other two texts and asks AppUpdateManager
 * for update info asynchronously. On success, the result is posted to the UI thread and passed to
 * showVersionInfo. A "VERSION_SHOWING" preference is true while the view is up and false after
 * onDestroyView, and it gates that late callback so it only writes into a live view. Back handling
 * clears the activity's back handler and pops the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

public class VersionInfoFragment extends Fragment
    implements MainActivity.BackHandler {
  TextView currentVersionText, latestVersionText, compareVersionText;
  AppUpdateManager appUpdateManager;

  /**
   * Only when updateAvailability() returns 2 is the value read as a version code. Any other result leaves the
   * latest-version text set to "3.01" with the up-to-date message.
   */
  private void showVersionInfo(AppUpdateInfo versionInfo) {
    String versionStr;
    boolean updateRequest = false;
    if ( versionInfo.updateAvailability()== UpdateAvailability.UPDATE_AVAILABLE) {
      int version = versionInfo.availableVersionCode();
      // Codes below 300 are looked up in the fixed table; codes absent from it, such as 11 or 13,
      // give an empty string.
      if ( version < 300) {
        switch (version) {
          case 5:
            versionStr = "3.0.1";
            break;
          case 6:
          case 7:
            versionStr = "3.0.2";
            break;
          case 8:
            versionStr = "3.0.3";
            break;
          case 9:
            versionStr = "3.0.4";
            break;
          case 10:
            versionStr = "3.0.5";
            break;
          case 12:
            versionStr = "3.0.7";
            break;
          case 14:
            versionStr = "3.0.8";
            break;
          case 15:
            versionStr = "3.0.9";
            break;
          case 17:
            versionStr = "3.0.10";
            break;
            default: versionStr = "";
        }
      } else {
        // Codes from 300 up use the hundreds as the major part and the tens as a two-digit minor,
        // dropping the units: 317 gives "3.01" and 325 gives "3.02".
        versionStr = String.format(Locale.US, "%d.%02d", version/100, version%100/10);
      }
      // 317 is the version code of this build ("3.01")
      if ( 317 != version) {
        updateRequest = true;
      }
    } else {
      versionStr = "";
    }
    // Any available code other than 317, higher or lower, shows the mapped string with the update
    // message. Both an unavailable update and code 317 fall to the up-to-date branch.
    if ( updateRequest) {
      latestVersionText.setText(versionStr);
      compareVersionText.setText(getString(R.string.version_compareUpdate));
    } else {
      latestVersionText.setText("3.01");
      compareVersionText.setText(getString(R.string.version_compareLast));
    }
  }

  @Override
  public void handleBack() {
    try {
      MainActivity activity = (MainActivity) requireActivity();
      activity.setBackHandler(null);
      FragmentManager fm = activity.getSupportFragmentManager();
      if (fm.getBackStackEntryCount() > 0) {
        fm.popBackStack();
      }
    } catch (Exception ex) {}
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ((MainActivity) context).setBackHandler(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      handleBack();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    PreferenceHelper.setBoolean(requireContext(), "VERSION_SHOWING", false);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      // setDisplayOptions replaces every display flag, so after this call only the custom-view
      // flag remains set.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(R.layout.custom_actionbar_settings_info_version);
    }
    // Set here and in onViewCreated; onDestroyView is the only place that clears it.
    PreferenceHelper.setBoolean(requireContext(), "VERSION_SHOWING", true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    return (ViewGroup) inflater.inflate(R.layout.setting_info_version,container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    PreferenceHelper.setBoolean(requireContext(), "VERSION_SHOWING", true);

    currentVersionText = (TextView) view.findViewById(R.id.version_current);
    latestVersionText = (TextView) view.findViewById(R.id.version_last);
    compareVersionText = (TextView) view.findViewById(R.id.version_compareVersion);

    currentVersionText.setText("3.01");
    latestVersionText.setText("");
    compareVersionText.setText("");

    appUpdateManager = AppUpdateManagerFactory.create(requireContext());
    Task<AppUpdateInfo> versionTask = appUpdateManager.getAppUpdateInfo();
    versionTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(final AppUpdateInfo versionInfo) {
        // The fragment may have detached before the task finished; a null activity drops the
        // result.
        final Activity activity = VersionInfoFragment.this.getActivity();
        if ( activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The flag is read when the runnable runs on the UI thread, so a view destroyed
              // between the task finishing and this run leaves the texts untouched.
              if ( PreferenceHelper.getBoolean(activity, "VERSION_SHOWING")) {
                showVersionInfo(versionInfo);
              }
            }
          });
        }
      }
    });
    // A failed lookup leaves the latest and compare texts blank, as set above.
    versionTask.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
      }
    });
  }


}
