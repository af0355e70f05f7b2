/*
 * Runs the tracking screen as a command-line demo under Robolectric. It builds the screen from an
 * intent holding one MyBluetoothDevice, then, for each comma-separated RSSI, sends a scan-style
 * broadcast and prints the title, found-button text, last-seen label, meter text and colour, and
 * progress. The name, the readings and the BLE flag come from system properties with defaults, so
 * a plain run prints "opened" and then three readings.
 */
package com.zaltelio.findmyheadphones;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The start: does the host's part. It opens the tracking screen for one device, as the device list
 * would, sends the given readings as a scan would, and prints what the screen shows after each.
 * mvn -q test -Dtest=TrackDeviceExample -Dname="Blue Buds" -Drssi=-55,-80,-95 -Dble=true
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDeviceExample {

    @Test
    public void run() {
        String name = System.getProperty("name", "Blue Buds");
        // parseBoolean gives false for any value other than "true" (in any case), so ble=yes
        // counts as classic.
        boolean isBle = Boolean.parseBoolean(System.getProperty("ble", "true"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDeviceActivity.class)
                .putExtra("selectedDevice", new MyBluetoothDevice(device, name, new Date()));
        TrackDeviceActivity activity = Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup().get();
        print(activity, "opened");
        // Trimming lets spaced lists like "-55, -80" work; an empty entry is still sent, as an
        // empty RSSI string.
        for (String rssi : System.getProperty("rssi", "-55,-80,-95").split(",")) {
            activity.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_NEW_DEVICE")
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, name)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.trim())
                    .putExtra("isBLE", isBle));
            // Idles so the activity's receiver has handled the reading before the screen is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity, "reading " + rssi.trim() + (isBle ? " (BLE)" : " (classic)"));
        }
    }

    private static void print(TrackDeviceActivity activity, String event) {
        TextView meter = activity.findViewById(R.id.track_device_meter_textview);
        // Masking drops the alpha byte, so 0xFFFF0000 prints as #FF0000.
        System.out.printf("%s%n  title: %s%n  found button: %s%n  last seen: %s%n  meter: %s (#%06X)%n  progress: %d%n",
                event, activity.getTitle(),
                ((TextView) activity.findViewById(R.id.buttonFoundMyHeadphones)).getText(),
                ((TextView) activity.findViewById(R.id.track_device_last_seen_textview)).getText(),
                meter.getText(), meter.getCurrentTextColor() & 0xFFFFFF,
                ((ProgressBar) activity.findViewById(R.id.track_device_meter_progress_bar)).getProgress());
    }
}
