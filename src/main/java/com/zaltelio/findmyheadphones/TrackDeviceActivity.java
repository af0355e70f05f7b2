/*
 * Shows how close one chosen Bluetooth device is, as a hot, warmer or cold label and a progress
 * bar, driven by broadcasts that carry the device's signal strength. onCreate reads the device
 * from the launching intent and fills the title, button and last-seen text. onResume starts a
 * ten-second watchdog and registers the receiver, onPause stops both, and onDestroy shuts down the
 * scheduler. The receiver and the watchdog share lastSeen and resumeTime, and both run on the main
 * thread, so the meter is reset after a minute without a matching broadcast. Unless a purchase is
 * recorded, a banner and an interstitial ad are loaded, and the interstitial is shown when the
 * user answers No in the found dialog.
 */
package com.zaltelio.findmyheadphones;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackDeviceActivity extends AppCompatActivity {
    private static final String TAG = TrackDeviceActivity.class.getCanonicalName();

    private MyBluetoothDevice mDevice;
    /**
     * Stays null until the first matching broadcast in this activity instance, which tells the
     * watchdog to measure silence from resumeTime instead.
     */
    private Date lastSeen;
    /**
     * Short date with medium time, used both for the device's stored last-seen value and for each
     * new broadcast.
     */
    private final DateFormat mLastSeenDateTimeDateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM);
    private ProgressBar mProgressBar;

    private boolean alreadyMadePurchase;

    /**
     * Holds between one and five readings, because calculateProximityWtihRSSI clears it once the
     * fifth reading has been averaged.
     */
    private LinkedList<Integer> RSSIHistory = new LinkedList<>(); // Double-ended queue
    /**
     * Single thread, created with the activity and shut down in onDestroy, so it is not reused
     * after that.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture<?> scheduledFuture = null;

    /**
     * Start of the one-minute grace period while nothing has been seen since the activity resumed.
     */
    private Date resumeTime;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrackDeviceActivity.this, InstructionsActivity.class);
                intent.putExtra("alreadyMadePurchase",alreadyMadePurchase);
                startActivity(intent);
            }
        });

        // The device extra must be present, because its name and last-seen time are read straight
        // away.
        mDevice = getIntent().getParcelableExtra("selectedDevice");
        Button button = findViewById(R.id.buttonFoundMyHeadphones);
        button.setText(getResources().getString(R.string.track_device,mDevice.getName()));
        this.setTitle(mDevice.getName());
        TextView textView = findViewById(R.id.track_device_last_seen_textview);
        textView.setText(mLastSeenDateTimeDateFormat.format(mDevice.getLastSeen()));

        mProgressBar = findViewById(R.id.track_device_meter_progress_bar);

        // Only forwarded to InstructionsActivity by the fab; whether ads load is decided
        // separately by PrefData.isPurchased.
        alreadyMadePurchase = getIntent().getBooleanExtra("alreadyMadePurchase", false);
        if(!PrefData.isPurchased(getApplicationContext())) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Begins as an object whose show does nothing; loadInterstitial replaces it with the
            // loaded ad on success, or with null on failure.
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancelling any earlier watchdog keeps at most one running.
        if (scheduledFuture != null)
            scheduledFuture.cancel(true);
        // Reset on each resume, so the grace period counts from the user's return and not from
        // first launch.
        resumeTime = new Date();
        // Starts with no delay and repeats every 10 s on the scheduler thread, then hands the work
        // to the UI thread because it touches views and Toast.
        scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Example: lastSeen at 12:00:05 and a tick at 12:01:10 gives 65 s, which
                        // is over 60 000 ms, so the meter is reset; the toast then repeats on
                        // every tick until a new broadcast updates lastSeen.
                        boolean bandDisappearedDontKnow = (lastSeen==null && resumeTime.getTime() + 1000 * 60 < System.currentTimeMillis());
                        boolean bandDisappeared = (lastSeen!=null && lastSeen.getTime() + 1000 * 60 < System.currentTimeMillis());
                        if (bandDisappearedDontKnow || bandDisappeared) {
                            Toast.makeText(TrackDeviceActivity.this, R.string.no_signal_from_fitbit, Toast.LENGTH_LONG).show();
                            TextView textView = findViewById(R.id.track_device_meter_textview);
                            textView.setText(R.string.track_device_meter);
                            textView.setTextColor(Color.BLACK);
                            // The animated overload of setProgress exists only from API 24.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                mProgressBar.setProgress(0, true);
                            else
                                mProgressBar.setProgress(0);
                        }
                    }
                });
            }

        }, 0, 10, TimeUnit.SECONDS);

        final IntentFilter intentFilter = new IntentFilter();
        // Must match the action used by whatever sends the device broadcasts; the receiver checks
        // the same string again.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NEW_DEVICE");
        registerReceiver(bluetoothLeUpdateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are ignored while the activity is
        // in the background.
        unregisterReceiver(bluetoothLeUpdateReceiver);
        if (scheduledFuture != null)
            scheduledFuture.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running tick, and the scheduler cannot be started again after this.
        scheduler.shutdownNow();
    }

    /**
     * Yes opens this app's store page; No shows the interstitial unless a purchase is recorded.
     */
    public void onFoundMyBandClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.track_device_found_dialog_title))
                .setMessage(getResources().getString(R.string.track_device_found_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme is handled by a store app; when none is installed,
                        // ActivityNotFoundException falls back to the web page for the same
                        // package id.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT
                        // with MULTIPLE_TASK opens it as its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!PrefData.isPurchased(getApplicationContext()))
                            showInterstitial();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Averages the new reading with those held since the last clear and maps the average to a
     * label. Example with BLE: -60, -72 and -80 average to -70.67, which is not above -70 but is
     * above -85, so the result is warmer. Non-BLE readings use the much higher cutoffs of -10 and
     * -20.
     */
    private String calculateProximityWtihRSSI(int rssi, boolean isBle) {
        Log.i(TAG,"RSSI:" + rssi);

        RSSIHistory.add(rssi);
        int sum = 0;
        for (Integer RSSI: RSSIHistory) {
            sum += RSSI;
        }
        // The list is never empty here because a reading was just added, and the double cast keeps
        // the fraction.
        double averageRSSI = sum/((double)RSSIHistory.size());

        // Clearing after averaging includes the fifth reading, and the next call starts again from
        // a single reading.
        if (RSSIHistory.size() == 5)
            RSSIHistory.clear();

        if (isBle) {
            if (averageRSSI > -70)
                return getResources().getString(R.string.hot);
            if (averageRSSI > -85)
                return getResources().getString(R.string.warmer);
            return getResources().getString(R.string.cold);
        }
        else  {
            if (averageRSSI > -10)
                return getResources().getString(R.string.hot);
            if (averageRSSI > -20)
                return getResources().getString(R.string.warmer);
            return getResources().getString(R.string.cold);
        }
    }

    private final BroadcastReceiver bluetoothLeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_NEW_DEVICE".equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts for any other device are dropped before lastSeen or the views change.
                if (!device.equals(mDevice.getDevice()))
                    return;
                // The signal strength is expected as a decimal string extra and is parsed twice
                // below.
                String RSSI = intent.getStringExtra(BluetoothDevice.EXTRA_RSSI);
                lastSeen = new Date();
                TextView textView = findViewById(R.id.track_device_last_seen_textview);
                textView.setText(mLastSeenDateTimeDateFormat.format(lastSeen));

                // With no flag in the intent the reading is treated as BLE, which selects both the
                // BLE cutoffs and the BLE progress scale.
                boolean isBLE = intent.getBooleanExtra("isBLE", true);
                // Proximity calculation
                String proximity = calculateProximityWtihRSSI(Integer.parseInt(RSSI), isBLE);
                if (proximity != null) {
                    textView = findViewById(R.id.track_device_meter_textview);
                    // The colour is chosen by comparing the label with the same string resources
                    // that calculateProximityWtihRSSI returns.
                    if (proximity.equals(getResources().getString(R.string.cold)))
                        textView.setTextColor(Color.BLUE);
                    else if (proximity.equals(getResources().getString(R.string.warmer)))
                        textView.setTextColor(Color.rgb(165, 42, 42)); //Brown
                    else if (proximity.equals(getResources().getString(R.string.hot)))
                        textView.setTextColor(Color.RED);
                    textView.setText(proximity);
                    int progress;
                    // The bar uses this single reading, not the average. Example: BLE -60 gives
                    // abs(60 - 127) / 87 * 100 = 77, and BLE -40 gives 100; non-BLE -10 gives
                    // abs(10 - 40) / 40 * 100 = 75.
                    if (isBLE)
                        progress = (int) (1.0 * Math.abs((Math.abs(Integer.parseInt(RSSI)) - 127)) / (87.0) * 100.0);
                    else
                        progress = (int) (1.0 * Math.abs((Math.abs(Integer.parseInt(RSSI)) - 40)) / (40.0) * 100.0);
                    mProgressBar.setProgress(progress);
                }
            }
        }
    };

    /**
     * Every getter of the returned object gives null, and every setter and show do nothing, so
     * showing it displays nothing.
     */
    private InterstitialAd newInterstitialAd() {
        return new InterstitialAd() {
            @Nullable
            @Override
            public String getAdUnitId() {
                return null;
            }

            @Nullable
            @Override
            public FullScreenContentCallback getFullScreenContentCallback() {
                return null;
            }

            @Nullable
            @Override
            public ResponseInfo getResponseInfo() {
                return null;
            }

            @Nullable
            @Override
            public OnPaidEventListener getOnPaidEventListener() {
                return null;
            }

            @Override
            public void setFullScreenContentCallback(@Nullable FullScreenContentCallback fullScreenContentCallback) {

            }

            @Override
            public void setImmersiveMode(boolean b) {

            }

            @Override
            public void setOnPaidEventListener(@Nullable OnPaidEventListener onPaidEventListener) {

            }

            @Override
            public void show(@NonNull Activity activity) {

            }
        };
    }

    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
    }

    private void loadInterstitial() {
        // Load the ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource, and the result arrives through the callback
        // rather than a return value.
        InterstitialAd.load(
            this,
            getString(R.string.interstitial_ad_unit_id),
            adRequest,new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // No new load is requested here after a failure, so interstitials stop for the
                    // rest of this activity instance.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(@NonNull final InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    mInterstitialAd = ad;
                    // Dismissing the shown ad starts the next load, so each ad is used once and
                    // then replaced.
                    ad.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Load the next ad.
                                loadInterstitial();
                            }
                        });
                }
            }
        );
    }
}
