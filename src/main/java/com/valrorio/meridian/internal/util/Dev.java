/*
 * Keeps one process-wide instance, set by init and read by get, which converts between dp and
 * pixels using the display density captured at init. get throws until init has run, and a later
 * init replaces the instance. The radio checks are static and query the given Context's system
 * services on each call.
 */
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

/**
 * Device facts: the display density for dp conversions, and whether the radios that location
 * needs are on. Initialised once with a Context, through Meridian.
 */
public class Dev {

    private static Dev shared;

    private final float density;

    private Dev(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static void init(Context context) {
        shared = new Dev(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static Dev get() {
        if (shared == null) {
            throw new IllegalStateException("Dev.init(Context) must be called first, through Meridian.configure(Context)");
        }
        return shared;
    }

    public int dpToPix(float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.625 is
        // 26.25 + 0.5 = 26.75, which gives 26.
        return (int) (dp * density + 0.5f);
    }

    public float pixToDp(int pixels) {
        return pixels / density;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts location as enabled when either the GPS or the network provider is on.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
