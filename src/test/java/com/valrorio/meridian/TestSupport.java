package com.valrorio.meridian;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocationService;
import com.valrorio.meridian.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Configures Meridian against a server stand-in started for each test.
 */
public abstract class TestSupport {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0);
        Meridian.configure(app);
        // The base URI is read back from the server, not assumed.
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
        Meridian.getShared().setEditorToken("test-token");
    }

    @After
    public void stopServer() {
        // Stopped after every test, so each test gets a fresh server.
        server.stop();
    }

    /**
     * The host's part for location: the location service's binder registered for bindService,
     * Bluetooth on, and the given beacons (address, RSSI) queued as scan results.
     */
    protected MeridianLocationService hostLocationService(boolean bluetoothOn, Object... beacons) {
        MeridianLocationService service = Robolectric.buildService(MeridianLocationService.class).create().get();
        // Routes bindService for this component to this very instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeridianLocationService.class),
                service.onBind(MeridianLocationService.getIntent(app)));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        // Beacons come in pairs of address String and RSSI Integer. An odd count or wrong types
        // throw.
        for (int i = 0; i < beacons.length; i += 2) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult((String) beacons[i], (Integer) beacons[i + 1]));
        }
        return service;
    }

    protected ScanResult scanResult(String address, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // No scan record, and the timestamp is now.
        return new ScanResult(adapter.getRemoteDevice(address), null, rssi, System.nanoTime());
    }

    /**
     * The host's part for the map: the device reports OpenGL ES 2.
     */
    protected void reportOpenGles2() {
        ConfigurationInfo info = new ConfigurationInfo();
        // Major version in the upper 16 bits and minor in the lower, so this is 2.0.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /**
     * Hands a scan result to every scan running now.
     */
    protected void scan(String address, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Only scans registered now receive it. A scan started later misses it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(address, rssi));
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // Counted in real sleeps: the clocks under Robolectric stand still while the test waits.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            // Counts only the 10 ms sleeps, so time spent in the condition or in idle() can
            // stretch the real wait.
            if (waited > 10_000) {
                throw new AssertionError("Timed out waiting");
            }
            // Runs queued main-thread work before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lays the view out on a tall screen and lists its texts in order.
     */
    public static List<String> texts(View view) {
        // Exact 1080 x 6000 so a list lays out as many rows as possible.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Subclasses such as EditText and Button count too. The walk is depth-first, in child
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The child of the list that shows the text.
     */
    public static View row(ViewGroup list, String text) {
        // Lays the list out first so its rows exist as children.
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> rowTexts = new ArrayList<>();
            collect(list.getChildAt(i), rowTexts);
            // Matches the exact text of any TextView inside the row.
            if (rowTexts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }
}
