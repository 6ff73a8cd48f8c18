/*
 * Holds process-wide state: whether ads are shown, the billing client, the night-mode setting and
 * whether the app is in the foreground. onCreate stores the static instance, then starts the
 * billing connection, reads night mode and registers for process lifecycle events. The startup
 * purchase query and later purchase updates both use the same no-ads check, which turns ads off
 * and notifies the registered listener. Other code reads and overrides these values through the
 * accessors.
 */
package com.welvezo.conjugatorportuguese;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.FirebaseApp;
import com.welvezo.conjugatorportuguese.extras.LogHelper;

import java.util.List;

public class MyApplication extends Application implements PurchasesUpdatedListener, LifecycleObserver {

    /**
     * nightMode is compared against these values; a missing preference parses to 0, which is
     * NIGHT_MODE_OFF.
     */
    public static final int NIGHT_MODE_OFF = 0;
    public static final int NIGHT_MODE_ON = 1;
    public static final int NIGHT_MODE_AUTO = 2;
    /**
     * Set in onCreate; getInstance and getsInstance return null and getAppContext throws until
     * then.
     */
    private static MyApplication sInstance;

    /**
     * Optional; when null, an accepted no-ads purchase still clears showAds but no one is
     * notified.
     */
    MyPurchasedListener purchasedListener;

    public static boolean twoPane = false;
    /**
     * Starts from the showAds boolean resource; in this class only an accepted no-ads purchase
     * changes it, and only to false, though setShowAds can set it either way.
     */
    private boolean showAds;
    private BillingClient billingClient;

    private int nightMode;
    private boolean isNight;
    private boolean isForeground;

    private TextToSpeech textToSpeech;
    private int ttsStatus = 0;

    public static MyApplication getInstance(){
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.v("application onCreate");

        FirebaseApp.initializeApp(this);
        showAds = getResources().getBoolean(R.bool.showAds);

        // Must run before setUpNightMode, which reaches the context through getAppContext and
        // therefore through sInstance.
        sInstance = this;

        // The connection completes asynchronously, so showAds keeps its resource value until the
        // purchase query in the setup callback has run.
        setUpBillingClient();

        setUpNightMode();

        setUpLifecycle();
    }

