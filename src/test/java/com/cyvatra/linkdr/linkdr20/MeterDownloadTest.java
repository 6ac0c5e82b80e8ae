/*
 * Runs the Bluetooth meter download end to end under Robolectric. host() grants permissions,
 * enables the shadow adapter, the BLE feature and location, and binds a real BluetoothLeService;
 * each test then starts the app and plays a simulated Meter that advertises, accepts a connection
 * and sends frames. The app's search screen, scan thread and data receiver turn those frames into
 * rows in the readings table, a CSV copy and a saved device address, which the tests read back
 * through DatabaseHelper, the shadow scanner and DeviceStore. A download goes time sync, then a
 * header with the record count, then records; other orders end the session without completing it.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.DeviceStore;
import com.cyvatra.linkdr.linkdr20.meter.Meter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeterDownloadTest {
    /**
     * The meter in each test and the saved-device store share this address, and the automatic scan
     * filters on it.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private MainActivity activity;

    @After
    public void stopScanThread() {
        if (activity != null) {
            activity.stopScanThread();
        }
    }

    @Test
    public void searchTapAndDownloadFromMeter() throws Exception {
        host();
        activity = AppDriver.startAgreed();
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_bluetooth);
        Button search = activity.findViewById(R.id.button_Search);
        AppDriver.click(search);
        AppDriver.click(search);
        assertTrue(scans().isEmpty());
        AppDriver.click(search);
        assertEquals(activity.getString(R.string.button_stop), search.getText().toString());

        Meter meter = new Meter("GlucoMeter", ADDRESS)
                .add("2403050907", 123, 0).add("2403051230", 95, 1).add("2403051815", 180, 2).add("2403052200", 67, 3);
        // advertise returns 1 while the search scan runs. A repeat from the same meter and an
        // advertisement with no name still leave a single row in the list.
        assertEquals(1, meter.advertise());
        meter.advertise();
        new Meter(null, "00:11:22:33:44:55").advertise();
        RecyclerView list = activity.findViewById(R.id.listview_bleDevice);
        AppDriver.idle();
        assertEquals(1, list.getChildCount());
        assertEquals("GlucoMeter", ((TextView) list.getChildAt(0).findViewById(R.id.bledevice_name)).getText().toString());
        // After 10 s of main-looper time the search stops by itself and the button reads search
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(scans().isEmpty());
        assertEquals(activity.getString(R.string.button_search), search.getText().toString());

        // Tapping the listed meter connects to it and opens the download screen.
        AppDriver.click(list.getChildAt(0));
        assertTrue(AppDriver.shown(activity) instanceof AddBluetoothFragment);
        meter.accept();
        assertTrue(meter.syncTime());
        // The app sends its clock as yyMMddHHmm, and it must be within two minutes of now.
        long synced = new SimpleDateFormat("yyMMddHHmm", Locale.US).parse(meter.syncedTime()).getTime();
        assertTrue(Math.abs(synced - System.currentTimeMillis()) < 120_000);
        meter.sendHeader();
        meter.sendRecords(1);
        TextView percent = activity.findViewById(R.id.textView_connect_percent);
        // One of the four announced records gives 25 %.
        assertEquals("25 %", percent.getText().toString());
        meter.sendRecords(3);

        // Readings come back newest first, meter times like 2403050907 become 2024-03-05 09:07,
        // meter events 0, 1, 2, 3 are stored as 0, 3, 2, 4, and every downloaded row has mode 1.
        List<String> expected = new ArrayList<>();
        expected.add("2024-03-05 22:00 67 4 1");
        expected.add("2024-03-05 18:15 180 2 1");
        expected.add("2024-03-05 12:30 95 3 1");
        expected.add("2024-03-05 09:07 123 0 1");
        assertEquals(expected, readings());
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "temp/Examplemed/examplemedLogRecord.csv");
        // The CSV lists the same readings oldest first, numbered from 1, with the stored event
        // codes.
        assertEquals("No., Date, Time, Glucose, Event\n1,2024-03-05, 09:07, 123, 0\n2,2024-03-05, 12:30, 95, 3\n"
                + "3,2024-03-05, 18:15, 180, 2\n4,2024-03-05, 22:00, 67, 4\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        assertTrue(AppDriver.shown(activity) instanceof ReportLogbookFragment);
        // After a download the meter's address is kept as a saved device, which
        // savedMeterIsFoundConnectedAndDownloaded relies on.
        DeviceStore.init(activity);
        assertTrue(DeviceStore.isSavedDevice(ADDRESS));
    }

    @Test
    public void searchScansOnceBluetoothIsTurnedOnAfterTheScreenOpened() {
        host();
        // The adapter and always-on BLE scanning are off when the screen opens; once the adapter
        // is turned on, a single search tap must start exactly one scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        activity = AppDriver.startAgreed();
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_bluetooth);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppDriver.click(activity, R.id.button_Search);
        assertEquals(1, scans().size());
    }

    @Test
    public void savedMeterIsFoundConnectedAndDownloaded() throws Exception {
        host();
        DeviceStore.init(RuntimeEnvironment.getApplication());
        // With the address saved before the app starts, the app looks for this meter without any
        // search tap.
        DeviceStore.saveAddress(RuntimeEnvironment.getApplication(), ADDRESS);
        activity = AppDriver.startAgreed();
        // The scan is started from the app's own thread rather than the main looper, so it is
        // polled for.
        awaitScan();
        ShadowBluetoothLeScanner.ScanParams scan = scans().get(0);
        // The automatic scan uses low power and filters on the saved address, so the other meter
        // is not seen.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings().getScanMode());
        assertEquals(ADDRESS, scan.scanFilters().get(0).getDeviceAddress());
        assertEquals(0, new Meter("Other", "00:11:22:33:44:55").advertise());

        Meter meter = new Meter("GlucoMeter", ADDRESS).add("2403050907", 123, 0).add("2403051230", 95, 1);
        assertEquals(1, meter.advertise());
        // On this advertisement the app connects and opens the download screen by itself.
        assertTrue(AppDriver.shown(activity) instanceof AddBluetoothFragment);
        meter.serve();
        assertEquals(2, readings().size());
        assertTrue(AppDriver.shown(activity) instanceof ReportLogbookFragment);
        // After the download the scan is stopped, and 10 s of main-looper time later the scan
        // thread starts a new one.
        assertTrue(scans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitScan();
    }

    @Test
    public void framesAreFilteredDecodedAndRoutedByLength() {
        host();
        activity = AppDriver.startAgreed();
        Meter meter = new Meter("GlucoMeter", ADDRESS);
        // The test connects directly instead of searching, since the frames themselves are under
        // test.
        connect();
        meter.accept();
        // a time request followed by the all-zero pattern is only logged
        broadcast("46463036313130303030" + "0000002000000000000000000000200000002000");
        meter.send("FF0611000"); // under 10 characters: neither command nor record
        assertFalse(meter.lastWrite().startsWith("FF0612"));
        meter.send("FF-06-11-00-00"); // only letters, digits and spaces are kept: a time request
        assertTrue(meter.lastWrite().matches("FF0612\\d{10}FE"));
        meter.send("FF06110100"); // sub-code 01: the meter confirms
        TextView state = activity.findViewById(R.id.textView_connect);
        assertEquals(activity.getString(R.string.ble_connect), state.getText().toString());
        meter.send("FF06220000"); // an unknown status changes nothing
        assertTrue(AppDriver.shown(activity) instanceof AddBluetoothFragment);
        meter.send("FF06800000"); // an error event before the download ends drops the session
        assertEquals(activity.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.shown(activity) instanceof AddBluetoothFragment);
    }

    @Test
    public void sessionEndsOnlyCompleteWhenEveryAnnouncedRecordArrived() {
        host();
        activity = AppDriver.startAgreed();
        Meter meter = new Meter("GlucoMeter", ADDRESS).add("2403050907", 123, 0).add("2403051230", 95, 1);
        connect();
        meter.accept();
        assertTrue(meter.syncTime());
        meter.sendRecords(1); // a record before any header
        assertEquals(activity.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(readings().isEmpty());

        connect();
        meter.accept();
        assertTrue(meter.syncTime());
        meter.sendHeader();
        meter.sendRecords(1); // one of the two announced, then the link drops
        meter.disconnect();
        // The record that arrived is kept, but the session is incomplete, so neither the logbook
        // nor the download screen is left shown.
        assertEquals(1, readings().size());
        assertFalse(AppDriver.shown(activity) instanceof ReportLogbookFragment);
        assertFalse(AppDriver.shown(activity) instanceof AddBluetoothFragment);

        connect();
        new Meter("GlucoMeter", ADDRESS).serve(); // a count of 0
        // A download announcing no records ends complete and opens the logbook.
        assertTrue(AppDriver.shown(activity) instanceof ReportLogbookFragment);
    }

    @Test
    public void secondDownloadOfTheSameReadingsAddsNothing() {
        host();
        activity = AppDriver.startAgreed();
        Meter meter = new Meter("GlucoMeter", ADDRESS).add("2403050907", 123, 0).add("2403051230", 95, 1);
        connect();
        meter.serve();
        assertEquals(2, readings().size());
        connect();
        // The meter sends its first two readings again along with a new one, and only the new one
        // is stored.
        meter.add("2403061230", 110, 2).serve();
        assertEquals(3, readings().size());
    }

    /** Connects to the meter as a tap in the search list does. */
    private void connect() {
        activity.connectDevice("GlucoMeter", ADDRESS, false, "addBLE", 2);
        AppDriver.idle();
    }

    /** Delivers a notification to the app's receiver as BluetoothLeService sends it. */
    private static void broadcast(String hex) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage confines delivery to this app's receiver, and the action and extra names must
        // match the ones the app listens for.
        app.sendBroadcast(new Intent("com.cyvatra.linkdr.linkdr20.ACTION_DATA_AVAILABLE").setPackage(app.getPackageName())
                .putExtra("com.cyvatra.linkdr.linkdr20.EXTRA_DATA", hex));
        AppDriver.idle();
    }

    /** Waits up to 10 s for the app's scan thread to start a scan. */
    private static void awaitScan() throws InterruptedException {
        // Polls every 50 ms, 200 times at most, then requires exactly one active scan.
        for (int i = 0; i < 200 && scans().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, scans().size());
    }

    /** The host's part: permissions, adapter, BLE feature, location, and the service to bind. */
    private static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Registering the service's binder for its component name hands that instance to the
        // activity's bindService.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /** Stored readings, newest first: "date time glucose event mode". */
    private static List<String> readings() {
        // A fresh helper, opened here, reads what the app has written.
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.open();
        List<String> rows = new ArrayList<>();
        Cursor c = database.getAllRecords();
        while (c.moveToNext()) {
            // Each row joins date, time, glucose, event and mode with spaces, e.g. "2024-03-05
            // 22:00 67 4 1".
            rows.add(c.getString(c.getColumnIndex("savedate")) + " " + c.getString(c.getColumnIndex("savetime")) + " "
                    + c.getString(c.getColumnIndex("saveglucose")) + " " + c.getString(c.getColumnIndex("saveevent"))
                    + " " + c.getString(c.getColumnIndex("savemode")));
        }
        c.close();
        return rows;
    }
}
