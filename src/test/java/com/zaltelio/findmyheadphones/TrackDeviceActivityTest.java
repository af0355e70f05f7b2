/*
 * Drives TrackDeviceActivity under Robolectric. Each test builds the screen from an intent that
 * carries a MyBluetoothDevice, feeds it broadcasts shaped like scan results, and checks the meter
 * text, colour and progress, the last-seen label, the no-signal check, the found dialog and the ad
 * logging. Broadcasts and posted work take effect only after the main looper is idled, so the
 * helpers idle it after each step. The periodic check is awaited through the activity's own
 * scheduler, and reflection back-dates its private Date fields to act as if a minute has passed.
 */
package com.zaltelio.findmyheadphones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackDeviceActivityTest {
    /**
     * A fixed time, so the formatted last-seen label can be compared exactly.
     */
    private static final Date LAST_SEEN = new Date(1_700_000_000_000L);
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    /**
     * JUnit builds a new instance for each test, so extras one test adds to this intent before
     * start reach only that test's activity.
     */
    private final Intent intent = new Intent(context, TrackDeviceActivity.class)
            .putExtra("selectedDevice", new MyBluetoothDevice(device, "Buds", LAST_SEEN));

    private ActivityController<TrackDeviceActivity> start() {
        // setup takes the activity through create, start and resume, so the periodic check is
        // already scheduled when a test begins.
        return Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup();
    }

    /** Sends readings as a scan does; isBLE is left out when null. */
    private static void send(TrackDeviceActivity activity, BluetoothDevice device, Boolean isBle, int... readings) {
        for (int rssi : readings) {
            Intent reading = new Intent("com.example.bluetooth.le.ACTION_NEW_DEVICE")
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, String.valueOf(rssi));
            if (isBle != null)
                reading.putExtra("isBLE", isBle);
            activity.sendBroadcast(reading);
            // Idling after each broadcast lets the receiver handle one reading before the next is
            // sent, which keeps the readings in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The meter of a new screen after the given readings: its text, colour and progress. */
    private String meterAfter(boolean isBle, int... readings) {
        TrackDeviceActivity activity = start().get();
        send(activity, device, isBle, readings);
        return meter(activity);
    }

    private static String meter(TrackDeviceActivity activity) {
        TextView meter = activity.findViewById(R.id.track_device_meter_textview);
        ProgressBar progressBar = activity.findViewById(R.id.track_device_meter_progress_bar);
        // The colour is given as hex ARGB, so red 0xFFFF0000 reads "ffff0000" and a full result
        // reads like "Hot ffff0000 82".
        return meter.getText() + " " + Integer.toHexString(meter.getCurrentTextColor()) + " " + progressBar.getProgress();
    }

    private static String text(TrackDeviceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the periodic check due in the given time, then runs what it posted. */
    private static void runCheck(TrackDeviceActivity activity, long seconds) throws Exception {
        // get blocks the test thread until the no-op has run on that scheduler, and it throws if
        // that run fails or is cancelled.
        activity.scheduler.schedule(() -> null, seconds, TimeUnit.SECONDS).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void moveBackAMinute(TrackDeviceActivity activity, String field) throws Exception {
        Field date = TrackDeviceActivity.class.getDeclaredField(field);
        date.setAccessible(true);
        ((Date) date.get(activity)).setTime(System.currentTimeMillis() - 61_000);
    }

    @Test
    public void opensWithTheDevicesNameAndLastSeenTime() {
        TrackDeviceActivity activity = start().get();
        assertEquals("Buds", activity.getTitle().toString());
        assertEquals(activity.getString(R.string.track_device, "Buds"), text(activity, R.id.buttonFoundMyHeadphones));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(LAST_SEEN),
                text(activity, R.id.track_device_last_seen_textview));
    }

    @Test
    public void readingOfTheTrackedDeviceMovesTheMeterAndOthersAreIgnored() {
        TrackDeviceActivity activity = start().get();
        String lastSeen = text(activity, R.id.track_device_last_seen_textview);
        String waiting = meter(activity);

        // A reading from another address must leave both the label and the meter as they were.
        send(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"), null, -40);
        assertEquals(lastSeen, text(activity, R.id.track_device_last_seen_textview));
        assertEquals(waiting, meter(activity));

        send(activity, device, null, -55);
        assertNotEquals(lastSeen, text(activity, R.id.track_device_last_seen_textview));
        // Without an isBLE extra, a reading of -55 gives Hot in red with progress 82.
        assertEquals("Hot ffff0000 82", meter(activity));
    }

    @Test
    public void signalLostAfterAMinuteResetsTheMeterUntilPaused() throws Exception {
        ActivityController<TrackDeviceActivity> controller = start();
        TrackDeviceActivity activity = controller.get();
        send(activity, device, null, -55);
        moveBackAMinute(activity, "lastSeen");
        // Pausing and resuming restarts the check, so one is due right away, with the back-dated
        // lastSeen already more than a minute old.
        controller.pause().resume();
        runCheck(activity, 0);
        assertEquals(activity.getString(R.string.no_signal_from_fitbit), ShadowToast.getTextOfLatestToast());
        // A reset meter shows its default text in opaque black with zero progress.
        String waiting = activity.getString(R.string.track_device_meter) + " ff000000 0";
        assertEquals(waiting, meter(activity));

        controller.pause();
        // Pausing cancels the check and stops readings from reaching the meter.
        assertTrue(activity.scheduledFuture.isCancelled());
        send(activity, device, null, -55);
        assertEquals(waiting, meter(activity));
        controller.stop().destroy();
        // Destroying the activity shuts its scheduler down.
        assertTrue(activity.scheduler.isShutdown());
    }

    @Test
    public void withoutAReadingTheMinuteCountsFromTheResume() throws Exception {
        TrackDeviceActivity activity = start().get();
        runCheck(activity, 0);
        // Right after a resume with no reading, no toast appears yet.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        moveBackAMinute(activity, "resumeTime");
        // After resumeTime is back-dated, waiting ten seconds lets a later run of the check come
        // due; this time it shows the no-signal toast.
        runCheck(activity, 10);
        assertEquals(activity.getString(R.string.no_signal_from_fitbit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bleAndClassicReadingsHaveTheirOwnStrictThresholdsAndScales() {
        // The bounds are strict: a BLE reading of -69 is Hot but -70 falls to Warmer, and a
        // classic reading of -9 is Hot but -10 is Warmer. Classic readings use their own progress
        // scale.
        assertEquals("Hot ffff0000 66", meterAfter(true, -69));
        assertEquals("Warmer ffa52a2a 65", meterAfter(true, -70));
        assertEquals("Cold ff0000ff 48", meterAfter(true, -85));
        assertEquals("Hot ffff0000 77", meterAfter(false, -9));
        assertEquals("Warmer ffa52a2a 75", meterAfter(false, -10));
        assertEquals("Cold ff0000ff 50", meterAfter(false, -20));
    }

    @Test
    public void meterFollowsTheAverageOfUpToFiveReadingsThenStartsAfresh() {
        // The average of -60, -60 and -90 is -70, which gives the label Warmer, yet progress is 42
        // and not the 65 that a single -70 gives.
        assertEquals("Warmer ffa52a2a 42", meterAfter(true, -60, -60, -90));
        // After five readings of -100 the count starts afresh, so the sixth reading, -50, stands
        // alone and gives Hot with progress 88.
        assertEquals("Hot ffff0000 88", meterAfter(true, -100, -100, -100, -100, -100, -50));
    }

    @Test
    public void floatingButtonOpensTheInstructions() {
        // The extra is added before start so the activity has it to pass on to the instructions
        // screen.
        intent.putExtra("alreadyMadePurchase", true);
        TrackDeviceActivity activity = start().get();
        activity.findViewById(R.id.fab).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("alreadyMadePurchase", false));
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, started).setup().get();
        // The first child of the content view is taken to be the instructions text.
        TextView text = (TextView) ((ViewGroup) instructions.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(instructions.getString(R.string.instructions), text.getText().toString());
    }

    /** Clicks the found button, then the given button of the dialog it opens. */
    private static void answerFound(TrackDeviceActivity activity, int which) {
        activity.findViewById(R.id.buttonFoundMyHeadphones).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Idles so that the work the button's handler posted has run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foundDialogYesOpensTheStorePageAndFallsBackToTheWeb() {
        TrackDeviceActivity activity = start().get();
        answerFound(activity, DialogInterface.BUTTON_POSITIVE);
        // The first attempt uses the market scheme; with activity checks off, Robolectric records
        // the start without resolving it.
        assertEquals("market://details?id=com.zaltelio.findmyheadphones",
                shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.zaltelio.findmyheadphones";
        // With checks on, starting an activity that nothing resolves throws, and only the web
        // intent is registered, so the market link fails and the web address is started instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        answerFound(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static long logged(String message) {
        // Counts the entries the ad stubs logged under their tag with exactly this message.
        return ShadowLog.getLogsForTag(AdView.TAG).stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void adsLoadWithoutAPurchaseAndDecliningTheDialogShowsAnInterstitial() {
        TrackDeviceActivity activity = start().get();
        // With no purchase recorded, one banner and one interstitial load while the screen opens.
        assertEquals(1, logged("Banner loaded"));
        assertEquals(1, logged("Interstitial loaded"));

        answerFound(activity, DialogInterface.BUTTON_NEGATIVE);
        // The stub dismisses the shown ad at once, and a second interstitial load is logged after
        // that.
        assertEquals(1, logged("Interstitial shown"));
        assertEquals(2, logged("Interstitial loaded"));
    }

    @Test
    public void noAdsLoadOrShowWithAPurchaseRecorded() {
        // Writes the purchase under the same preferences name and key that PrefData reads; commit
        // saves it before the activity starts.
        context.getSharedPreferences("PrefData", Context.MODE_PRIVATE).edit().putBoolean("isPurchased", true).commit();
        answerFound(start().get(), DialogInterface.BUTTON_NEGATIVE);
        // An empty log means no banner loaded and no interstitial loaded or showed.
        assertTrue(ShadowLog.getLogsForTag(AdView.TAG).isEmpty());
    }
}