    private void setUpLifecycle() {
        // Set true up front; ON_START and ON_STOP events for the whole process then toggle it.
        isForeground = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnteredForeground(){
        isForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnteredBackground(){
        isForeground = false;
    }

    private void setUpNightMode(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        // Above API level P the saved preference alone decides nightMode and isNight stays false;
        // on older levels a system configuration already in night mode forces NIGHT_MODE_ON.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            // The preference is stored as a string, so "2" becomes NIGHT_MODE_AUTO and a missing
            // value falls back to "0", NIGHT_MODE_OFF.
            nightMode = Integer.parseInt(sharedPrefs.getString(getString(R.string.settings_night_mode_key), "0"));
        } else {
            // check if it is night now
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Masking uiMode keeps only the night bits, so other UI mode flags do not affect this
            // comparison.
            if(currentNightMode == Configuration.UI_MODE_NIGHT_YES){
                // night
                nightMode = NIGHT_MODE_ON;
                isNight = true;
            } else {
                // day
                nightMode = Integer.parseInt(sharedPrefs.getString(getString(R.string.settings_night_mode_key), "0"));
                isNight = false;
            }
        }
    }

    private void setUpBillingClient(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Owned purchases are queried only after a successful setup; any other code is
                // just reported through LogHelper.server.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {

                    LogHelper.i("The billing client is ready. You can query purchases here.");

                    // The listener later receives this query's response code together with the
                    // whole list.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    for(Purchase purchase: result.getPurchasesList()) {
                        // A purchase counts only if its SKU equals the no-ads id and its order ID
                        // is non-empty and begins with "GPA".
                        if (purchase.getSku().equals(getString(R.string.iap_noads_id))) {
                            String checkSignature = purchase.getOrderId();
                            // Same acceptance rule as in onPurchasesUpdated; keep the two in step
                            // when changing either.
                            if (checkSignature != null && !checkSignature.equals("") &&
                                    checkSignature.substring(0, 3).equals("GPA")) {
                                if(purchasedListener != null){
                                    // Called once per accepted purchase, each time with the full
                                    // list rather than the single match.
                                    purchasedListener.onItemPurchased(result.getResponseCode(),
                                            result.getPurchasesList());
                                }
                                showAds = false;
                            }
                        }
                    }
                } else {
                    LogHelper.server("MyApplication setUpBillingClient", "billingResponseCode " + billingResponseCode);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; the client stays disconnected until
                // startConnection is called again.
                LogHelper.w("Try to restart the connection on the next request to." +
                        " Google Play by calling the startConnection() method.");
                LogHelper.server("MyApplication setUpBillingClient", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Called by the billing client with purchase results. Codes 0 and 7 run the same no-ads check
     * as startup, 1 is only logged, the other listed codes show a short toast and are logged to
     * the server, and unlisted codes are ignored.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        LogHelper.i("onPurchasesUpdated " + responseCode + " - "+ purchases);
        switch(responseCode){
            case 0:
            case 7:
                // The list is guarded against null before iterating, so a null list just leaves
                // showAds unchanged.
                if (purchases != null) {
                    for(Purchase purchase: purchases) {
                        if (purchase.getSku().equals(getString(R.string.iap_noads_id))) {
                            String checkSignature = purchase.getOrderId();
                            if (checkSignature != null && !checkSignature.equals("") &&
                                    checkSignature.substring(0, 3).equals("GPA")) {
                                if(purchasedListener != null){
                                    purchasedListener.onItemPurchased(responseCode, purchases);
                                }
                                showAds = false;
                            }
                        }
                    }
                }
                break;
            case 1:
                //handle user pressing back button in purchase window
                LogHelper.server("MyApplication onPurchasesUpdated", "USER_CANCELED");
                break;
            case 2:
                Toast.makeText(MyApplication.this, "Error SERVICE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "SERVICE_UNAVAILABLE");
                break;
            case 3:
                Toast.makeText(MyApplication.this, "Error BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "BILLING_UNAVAILABLE");
                break;
            case 4:
                Toast.makeText(MyApplication.this, "Error ITEM_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "ITEM_UNAVAILABLE");
                break;
            case 5:
            // These three share one generic message that includes the raw code, for example "ERROR
            // (6)".
            case 6:
            case 8:
                Toast.makeText(MyApplication.this, "ERROR ("+ responseCode +")", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "ERROR ("+responseCode+")");
                break;
            case -1:
                Toast.makeText(MyApplication.this, "Error SERVICE_DISCONNECTED", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "SERVICE_DISCONNECTED");
                break;
            case -2:
                Toast.makeText(MyApplication.this, "Error FEATURE_NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "FEATURE_NOT_SUPPORTED");
                break;
            default:
                break;
        }
    }

    /**
     * Can change from true to false after startup, once the asynchronous purchase query or a
     * purchase update accepts a no-ads purchase.
     */
    public boolean showAds(){
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public BillingClient getBillingClient(){
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public static MyApplication getsInstance() {
        return sInstance;
    }

    public static void setsInstance(MyApplication sInstance) {
        MyApplication.sInstance = sInstance;
    }

    /**
     * Receives the response code and the full purchase list each time a no-ads purchase passes the
     * order ID check.
     */
    public interface MyPurchasedListener {
        void onItemPurchased(int responseCode, List<Purchase> purchases);
    }

    public void setMyPurchasedListener(MyPurchasedListener myPurchasedListener) {
        purchasedListener = myPurchasedListener;
    }

    public int getNightMode() {
        return nightMode;
    }

    /**
     * Only stores the value; preferences and the configuration are not touched.
     */
    public void setNightMode(int nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNight() {
        return isNight;
    }

    public void setNight(boolean night) {
        isNight = night;
    }

    /**
     * Reflects the last process ON_START or ON_STOP event, and is true before the first one
     * arrives.
     */
    public boolean isForeground() {
        return isForeground;
    }

}
