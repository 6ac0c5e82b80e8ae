/*
 * Scans for Bluetooth LE devices and lists those that report a name in a RecyclerView through
 * BluetoothDeviceAdapter. A tapped device is handed to MainActivity.connectDevice. onCreate gets
 * the LocationManager. onViewCreated wires the button, adapter, Handler and timeout runnable,
 * requests runtime permissions, prompts for GPS and fetches the adapter and scanner. onResume asks
 * for the Bluetooth permissions or for Bluetooth to be enabled. The scanning flag, scanner,
 * handler and stopScanRunnable are shared by the button, the timeout, onPause and onDeviceClick;
 * each of them can end a scan, and a scan started by the button ends after 10 seconds at the
 * latest.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddBluetoothFragment2 extends Fragment implements MainActivity.BackHandler, BluetoothDeviceAdapter.OnDeviceClickListener {
    private static final String TAG = AddBluetoothFragment2.class.getSimpleName();

    /**
     * Null until onViewCreated obtains it, and it stays null if the adapter has no LE scanner at
     * that moment; setScanning tries again before each scan.
     */
    private BluetoothLeScanner scanner;
    private BluetoothAdapter bluetoothAdapter;
    private LocationManager locationManager;

    Button searchButton;
    RecyclerView deviceList;

    private BluetoothDeviceAdapter deviceAdapter = null;
    /**
     * True from setScanning(true) until setScanning(false), the timeout runnable or a device click
     * clears it; updateButtonText derives the button label from it.
     */
    private boolean scanning = false;
    /**
     * Both the handler and stopScanRunnable are created in onViewCreated, so setScanning must not
     * run before the view exists.
     */
    private Handler handler = null;
    private Runnable stopScanRunnable = null;

    /**
     * Filled in onDeviceClick and passed on to MainActivity.connectDevice.
     */
    String deviceName, deviceAddress;

    /**
     * The same callback instance is given to startScan and to every stopScan call, because the
     * scanner identifies the scan to stop by its callback.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        // Posts the work with runOnUiThread so the adapter and the RecyclerView are only changed
        // on the UI thread.
        private void handleScanResult(final ScanResult result) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BluetoothDevice device = result.getDevice();
                        String name = device.getName();
                        // Devices without a name are dropped. On newer platforms getName can throw
                        // SecurityException without the connect permission; that is caught below
                        // and the result is skipped.
                        if (name == null || name.isEmpty()) {
                            return;
                        }
                        deviceAdapter.addDevice(device);
                        if (deviceList != null) {
                            // Reattaches the adapter if the list holds a different one; otherwise
                            // only a redraw is requested.
                            if (deviceList.getAdapter() != deviceAdapter) {
                                deviceList.setAdapter(deviceAdapter);
                            }
                            else {
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    catch(SecurityException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onScanResult(int type, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same path one by one, and each one is posted
            // separately.
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int type) {

        }
    };

    /**
     * Shows the dialog only when the GPS provider is off. Confirm opens the system location
     * settings, and Cancel leaves this screen through handleBack.
     */
    private void promptEnableGps() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.ble_GPS_settings);
            builder
                .setPositiveButton(R.string.dialog_ConfirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        AddBluetoothFragment2.this.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_CancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddBluetoothFragment2.this.handleBack();
                    }
                })
                .create().show();
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started. allGranted is the AND of every returned value, so a single denial
     * finishes the activity and ends the process. An empty result map leaves it true.
     */
    ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                boolean allGranted = true;
                for (Map.Entry<String, Boolean> permission: result.entrySet()) {
                    allGranted &= permission.getValue();
                }
                if (!allGranted) {
                    requireActivity().finish();
                    System.exit(0);
                }
            }
        }
    );

    /**
     * If the user cancels the request to turn Bluetooth on, the activity is finished and the
     * process ends.
     */
    ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    requireActivity().finish();
                    System.exit(0);
                }
            }
        }
    );

    /**
     * The list depends on the API level. For example, SDK 30 falls into the second branch and
     * checks coarse location, fine location and read external storage. Only permissions not yet
     * granted are requested, with request code 1, and nothing is requested when all are held.
     * Because this goes through ActivityCompat, the answer reaches the activity and not
     * permissionLauncher.
     */
    private void requestPermissions() {
        final FragmentActivity activity = requireActivity();
        String[] permissionList;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion <= 29) {
            permissionList = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        else if (sdkVersion <= 32) {
            permissionList = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        else {
            permissionList = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
        List<String> requestedPermissions = new ArrayList<String>();

        for (String permission: permissionList) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(permission);
            }
        }
        if (!requestedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    activity,
                    requestedPermissions.toArray(new String[requestedPermissions.size()]),
                    1
            );
        }
    }

    /**
     * Clears the adapter's searching state and redraws the list, reattaching the adapter if the
     * RecyclerView holds another one.
     */
    private void refreshDeviceList() {
        deviceAdapter.setSearching(false);
        if (deviceList != null) {
            if (deviceList.getAdapter() != deviceAdapter) {
                deviceList.setAdapter(deviceAdapter);
            }
            else {
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateButtonText() {
        searchButton.setText(scanning ? R.string.button_stop : R.string.button_search);
    }

    public static AddBluetoothFragment2 newInstance() {
        return new AddBluetoothFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup)inflater.inflate(R.layout.add_bluetooth, container, false);
    }

    /**
     * Starting a scan first puts the adapter into its searching state. In both directions the
     * label ends up derived from the scanning flag by updateButtonText.
     */
    private void toggleScan() {
        if (!scanning) {
            deviceAdapter.setSearching(true);
            setScanning(true);
        }
        else {
            searchButton.setText(R.string.button_search);
            setScanning(false);
        }
        updateButtonText();
    }

    /**
     * true starts a scan and posts the 10-second timeout; false stops the scan and cancels that
     * timeout.
     */
    private void setScanning(boolean started) {
        if (started) {
            scanning = true;
            // Bluetooth may have been turned on since the view was created.
            if (scanner == null && bluetoothAdapter != null) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            try {
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                }
            }
            catch(SecurityException e) {
                e.printStackTrace();
            }
            // Posted even when scanner is null or startScan threw, so the flag and button still
            // return to idle after 10000 ms.
            handler.postDelayed(stopScanRunnable, 10000);
        }
        else {
            scanning = false;
            try {
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            }
            catch(SecurityException e) {
                e.printStackTrace();
            }
            // Removes the pending timeout so it cannot fire into a scan started later.
            handler.removeCallbacks(stopScanRunnable);
        }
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
    public void onPause() {
        super.onPause();
        // Stops an active scan so it does not keep running while the fragment is paused.
        if (scanning) {
            setScanning(false);
        }
        updateButtonText();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)requireActivity();

        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionbar.setCustomView(R.layout.custom_actionbar_add_bluetooth);
        }

        activity.selectNavItem(2);

        // From API 31 (S) the scan and connect permissions are requested on every resume, and no
        // enable request is made here. Below that, an enable request is made when Bluetooth is
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionLauncher.launch(new String[] { android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT });
        }
        else {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetoothLauncher.launch(intent);
            }
        }
        // Runs on every resume, so the list leaves its searching state even if no scan is active.
        refreshDeviceList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchButton = (Button)view.findViewById(R.id.button_Search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScan();
            }
        });
        deviceList = (RecyclerView)view.findViewById(R.id.listview_bleDevice);
        // The adapter is only created when missing, so a fragment whose view is recreated keeps
        // its device list.
        if (deviceAdapter == null) {
            deviceAdapter = new BluetoothDeviceAdapter(this);
        }
        deviceList.setAdapter(deviceAdapter);

        // The no-argument Handler binds to the current thread's Looper, here the main thread, so
        // the timeout runs on the UI thread.
        handler = new Handler();

        // Acts only while a scan is still running. It does not remove callbacks, since it is
        // itself the callback that fired.
        stopScanRunnable = new Runnable() {
            @Override
            public void run() {
                if (scanning) {
                    scanning = false;
                    try {
                        if (scanner != null) {
                            scanner.stopScan(scanCallback);
                        }
                    }
                    catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    updateButtonText();
                }
            }
        };

        // Permission requests and the GPS prompt come before the Bluetooth checks below; their
        // answers arrive later, asynchronously.
        requestPermissions();
        promptEnableGps();

        AppCompatActivity activity = (AppCompatActivity)requireActivity();

        // finish() does not return early, so the code below still runs on a device without BLE.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            activity.finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Returns before asking for a scanner, leaving scanner and bluetoothAdapter null;
        // setScanning checks both for null.
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
            return;
        }

        scanner = bluetoothAdapter.getBluetoothLeScanner();

        // Only a toast is shown; setScanning tries to get the scanner again when a scan starts.
        if (scanner == null) {
            Toast.makeText(activity, "Can not find BLE Scanner", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onAttach(Context context) {
        // Registers this fragment as the activity's back handler; the context must be a
        // MainActivity or the cast throws.
        super.onAttach(context);
        ((MainActivity)context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Unregisters the back handler, then pops the back stack only when it has an entry. Exceptions
     * such as requireActivity failing on a detached fragment are printed and ignored.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity activity = (MainActivity) requireActivity();
            activity.setBackHandler(null);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceClick(BluetoothDevice device) {
        // A null device is ignored, and the scan keeps running.
        if (device == null) {
            return;
        }
        // Stops the scan and its timeout before connecting, so the timeout cannot stop a later
        // scan.
        handler.removeCallbacks(stopScanRunnable);
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        // The button label is not refreshed here; onPause does it when the screen goes away.
        scanning = false;
        try {
            // If either getter throws SecurityException, the fields keep their previous values,
            // and those are what connectDevice receives.
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        ((MainActivity)requireActivity()).connectDevice(deviceName, deviceAddress, false, "addBLE", 2);
    }
}
