/*
 * Hosts the app's four bottom-navigation screens and runs the whole Bluetooth LE meter transfer
 * behind them. Once the licence is agreed, a background thread starts a low-power scan filtered to
 * saved addresses. A hit switches to auto-connect and shows the pairing screen, and startServices
 * binds BluetoothLeService, which connects to deviceAddress. GATT broadcasts move connectionState
 * from none through connected and ready to complete, and notifications are decoded into a count
 * header and glucose records, which go to the database and a CSV file. Completion or a disconnect
 * releases the service and receiver; outside manual mode, scanning then resumes after a 10 s
 * pause.
 */
package com.cyvatra.linkdr.linkdr20;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.DeviceStore;
import com.cyvatra.linkdr.linkdr20.common.GattAttributes;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.ReportListener;

/**
 * The scan callback, the receiver, the delayed runnables and the UI handlers all share
 * connectMode, connectionState, totalLogs and readLogs. onResume starts the scan thread, while
 * onPause and onDestroy stop it and drop any connection, so a transfer only runs while the
 * activity is in the foreground.
 */
public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The receiver's filter is built from exactly these four actions, so a broadcast under any
     * other name never reaches onReceive; EXTRA_DATA carries the notification text for the data
     * action.
     */
    private static final String ACTION_GATT_CONNECTED = "com.cyvatra.linkdr.linkdr20.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.cyvatra.linkdr.linkdr20.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICE_FOUND = "com.cyvatra.linkdr.linkdr20.ACTION_GATT_SERVICE_FOUND";
    private static final String ACTION_DATA_AVAILABLE = "com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.cyvatra.linkdr.linkdr20.EXTRA_DATA";

    // Connection states
    private static final int STATE_NONE = 0;
    /**
     * During a transfer the state advances in this order: CONNECTED on the GATT connect or service
     * broadcast, READY after onConnected, COMPLETE once the count header is read;
     * exitConnectFragment sets it back to NONE.
     */
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_COMPLETE = 3;

    // Connection modes
    private static final int MODE_NORMAL = 0;
    /**
     * In NORMAL, scanning is allowed and GATT broadcasts are ignored. AUTO_CONNECT comes from a
     * scan hit on a saved address, and MANUAL_CONNECT from connectDevice without auto-pairing.
     * Only manual mode saves the address and reports back to listeners instead of returning to
     * scanning.
     */
    private static final int MODE_AUTO_CONNECT = 1;
    private static final int MODE_MANUAL_CONNECT = 2;

    // Command codes sent by the meter
    private static final int STATUS_CONNECTED = 0x11;
    /**
     * These are values of the status byte found two bytes after the first 0xFF in a decoded
     * command; onReadCommand ignores any other status.
     */
    private static final int STATUS_EVENT_ERROR = 0x80;

    /**
     * "0" means the licence is not agreed, and the scan loop stays idle until it holds another
     * value; showMainScreen sets "1" on first agreement.
     */
    private String agreementMode = "0";
    private String language = "";
    private ActionBar actionBar;
    private DatabaseHelper database;

    /**
     * It is static, so every instance shares it. While it is true, the bottom navigation refuses
     * tab changes; each end of a transfer clears it.
     */
    static boolean transferActive = false;

    public interface BackHandler
    {
        void handleBack();
    }

    /**
     * Registered screens receive state changes, progress, the final count and disconnects, both
     * from the receiver and from runnables posted to the main looper.
     */
    private List<ReportListener> listeners;

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * It is non-null only while a scan is active: startAutoScan sets it and stopScan clears it,
     * and the scan callback drops results once it is null.
     */
    private BluetoothLeScanner leScanner = null;
    private BluetoothLeService bluetoothService = null;
    /**
     * Holds the characteristic whose notifications are on, so that a different one can be switched
     * off before a new subscription.
     */
    private BluetoothGattCharacteristic notifyCharacteristic = null;

    /**
     * Holds the text lines of the records read since the last startServices, one per reading,
     * which become the CSV body.
     */
    private ArrayList<String> data = null;
    private BottomNavigationView navigation;

    /**
     * Set when onCreate gets saved state, so the next onResume reselects the summary tab.
     */
    boolean restored = false;
    /**
     * Stops ensureBluetoothReady from launching a second permission or enable request while one is
     * pending; the result callbacks clear it on success.
     */
    private boolean permissionRequested = false;

    private Thread scanThread = null;
    private boolean scanRunning = false;
    /**
     * The elapsed-realtime value of the last scan start or connection end; 0 means none, which
     * lets the first scan start at once.
     */
    private long lastScanTime = 0;

    /**
     * The bound service connects to this address when it comes up; in manual mode it is also saved
     * for later auto-connect.
     */
    private String deviceAddress = "";
    private int connectionState = STATE_NONE;
    private int connectMode = MODE_NORMAL;

    /**
     * totalLogs stays -1 until the count header arrives. readLogs starts at -2 and becomes 0 with
     * the header, so readLogs >= totalLogs is false before any header (-2 < -1).
     */
    private int totalLogs = -1;
    private int readLogs = -2;
    /**
     * Every record read is stored under this fixed user id.
     */
    private String userId = "1";

    /**
     * When set, it takes the back key instead of the double-press exit.
     */
    private BackHandler backHandler = null;

    /**
     * Set once a time-sync write has been attempted on this link; the delayed task uses it to tell
     * whether a sync request came.
     */
    private boolean timeSynced = false;

    boolean backPressed = false;


    /**
     * Switches the main tabs. Each tab gets its own custom action-bar layout and a fresh fragment
     * with no back-stack entry. It also passes its own tab index, so selectNavItem leaves the bar
     * as it is.
     */
    NavigationBarView.OnItemSelectedListener navListener = new NavigationBarView.OnItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            int id = item.getItemId();
            if (navigation == null)
            {
                navigation = findViewById(R.id.navigation);
            }

            // Reselecting the current tab counts as handled and does not rebuild the fragment.
            if (id == navigation.getSelectedItemId())
            {
                return true;
            }

            // During a transfer, false is returned, so the bar keeps the old selection.
            if (!transferActive)
            {
                if (id == R.id.navigation_summary)
                {
                    try
                    {
                        // getSupportActionBar may return null; any failure here is logged and the
                        // fragment is still shown.
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(R.layout.custom_actionbar);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    showFragment(GlucoseSummaryFragment.newInstance(), false, "", 0);
                    return true;
                }
                else if (id == R.id.navigation_report)
                {
                    try
                    {
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(R.layout.custom_actionbar_report);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    showFragment(ReportFragment.newInstance(), false, "", 1);
                    return true;
                }
                else if (id == R.id.navigation_add)
                {
                    try
                    {
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(R.layout.custom_actionbar_add);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    showFragment(AddMenuFragment.newInstance(), false, "", 2);
                    return true;
                }
                else if (id == R.id.navigation_setting)
                {
                    try
                    {
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(R.layout.custom_actionbar_settings);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    showFragment(SettingFragment.newInstance(), false, "", 3);
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onBackPressed()
    {
        // A screen's BackHandler takes every back press. Otherwise the first press shows a hint
        // and opens a 1500 ms window. A second press inside the window finishes the activity and
        // ends the process; a press after it starts the cycle again.
        if(backHandler != null) {
            backHandler.handleBack();
        }
        else
        {
            if (!backPressed)
            {
                backPressed = true;
                Toast.makeText(this, R.string.button_back, Toast.LENGTH_SHORT).show();
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backPressed = false;
                    }
                }, 1500);
            }
            else {
                super.onBackPressed();
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * If any requested permission is denied, the activity and the process end. If every entry is
     * granted, the request flag is cleared and the scan start is retried; an empty map counts as
     * granted.
     */
    ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>()
            {
                @Override
                public void onActivityResult(Map<String, Boolean> result)
                {
                    boolean allOk = true;
                    for (Map.Entry<String, Boolean> entry : result.entrySet())
                    {
                        allOk &= entry.getValue();
                    }
                    if (!allOk)
                    {
                        finish();
                        System.exit(0);
                    }
                    else
                    {
                        permissionRequested = false;
                        startScanThread();
                    }
                }
            });

    /**
     * This handles the system prompt to turn Bluetooth on. OK retries the scan start and cancel
     * exits the app. Any other code leaves permissionRequested set, so no further prompt is
     * launched.
     */
    ActivityResultLauncher<Intent> enableBtLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    switch (result.getResultCode())
                    {
                        case Activity.RESULT_OK:
                            permissionRequested = false;
                            startScanThread();
                            break;
                        case Activity.RESULT_CANCELED:
                            finish();
                            System.exit(0);
                            break;
                    }
                }
            });

    /**
     * Only one auto-connect can start: any mode other than NORMAL returns at once. connectDevice
     * sets the same mode again and stops the scan thread before showing the pairing screen.
     */
    private void startAutoConnect(String name, String address)
    {
        Log.e(TAG, "autoConnect " + name + ", " + address + ", type: " + connectMode);
        if (connectMode != MODE_NORMAL)
            return;

        connectMode = MODE_AUTO_CONNECT;
        Toast.makeText(this, getString(R.string.ble_auto_pairing), Toast.LENGTH_SHORT).show();
        deviceAddress = address;
        // With auto-pairing true, the back tag and index given here are unused; connectDevice uses
        // its own tag and tab 2.
        connectDevice(name, address, true, "main", -1);
    }

    /**
     * The scan filters already limit results to saved addresses, and each result is checked
     * against DeviceStore again before connecting.
     */
    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // stopScan nulls leScanner, so results still queued after a stop are dropped.
            if (leScanner == null)
            {
                return;
            }
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            if (leScanner == null)
            {
                return;
            }
            for (ScanResult item : results)
            {
                handleScanResult(item);

                // Once one result has started auto-connect, the rest of the batch is skipped.
                if (connectMode == MODE_AUTO_CONNECT)
                {
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {

        }

        // Runs on the UI thread because startAutoConnect shows a toast and a fragment. Any
        // exception, such as a SecurityException from reading the name, is dropped so scanning
        // goes on.
        private void handleScanResult(final ScanResult result)
        {

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        BluetoothDevice advDevice = result.getDevice();
                        String devAddress = advDevice.getAddress();

                        // The mode is checked again inside the runnable, because an earlier queued
                        // result may already have started a connection.
                        if (connectMode == MODE_NORMAL && DeviceStore.isSavedDevice(devAddress))
                        {
                            try
                            {
                                startAutoConnect(advDevice.getName(), devAddress);
                            } catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e)
                    {
                    }

                }
            });
        }
    };

    /**
     * Waits until the license is agreed, no scan is running, no connection is in progress and a
     * content fragment exists. Scans are kept at least 10 s apart. It starts one scan and then
     * exits. It stops when scanRunning is cleared.
     */
    private void scanLoop()
    {
        try
        {
            while (scanRunning)
            {
                // A scan may start only when all of these hold: licence agreed, no scan active,
                // NORMAL mode, and a fragment in the content container. Otherwise the loop checks
                // again each second.
                if (!agreementMode.equals("0") && leScanner == null && (connectMode == MODE_NORMAL) && getSupportFragmentManager().findFragmentById(R.id.content) != null)
                {
                    long time = SystemClock.elapsedRealtime();
                    // Example: a connection ended at 100000 ms, so at 105000 ms the gap is 5000 <
                    // 10000 and the loop sleeps; at 110000 ms it scans.
                    if (lastScanTime >= 1 && (time - lastScanTime) < 10 * 1000)
                    {
                        Thread.sleep(1000);
                    }
                    else
                    {
                        lastScanTime = time;
                        startAutoScan();
                        // The thread ends after one scan start; a later startScanThread builds a
                        // new thread for the next round.
                        break;
                    }
                }
                else
                {
                    Thread.sleep(1000);
                }

            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the adapter once and the LE scanner on every call. It returns false if either is
     * unavailable; getBluetoothLeScanner returns null while Bluetooth is off.
     */
    private boolean initBluetoothScanner()
    {
        if (bluetoothAdapter == null)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null)
        {
            return false;
        }

        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null)
        {
            return false;
        }

        return true;
    }

    private void startAutoScan()
    {
        // Each guard makes the call a no-op: auto-connect turned off, a scan already running, or a
        // connection under way.
        if (!DeviceStore.isAutoConnectEnabled())
            return;

        if (leScanner != null)
            return;

        if(connectMode != MODE_NORMAL)
            return;

        if(!initBluetoothScanner())
            return;

        try
        {
            Log.e(TAG, "Start Auto Scan ");
            List<ScanFilter> filters = new ArrayList<>();
            // Builds one address filter per saved device; any address the builder rejects is
            // logged and left out.
            for (String address : DeviceStore.savedAddresses)
            {
                try
                {
                    ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(address).build();
                    filters.add(filter);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Low-power mode keeps the background scan cheap, at the cost of slower discovery.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

            leScanner.startScan(filters, settings, scanCallback);
        } catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Nulling leScanner lets startAutoScan run again and makes the callback drop any late results.
     */
    private void stopScan()
    {
        try
        {
            if (leScanner != null)
            {
                leScanner.stopScan(scanCallback);
                leScanner = null;
            }

        } catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and removeListener drops
     * one copy per call.
     */
    public void addListener(ReportListener listener)
    {
        if (listeners == null)
        {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);

    }

    public void removeListener(ReportListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    /**
     * On bind, the service is initialised and told to connect to deviceAddress, so the address
     * must be set before startServices binds. If initialisation fails, the activity finishes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize())
            {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Connect to the selected device address.
            bluetoothService.connect(deviceAddress);
            Log.e(TAG, "onServiceConnected : BluetoothLeService connection requested");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            bluetoothService = null;
            Log.e(TAG, "onServiceDisconnected : BluetoothLeService disconnected");
        }
    };

    /**
     * Prepares a fresh transfer: it clears the record lines, binds the service unless one is held,
     * and registers the GATT receiver once. receiverRegistered and serviceBound let
     * releaseBluetooth undo exactly what was done here.
     */
    public void startServices()
    {

        if (data == null)
        {
            data = new ArrayList<>();
        }
        else
        {
            data.clear();
        }
        if (bluetoothService == null)
        {
            Log.e(TAG, "Starting BluetoothLeService ...");
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            serviceBound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!receiverRegistered)
        {
            Log.e(TAG, "Registering Receiver ...");
            IntentFilter filter = createGattIntentFilter();
            // The receiver is registered as not exported, so only broadcasts from inside the app
            // reach it.
            ContextCompat.registerReceiver(this, gattReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            receiverRegistered = true;
        }
    }

    private boolean receiverRegistered = false;
    private boolean serviceBound = false;
    /**
     * Drives the connection state machine from the service's broadcasts; on a registered receiver
     * like this one, onReceive runs on the main thread.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored when no connection was asked for (NORMAL mode) or after
            // releaseBluetooth has cleared the flag.
            if (!receiverRegistered || connectMode == MODE_NORMAL)
            {
                return;
            }

            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action))
            {
                Log.e(TAG, "ACTION_GATT_CONNECTED, state: " + connectionState);
                // A new link resets the counters and arms the 5 s fallback, which carries on if no
                // time-sync request arrives.
                connectionState = STATE_CONNECTED;
                timeSynced = false;
                scheduleTimeSync();
                totalLogs = -1;
                readLogs = -2;
            }
            else if (ACTION_GATT_DISCONNECTED.equals(action))
            {
                Log.e(TAG, "ACTION_GATT_DISCONNECTED, state: " + connectionState);
                // What a disconnect means depends on progress. In NONE it only resets the counters
                // and ends auto mode. In COMPLETE with every announced record read, it is the
                // normal end. Anything else counts as a failed transfer.
                switch (connectionState)
                {
                    case STATE_NONE:
                        if (connectMode == MODE_AUTO_CONNECT)
                            connectMode = MODE_NORMAL;

                        timeSynced = false;
                        totalLogs = -1;
                        readLogs = -2;
                        break;

                    case STATE_COMPLETE:
                        if (totalLogs >= 0 && readLogs >= totalLogs)
                        {
                            onTransferComplete();
                        }
                        else
                        {
                            onDisconnected();
                        }
                        break;

                    default:
                        onDisconnected();
                        break;
                }
            }

            else if (ACTION_GATT_SERVICE_FOUND.equals(action))
            {
                Log.e(TAG, "ACTION_GATT_SERVICE_FOUND, state: " + connectionState);
                // Service discovery subscribes to the notify characteristic. NONE falls through to
                // CONNECTED, so a discovery that comes before the connect broadcast is handled the
                // same way. In READY or COMPLETE it is ignored.
                switch (connectionState)
                {
                    case STATE_NONE:
                        connectionState = STATE_CONNECTED;
                        // NOT BREAK, continue
                    case STATE_CONNECTED:
                    {
                        subscribeAndRead();
                        scheduleTimeSync();
                    }
                    break;
                }
            }
            else if (ACTION_DATA_AVAILABLE.equals(action))
            {
                String data = intent.getStringExtra(EXTRA_DATA);
                Log.e(TAG, "ACTION_DATA_AVAILABLE, state: " + connectionState + ", value: " + data);
                try
                {
                    // Any exception while decoding, such as an index past the end of a short
                    // frame, is treated as a lost connection.
                    handleNotification(context, data);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    onDisconnected();
                }
            }
        }
    };

    private static IntentFilter createGattIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICE_FOUND);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Only one delayed check is queued at a time; timeSyncPending is cleared when the check runs
     * or when a transfer completes.
     */
    private void scheduleTimeSync()
    {
        if (timeSyncPending)
            return;

        timeSyncPending = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeSyncTask, 5 * 1000);
    }

    boolean timeSyncPending = false;
    /**
     * If the link is still CONNECTED 5 s after a connect and no time-sync write was made, the
     * transfer goes on as connected without a sync.
     */
    Runnable timeSyncTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (connectionState == STATE_CONNECTED && !timeSynced)
            {
                Log.e(TAG, "synchronizeTime  NONE !!!");

                onConnected(false);
            }
            timeSyncPending = false;
        }
    };

    /**
     * timeSynced is set first, so the fallback timer will not call onConnected even if the service
     * or characteristic is missing. In that case false is returned, and the caller treats it as a
     * disconnect.
     */
    public boolean sendTimeSync()
    {
        timeSynced = true;
        String serviceString = GattAttributes.SERVICE;
        String syncString = GattAttributes.CHARACTERISTIC;

        BluetoothGattService service = bluetoothService.getService(serviceString);
        if(service == null)
            return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(syncString));
        if(characteristic == null)
            return false;

        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
        {
            Log.e(TAG, "synchronizeTime : set notification for Characteristic!");
            bluetoothService.setCharacteristicNotification(characteristic, true);
        }

        Calendar cal = Calendar.getInstance();
        // The frame is ASCII text: a fixed prefix, then the two-digit year since 2000, month (+1
        // because Calendar months start at 0), day, hour and minute, then a fixed suffix. For
        // example, hour 9 and minute 5 become 0905.
        String dateString = String.format(Locale.US,"FF0612%02d%02d%02d%02d%02dFE", cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        byte[] buffer = dateString.getBytes(StandardCharsets.UTF_8);
        characteristic.setValue(buffer);

        bluetoothService.writeCharacteristic(characteristic);
        Log.e(TAG, "synchronizeTime :  " + dateString);
        return true;
    }

    /**
     * Turns on notifications for the notify characteristic and reads it if it is readable.
     * Subscribing to a different UUID first switches the old one off. Returns false only when the
     * service or characteristic is absent.
     */
    public boolean subscribeAndRead()
    {
        String serviceString = GattAttributes.SERVICE;
        String characteristicString = GattAttributes.NOTIFY_CHARACTERISTIC;

        BluetoothGattService service = bluetoothService.getService(serviceString);
        if (service == null)
            return false;

        UUID characteristicUUID = UUID.fromString(characteristicString);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null)
            return false;

        final int properties = characteristic.getProperties();
        if (notifyCharacteristic != null && !notifyCharacteristic.getUuid().equals(characteristicUUID))
        {
            bluetoothService.setCharacteristicNotification(notifyCharacteristic, false);
            notifyCharacteristic = null;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
        {
            notifyCharacteristic = characteristic;
            bluetoothService.setCharacteristicNotification(characteristic, true);
            Log.e(TAG, "characteristicRead: Notification Set for " + characteristic.getUuid().toString());
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
        {
            Log.e(TAG, "characteristicRead: Read data!");
            bluetoothService.readCharacteristic(characteristic);
        }
        return true;
    }

    /**
     * Marks the link READY and resets the counters at once. The toast, the listener update and the
     * manual-mode address save run later on the main looper. synced is only logged.
     */
    private void onConnected(boolean synced)
    {
        Log.e(TAG, "onConnected, state: " + connectionState + ", type: " + connectMode + ", sync: " + synced);
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MainActivity.this, R.string.ble_connect, Toast.LENGTH_SHORT).show();
                if (listeners != null)
                {
                    for (ReportListener listener : listeners)
                    {
                        listener.onStateChanged(R.string.ble_connect);
                    }
                }
                if (connectMode == MODE_MANUAL_CONNECT)
                {
                    // Only if connect start
                    Log.e(TAG, String.format("onConnected, save address: %s, state: %d", deviceAddress, connectionState));
                    DeviceStore.saveAddress(MainActivity.this, deviceAddress);
                }
            }
        });
        connectionState = STATE_READY;
        totalLogs = -1;
        readLogs = -2;
    }

    /**
     * Ends a failed or aborted transfer, with the release and follow-up posted to the main looper.
     * In manual mode, the address is kept only if the count header was received (totalLogs >= 0),
     * and listeners are told. In any other mode scanning resumes.
     */
    private void onDisconnected()
    {
        transferActive = false;
        Log.e(TAG, "onDisconnect, state: " + connectionState + ", type: " + connectMode);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MainActivity.this, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                releaseBluetooth();

                if (connectMode == MODE_MANUAL_CONNECT)
                {
                    if (totalLogs >= 0)
                    {
                        Log.e(TAG, String.format("onDisconnect, save address: %s, state: %d", deviceAddress, connectionState));
                        DeviceStore.saveAddress(MainActivity.this, deviceAddress);
                    }

                    if(listeners != null)
                    {
                        for (ReportListener listener : listeners)
                        {
                            listener.onDisconnected();
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "exitConnectFragment from onDisconnect");
                    exitConnectFragment();
                }
            }
        });
    }

    /**
     * Ends a finished transfer. The toast says completed only when records were announced; a zero
     * count shows the disconnect text. Manual mode saves the address and reports the count. Other
     * modes open the logbook on tab 1 with the back stack cleared, then resume scanning.
     */
    private void onTransferComplete()
    {
        transferActive = false;
        timeSyncPending = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int messageId = totalLogs > 0 ? R.string.ble_completed : R.string.ble_disconnect;
                Toast.makeText(MainActivity.this, messageId, Toast.LENGTH_SHORT).show();
                releaseBluetooth();
                if (connectMode == MODE_MANUAL_CONNECT)
                {
                    Log.e(TAG, String.format("onComplete, save address: %s, state: %d", deviceAddress, connectionState));
                    DeviceStore.saveAddress(MainActivity.this, deviceAddress);

                    if(listeners != null)
                    {
                        for (ReportListener listener : listeners)
                        {
                            listener.onConnectionResult(totalLogs);
                        }
                    }
                }
                else
                {
                    showFragment(ReportLogbookFragment.newInstance(), true, "", 1);
                    Log.e(TAG, "exitConnectFragment from onComplete");
                    exitConnectFragment();
                }
            }
        });
    }

    /**
     * Undoes startServices in order: unregister the receiver, disconnect and close the service,
     * then unbind. The flag is cleared before unregistering, so onReceive stops acting even if
     * unregistering throws.
     */
    private void releaseBluetooth()
    {
        if (receiverRegistered)
        {
            Log.e(TAG, "Unregistering Receiver ...");
            try
            {
                receiverRegistered = false;
                unregisterReceiver(gattReceiver);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (bluetoothService != null)
        {
            Log.e(TAG, "Closing BluetoothLeService ...");
            try
            {
                bluetoothService.disconnect();
                bluetoothService.close();
                bluetoothService = null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Unbinds also when the service has not connected yet.
        if (serviceBound)
        {
            // The flag is cleared before unbinding, so a second release does not unbind again.
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    Thread pendingThread = null;
    boolean inExport = false;
    int exportStep = 0;
    int[][] exportTransition = {{2, 3, 4, 1}, {2, 3, 4, 5}, {4, 1}, {4, 5}, {2, 3, 1}, {2, 3, 5}};

    /**
     * cmd is the notification payload as a hex string. A frame that contains the fixed filler
     * pattern, or is shorter than 3 characters, is only logged. Otherwise each hex pair is decoded
     * and only ASCII letters, digits and spaces are kept. The result is routed by length: 16 or
     * more characters go to onReadLogs, 10 to 15 to onReadCommand, and shorter text is dropped.
     */
    private void handleNotification(Context context, String cmd)
    {
        if (cmd.contains("0000002000000000000000000000200000002000") || cmd.length() < 3)
        {
            Log.e(TAG, String.format("Default action %s, state: %d, type: %d", cmd, connectionState, connectMode));
        }
        else
        {
            Log.e(TAG, String.format("General action %s, state: %d, type: %d", cmd, connectionState, connectMode));

            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            int value;
            int i = 0;
            while (i < cmd.length())
            {
                try
                {
                    // With an odd length, the last single character makes substring throw. The
                    // exception is logged and that character is skipped, as is any pair that is
                    // not hex.
                    String part = cmd.substring(i, i + 2);
                    value = Integer.parseInt(part, 16);
                    // Keep only letters, digits and spaces
                    if ((value >= 65 && value <= 90) || (value >= 97 && value <= 122) || (value >= 48 && value <= 57) || (value == 32))
                    {
                        buff.write(value);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                i += 2;
            }
            byte[] bytes = buff.toByteArray();
            if (bytes == null)
                return;

            String result = cmd;
            try
            {
                result = new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (result.length() >= 16)
            {
                onReadLogs(result);
            }
            else if (result.length() >= 10)
            {
                onReadCommand(result);
            }
        }
    }

    /**
     * The filtered text is itself parsed as hex pairs into bytes. The status is taken two bytes
     * after the first 0xFF, and the byte after it selects the action. Example: bytes FF 06 11 00
     * give i = 0, so the status at index 2 is 0x11 and the next byte is 0, a time-sync request.
     * Without an 0xFF the index runs past the end, and the exception reaches the receiver, which
     * disconnects.
     */
    void onReadCommand(String cmd)
    {
        int i;
        byte b;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        Log.e(TAG, String.format("onRead Command %s, state: %d, type: %d", cmd, connectionState, connectMode));
        // The i + 1 bound skips a trailing single character.
        for (i = 0; i + 1 < cmd.length(); i += 2)
        {

            String part = cmd.substring(i, i + 2);
            try
            {
                b = (byte) Integer.parseInt(part, 16);
                buff.write(b);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        byte[] bytes = buff.toByteArray();

        for (i = 0; i < bytes.length; ++i)
        {
            if(bytes[i] == (byte)0xFF)
                break;
        }

        i += 2;
        int status = (bytes[i] & 0xFF);
        switch (status)
        {
            case STATUS_CONNECTED:
                // Next byte 0 is a time-sync request, answered by sendTimeSync. Next byte 1 means
                // the link is ready, so onConnected runs with sync done.
                if (bytes[i + 1] == 0)
                {
                    Log.e(TAG, String.format("Time Sync Requested, state: %d, type: %d", connectionState, connectMode));
                    if (connectionState == STATE_NONE)
                    {
                        connectionState = STATE_CONNECTED;
                    }
                    if (!sendTimeSync())
                    {
                        onDisconnected();
                    }
                }
                else if (bytes[i + 1] == 1)
                {
                    onConnected(true);
                }
                break;
            case STATUS_EVENT_ERROR:
                // An error in NONE is ignored. In COMPLETE with all records read, it ends the
                // transfer normally; anything else falls through to a disconnect.
                switch (connectionState)
                {
                    case STATE_NONE:
                        break;
                    case STATE_COMPLETE:
                        if (totalLogs >= 0 && readLogs >= totalLogs)
                        {
                            onTransferComplete();
                            break;
                        }
                        // FALL THRU
                    default:
                        onDisconnected();
                }
                break;
        }
    }

    /**
     * Parses both parts and zero-pads them to HH:mm, e.g. "7" and "5" give "07:05"; non-numeric
     * input throws NumberFormatException.
     */
    String formatTime(String hour, String minute)
    {
        int hh = Integer.parseInt(hour);
        int mm = Integer.parseInt(minute);

        return String.format(Locale.KOREA,"%02d:%02d", hh, mm);
    }

    /**
     * Reads a decoded text line by fixed positions; spaces kept by the filter fill the gaps. A
     * header has "TotalValue" at 4..13 and the count at 15..17, so four leading characters then
     * "TotalValue 012" set totalLogs to 12. A record has a three-digit index at 0..2; yy, month,
     * day, hour and minute at 4..13; glucose at 15..17; and a marker at 19.
     */
    void onReadLogs(String logs)
    {
        Log.e(TAG, String.format("onRead Logs %s, state: %d, type: %d", logs, connectionState, connectMode));

        String totalValue = logs.substring(4, 14);
        if (totalValue.equals("TotalValue"))
        {
            try
            {
                totalLogs = Integer.parseInt(logs.substring(15, 18));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
                // An unreadable count is taken as zero records, which completes the transfer at
                // once.
                totalLogs = 0;
            }
            readLogs = 0;
            connectionState = STATE_COMPLETE;

            // A zero count completes the transfer now; otherwise listeners are told that the
            // transfer has started.
            if (totalLogs < 1)
            {
                onTransferComplete();
            }
            else if(listeners != null)
            {
                for (ReportListener listener : listeners)
                {
                    listener.onStateChanged(R.string.ble_connect);
                }
            }

            return;
        }
        // A record that arrives before any header (totalLogs -1) ends as a disconnect; after a
        // zero header it just completes.
        if (totalLogs < 1)
        {
            if (totalLogs < 0)
                onDisconnected();
            else
                onTransferComplete();
            return;
        }

        int index = 0;

        try
        {
            index = Integer.parseInt(logs.substring(0, 3));
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        // A zero, negative or unparsable index leaves the line treated as not a record, and it is
        // dropped without counting; a failed parse leaves the index at 0.
        if (index <= 0)
        {
            return;
        }

        try
        {
            int year = 0;
            String yearvalue = logs.substring(4,6);
            String month = logs.substring(6,8);
            String day = logs.substring(8,10);
            String hour = logs.substring(10,12);
            String minute = logs.substring(12,14);
            String glucose = logs.substring(15, 18);
            String marker = logs.substring(19, 20);
            try
            {
                year = Integer.parseInt(yearvalue);
            }catch (Exception e){}
            // A two-digit year is taken as 20yy; an unreadable one becomes 2000.
            year = year + 2000;
            int event = -1;

            String ymd = year + "-" + month + "-" + day;
            String time = formatTime(hour, minute);
            // Going through int strips leading zeros, so "095" becomes "95". A non-numeric value
            // throws NumberFormatException, which the InflateException catch does not handle, so
            // it reaches the receiver and causes a disconnect.
            String gl = String.valueOf(Integer.parseInt(glucose));

            // The meter's marker is remapped to the app's event codes: 0 stays 0, 1 becomes 3, 2
            // stays 2, 3 becomes 4; any other character is kept as read.
            switch (marker)
            {
                case "0":
                    event = 0;
                    break;
                case "1":
                    event = 1;
                    break;
                case "2":
                    event = 2;
                    break;
                case "3":
                    event = 3;
                    break;
            }

            switch (event)
            {
                case 0:
                    marker = "0";
                    break;
                case 1:
                    marker = "3";
                    break;
                case 2:
                    marker = "2";
                    break;
                case 3:
                    marker = "4";
                    break;
            }

            String keyinfo = "0";
            String recordstatus = "0";
            String memo ="";

            // The CSV line uses the raw hour and minute text, while the database gets the
            // zero-padded time from formatTime.
            data.add(String.format("%s, %s:%s, %s, %s", ymd, hour, minute, gl, marker));


            // The duplicate check runs once the table has readings. Into an empty table the
            // record is inserted without a check.
            if (database.hasLogs())
            {
                if (database.isNewLog(userId, ymd, time, gl, marker))
                    database.insertRecord(ymd, userId, time, gl, marker, keyinfo, memo, recordstatus,"","","","");
            }
            else
            {

                database.insertRecord(ymd, userId, time, gl, marker, keyinfo, memo, recordstatus,"","","","");
            }

            // The record is counted even when the duplicate check skipped the insert, so progress
            // matches the announced total.
            ++readLogs;
            if(listeners != null)
            {
                for (ReportListener listener : listeners)
                {
                    listener.onProgress(totalLogs, readLogs);
                }
            }

            // Once the announced count is reached, the CSV is written before completion is
            // signalled.
            if (readLogs >= totalLogs)
            {
                exportLogsToCsv();
                Log.e(TAG, String.format("onRead Logs, all logs read! state: %d, type: %d", connectionState, connectMode));
                onTransferComplete();
            }
        } catch (InflateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When the licence is not agreed, a non-cancelable dialog is shown in Korean, Spanish or the
     * default language. Agree opens the main screen, which stores "1"; Disagree stores "0" and
     * finishes. An agreed licence goes straight to the main screen.
     */
    private void checkLicenseAgreement()
    {
        loadAgreementMode();
        if (agreementMode.equals("0"))
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            View dialogView;
            LayoutInflater inflater = getLayoutInflater();
            if (language.equals("ko"))
                dialogView = inflater.inflate(R.layout.dialog_linceseagreement_ko, null);
            else if(language.equals("es"))
                dialogView = inflater.inflate(R.layout.dialog_linceseagreement_es, null);
            else
                dialogView = inflater.inflate(R.layout.dialog_linceseagreement, null);
            dialogBuilder.setView(dialogView);
            Button button_Disagree = dialogView.findViewById(R.id.license_Disagree);
            Button button_Agree = dialogView.findViewById(R.id.license_Agree);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);

            button_Disagree.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                    agreementMode = "0";

                    saveAgreementMode();
                    finish();
                }
            });

            button_Agree.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();

                    showMainScreen(true);
                }
            });

            alertDialog.show();

        }
        else
        {
            showMainScreen(false);
        }
    }

    /**
     * Writes agreementMode to the customer table, creating the tables first if needed. With a
     * nonzero count it updates row 1; otherwise it inserts a new row.
     */
    private void saveAgreementMode()
    {
        database.open();
        int count;
        if (database.hasCustomerTable())
        {
            count = database.getCustomerId();
        }
        else
        {
            database.createTables();
            count = database.getCustomerCount();
        }

        if (count != 0)
        {
            database.updateCustomer(1L, agreementMode);
        }
        else
        {
            database.insertCustomer(agreementMode);
        }
    }

    /**
     * Takes agreementMode from the first customer row. A missing table or column gives "0", and an
     * empty result leaves the current value.
     */
    private void loadAgreementMode()
    {
        Cursor c = database.getCustomer();
        try
        {
            if (database.hasCustomerTable() == false)
            {
                agreementMode = "0";
            }
            else
            {
                if (c != null)
                {
                    if (c.moveToFirst())
                    {
                        int index = c.getColumnIndex("agreementmode");
                        if(index >= 0)
                            agreementMode = c.getString(index);
                        else
                            agreementMode = "0";
                    }

                    c.close();
                }
            }
        } catch (SQLException e)
        {
            System.out.println("Get Customer of value Fail");
        }
    }

    /**
     * Writes every line in data to a fixed CSV file under the public Documents folder, replacing
     * its contents each time. It writes a header, then the lines numbered from 1. Errors are
     * logged, and the transfer still completes.
     */
    private void exportLogsToCsv()
    {
        try
        {
            File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/temp/Examplemed");
            if (!exportDir.isDirectory())
            {
                exportDir.mkdirs();
            }
            File file = new File(exportDir, "examplemedLogRecord" + ".csv");
            if (!file.exists())
            {
                file.createNewFile();
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(file))
            {
                int index = 1;
                String newLine = "";
                String title = "No., Date, Time, Glucose, Event\n";
                fileOutputStream.write(title.getBytes());
                if (data.size() != 0)
                {

                    for (int i = 0; i < data.size(); i++)
                    {
                        // Each record line already holds its own comma-separated fields, so only
                        // the number and one comma are added in front of it.
                        newLine += index + "," + (data.get(i)) + "\n";
                        index += 1;
                    }
                }

                // The body is built in memory and written in one call, after the header.
                fileOutputStream.write(newLine.getBytes());
                fileOutputStream.flush();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setDeviceAddress(String address)
    {
        deviceAddress = address;
    }

    public void setBackHandler(BackHandler handler)
    {
        backHandler = handler;
    }

    /**
     * Clears scanRunning and waits for the loop to notice, which takes at most about one 1 s
     * sleep. It then stops any scan the thread had started.
     */
    public void stopScanThread()
    {
        try
        {
            if (scanThread != null && scanThread.isAlive())
            {
                synchronized (this)
                {
                    scanRunning = false;
                }
                scanThread.join();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        scanThread = null;
        stopScan();
    }

    /**
     * Returns early if auto-connect is off or Bluetooth is not ready. In the second case
     * ensureBluetoothReady may have launched a request, and its callback calls this method again.
     */
    public void startScanThread()
    {
        if (!DeviceStore.isAutoConnectEnabled())
            return;

        if (!ensureBluetoothReady())
            return;

        // A Thread cannot be restarted, so a new one is built only once the last one has ended; an
        // unstarted or running one is kept.
        if (scanThread == null || scanThread.getState() == Thread.State.TERMINATED)
        {
            scanThread = new Thread()
            {
                @Override
                public void run()
                {
                    scanLoop();
                }
            };
        }

        try
        {
            // scanRunning is set only when a thread is actually started, so a live thread is left
            // alone.
            if (scanThread != null && !scanThread.isAlive())
            {
                scanRunning = true;
                scanThread.start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps tab indexes 0 to 3 onto the nav items; any other index leaves the bar unchanged. The
     * listener is detached while selecting, because setSelectedItemId would otherwise call
     * navListener and show a fragment again.
     */
    public void selectNavItem(int index)
    {
        int[] ids = {R.id.navigation_summary, R.id.navigation_report, R.id.navigation_add, R.id.navigation_setting};
        if ((index < 0) || (index >= 4))
        {
            return;
        }

        BottomNavigationView nav = findViewById(R.id.navigation);
        if (ids[index] != nav.getSelectedItemId())
        {
            nav.setOnItemSelectedListener(null);
            nav.setSelectedItemId(ids[index]);
            nav.setOnItemSelectedListener(navListener);
        }
    }

    /**
     * Leaves the connect flow and returns to NORMAL. lastScanTime is set to now, so the scan loop
     * waits 10 s before scanning again.
     */
    public void exitConnectFragment()
    {

        Log.e(TAG, String.format("exitConnectFragment, state: %d, type: %d", connectionState, connectMode));

        connectMode = MODE_NORMAL;
        lastScanTime = SystemClock.elapsedRealtime();
        startScanThread();
        connectionState = STATE_NONE;
    }

    /**
     * Stops scanning first and joins the thread, so no scan runs while connecting. Auto-pairing
     * shows the pairing screen on tab 2 under a fixed tag; manual mode uses the caller's tag and
     * tab index.
     */
    public void connectDevice(String deviceName, String address, boolean isAutoPairing, String backTag, int fragmentIndex)
    {

        stopScanThread();
        if (isAutoPairing)
        {
            connectMode = MODE_AUTO_CONNECT;
            showFragment(AddBluetoothFragment.newInstance(deviceName, address), false, "addBLE", 2);
        }
        else
        {
            connectMode = MODE_MANUAL_CONNECT;
            showFragment(AddBluetoothFragment.newInstance(deviceName, address), false, backTag, fragmentIndex);
        }
    }

    /**
     * Selects the matching tab first, then replaces the content container. An empty backTag adds
     * no back-stack entry, so the back key then falls to the activity's own handling.
     */
    public void showFragment(Fragment fragment, boolean clear, String backTag, int fragmentIndex)
    {
        selectNavItem(fragmentIndex);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (clear)
        {
            // With clear, the whole back stack is popped, so the new screen starts afresh. The pop
            // runs before the new transaction.
            if (fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        ft.replace(R.id.content, fragment);
        if (!backTag.isEmpty())
            ft.addToBackStack(backTag);
        ft.commit();
    }

    /**
     * Wires the nav bar and removes the icon tint so the icons keep their own colours. It also
     * stores agreement on first run and shows the summary tab.
     */
    private void showMainScreen(boolean isFirstTime)
    {
        navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(navListener);
        navigation.setItemIconTintList(null);
        if (isFirstTime)
        {
            agreementMode = "1";
            saveAgreementMode();
        }
        showFragment(GlucoseSummaryFragment.newInstance(), false, "", 0);

        if (!agreementMode.equals("0"))
        {
            startScanThread();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The language code chooses the licence dialog layout.
        language = LanguageUtil.getLanguage(this);

        DeviceStore.init(this);
        listeners = new ArrayList<>();

        actionBar = getSupportActionBar();
        database = new DatabaseHelper(this);
        database.open();
        // The database is opened and its tables created before checkLicenseAgreement, which reads
        // the agreement from it.
        database.createTables();

        if (savedInstanceState != null)
        {
            restored = true;
        }

        checkLicenseAgreement();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopScanThread();
        releaseBluetooth();
    }

    @Override
    protected void onPause()
    {
        // Leaving the foreground stops scanning and drops any connection, receiver and binding.
        super.onPause();
        stopScanThread();
        releaseBluetooth();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes scanning; a new thread is built only if the last one has ended.
        startScanThread();

        if (restored)
        {
            // After recreation, the summary tab is reselected, even if another tab was showing.
            // While the licence dialog shows there is no main screen yet.
            if (navigation != null)
                navigation.setSelectedItemId(R.id.navigation_summary);
            restored = false;
        }

    }

    /**
     * Returns true only when Bluetooth can be used right now. On Android 12 and later it needs the
     * scan and connect permissions granted with no rationale pending; otherwise it asks for both.
     * Earlier versions only check that the adapter is on, and otherwise ask the user to turn it
     * on. Only one request is launched while one is out, and false is returned in the meantime.
     */
    public boolean ensureBluetoothReady()
    {
        if (bluetoothAdapter == null)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null)
        {

            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            boolean hasPermission = false;
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
            {

                // A pending rationale counts as not granted and triggers the request again.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) == false) && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) == false))
                {
                    hasPermission = true;
                }
            }
            if (!hasPermission)
            {
                if (!permissionRequested)
                {
                    permissionRequested = true;

                    permissionLauncher.launch(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                }

                return false;
            }
        }
        else
        {
            // On these versions the adapter state is the only check; runtime permissions are not
            // asked for here.
            if (!bluetoothAdapter.isEnabled())
            {
                if (!permissionRequested)
                {
                    permissionRequested = true;

                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtLauncher.launch(enableBtIntent);
                }
                return false;
            }

        }
        return true;
    }
}
