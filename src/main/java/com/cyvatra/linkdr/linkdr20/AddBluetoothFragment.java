/*
 * Shows a connect-and-transfer screen for a Bluetooth device. It passes the saved device address
 * to MainActivity and registers itself as the activity's report listener while resumed. It then
 * turns the callbacks into a status text and a percent text. Progress updates the percent, a
 * non-negative result opens the logbook report screen, and a negative result or a disconnect
 * resets the texts and pops the back stack. Back presses and the toolbar home button both go
 * through handleBack, and tearing down the view tells the activity to leave connect mode.
 */
package com.cyvatra.linkdr.linkdr20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.InputStream;

import com.cyvatra.linkdr.linkdr20.common.ReportListener;

public class AddBluetoothFragment extends Fragment
    implements ReportListener, MainActivity.BackHandler {
  private static final String TAG = AddBluetoothFragment.class.getSimpleName();
  private TextView connectText, percentText;

  /**
   * Stores the name and address as fragment arguments so they survive re-creation; the address is
   * read back in onCreateView.
   */
  public static AddBluetoothFragment newInstance(String name, String address) {
    AddBluetoothFragment fragment = new AddBluetoothFragment();
    Bundle args = new Bundle();
    args.putString("saveName", name);
    args.putString("saveAddress", address);
    fragment.setArguments(args);
    return fragment;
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
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onAttach(Context context) {
    // The host must be MainActivity: the cast that follows registers this fragment as its back
    // handler and throws ClassCastException for any other host.
    super.onAttach(context);
    ((MainActivity) context).setBackHandler(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onOptionsItemSelected receives the toolbar home button.
    setHasOptionsMenu(true);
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
    // The listener is removed here as well as in onPause, and then the activity is asked to end
    // connect mode.
    MainActivity activity = (MainActivity) requireActivity();
    activity.removeListener(this);
    Log.e(TAG, "exitConnectFragment from AddBLEConnect");
    activity.exitConnectFragment();
  }

  @Override
  public void onPause() {
    super.onPause();
    ((MainActivity) requireActivity()).removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    MainActivity activity = (MainActivity) requireActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
      actionBar.setCustomView(R.layout.custom_actionbar_add_bluetooth);
    }
    // The listener is added only while resumed and removed in onPause, so callbacks that touch
    // connectText and percentText arrive only after onCreateView has set them.
    activity.addListener(this);
    activity.startServices();
  }

  @Override
  public void onStateChanged(int state) {
    // state is a string resource id, used both for the log text and as the status text.
    Log.e(TAG, "onStateChanged: " + getString(state));
    connectText.setText(state);
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onConnectionResult(int result) {
    if ( result >= 0) { // finished
      // A non-negative result counts as complete: the percent is forced to 100 before the logbook
      // report screen is shown.
      percentText.setText("100 %");
      MainActivity activity = (MainActivity) requireActivity();
      activity.showFragment(ReportLogbookFragment.newInstance(), true, "", 1);
    } else {
      connectText.setText(R.string.ble_disconnect);
      percentText.setText("0 %");
      handleBack();
    }
  }

  @Override
  public void onDisconnected() {
    connectText.setText(R.string.ble_disconnect);
    handleBack();
  }

  @Override
  public void onProgress(int totalSize, int doneSize) {
    // Marks a transfer as running in a static flag held by MainActivity.
    MainActivity.transferActive = true;
    // Reaching or passing the total shows 100, which also covers a total of zero. Otherwise 50 of
    // 200 gives round(0.25 * 100) = 25.
    int percent = doneSize >= totalSize ? 100:Math.round((float)doneSize/(float)totalSize*100.f);
    String info = percent+" %";
    percentText.setText(info);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    MainActivity activity = (MainActivity) requireActivity();
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.add_bluetooth_connected,
        container, false);
    connectText = (TextView) rootView.findViewById(R.id.textView_connect);
    percentText = (TextView) rootView.findViewById(R.id.textView_connect_percent);

    AssetManager assetManager = getResources().getAssets();
    try {
      // A missing or unreadable asset is ignored, and the image view keeps whatever the layout
      // gives it.
      InputStream imageStream = assetManager.open("ble_connect.png");
      Bitmap bm = BitmapFactory.decodeStream(imageStream);
      ((ImageView)rootView.findViewById(R.id.bluetooth_Connect)).setImageBitmap(bm);
      imageStream.close();
    } catch ( Exception ignore){}

    Bundle bundle = this.getArguments();
    if ( bundle != null) {
      // A missing "saveAddress" key yields null, which is passed on as is.
      activity.setDeviceAddress(bundle.getString("saveAddress"));
    }
    return rootView;
  }


}
