/*
 * Starts Firebase, reads the ad flag, publishes itself as the static instance, connects to Play
 * Billing, picks the night mode and begins tracking foreground state, in that order. Billing
 * callbacks turn ads off when a valid no-ads purchase is found and pass the purchases to an
 * optional MyPurchasedListener. Process lifecycle events flip isForeground between true and false.
 * Other classes reach this shared state through getInstance or getAppContext.
 */
package com.welvezo.conjugatorspanish;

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
import com.welvezo.conjugatorspanish.extras.LogHelper;

import java.util.List;

/**
 * Application class
 */

public class MyApplication extends Application implements PurchasesUpdatedListener, LifecycleObserver {

    private static MyApplication sInstance;

    public static boolean twoPane;
    /**
     * Starts from the showAds resource; the billing callbacks only ever set it to false, when a
     * matching no-ads purchase is seen.
     */
    private boolean showAds;
    private BillingClient billingClient;
    private TextToSpeech textToSpeech;
    private int ttsStatus = TextToSpeech.SUCCESS;

    /**
     * Values nightMode can hold; the preference default "0" parses to NIGHT_MODE_OFF.
     */
    public final static int NIGHT_MODE_OFF = 0;
    public final static int NIGHT_MODE_ON = 1;
    public final static int NIGHT_MODE_AUTO = 2;
    private int nightMode;
    /**
     * Set only on API 28 and below, where it mirrors the system night bit; on newer APIs it stays
     * false unless setNight is called.
     */
    private boolean isNight;

    private boolean isForeground;

    /**
     * Static instance of the class, so other classes can get it (singleton pattern)
     */
    public static MyApplication getInstance() {
        return sInstance;
    }


    /**
     * Single optional callback for purchase results; null means no one is told, and
     * setMyPurchasedListener replaces any earlier one.
     */
    MyPurchasedListener purchasedListener;


    /**
     * Usable only after onCreate has assigned sInstance; before that sInstance is null and this
     * throws NullPointerException.
     */
    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.v("application onCreate");

        FirebaseApp.initializeApp(this);

        showAds = getResources().getBoolean(R.bool.showAds);
        // sInstance must be set before setUpNightMode runs, because that method calls
        // getAppContext and would otherwise hit a null instance.
        sInstance = this;
        setUpBillingClient();
        setUpNightMode();
        setUpLifecycle();
    }

    private void setUpLifecycle() {
        // Assumed true until the first ON_STOP from ProcessLifecycleOwner, which reports the app
        // as a whole leaving or entering the foreground.
        isForeground = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(MyApplication.this);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnteredForeground() {
        isForeground = true;

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnteredBackground() {
        isForeground = false;

    }


    /**
     * Configures the Night Mode. With API > 28 it is read from the preferences.
     */
    private void setUpNightMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // Build.VERSION_CODES.P is API 28, so this branch covers API 29 and up, where the stored
        // preference alone decides and isNight is left untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // The preference must hold a decimal integer string or parseInt throws
            // NumberFormatException; a missing key gives "0", which is NIGHT_MODE_OFF.
            nightMode = Integer.parseInt(preferences.getString(getString(R.string.settings_night_mode_key),
                    "0"));

        } else {
            // Masking uiMode keeps only the night bits; for example, a device in dark theme on API
            // 28 yields UI_MODE_NIGHT_YES, so nightMode becomes NIGHT_MODE_ON whatever the
            // preference says.
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                // Night mode is active
                nightMode = NIGHT_MODE_ON;
                isNight = true;
            } else {
                nightMode = Integer.parseInt(preferences.getString(getString(R.string.settings_night_mode_key),
                        "0"));
                isNight = false;
            }
        }
    }

    /**
     * For the in app purchase
     */
    private void setUpBillingClient() {


        // Registers this class as the PurchasesUpdatedListener, so results of purchase flows
        // arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();

        // The connection is asynchronous; purchases are queried only once onBillingSetupFinished
        // reports OK.
        billingClient.startConnection(new BillingClientStateListener() {


            @Override
            public void onBillingSetupFinished(int responseCode) {
                String msg;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    msg = "The billing client is ready. You can query purchases here.";
                    LogHelper.i(msg);
                    // Checks already owned in-app purchases so a user who bought no-ads earlier
                    // gets ads turned off at startup.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();

                    for (Purchase p : purchaseList) {
                        // A purchase counts only if its SKU matches the iap_noads_id resource and
                        // its order id is non-empty and starts with "GPA"; each match notifies the
                        // listener with the whole list, so several matches mean several calls.
                        if (p.getSku().equals(getString(R.string.iap_noads_id))) {
                            String orderId = p.getOrderId();
                            if (orderId != null && !orderId.equals("")) {
                                if (orderId.substring(0, 3).equals("GPA")) {
                                    if (purchasedListener != null)
                                        purchasedListener.onItemPurchased(purchasesResult.getResponseCode(), purchasesResult.getPurchasesList());


                                    showAds = false;

                                }
                            }

                        }
                    }


                } else {
                    // Any other setup code is only reported to the server log, and no purchases
                    // are queried.
                    LogHelper.server("MyApplication setUpBillingClient", "billingResponseCode " + responseCode);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; nothing in this class restarts the connection.
                String msg = "Try to restart the connection on the next request to." +
                        " Google Play by calling the startConnection() method.";
                LogHelper.w(msg);
                LogHelper.server("MyApplication setUpBillingClient", "onBillingServiceDisconnected");

            }

        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {

        LogHelper.i("onPurchasesUpdated " + responseCode + " - " + list);


        // OK and ITEM_ALREADY_OWNED both run the same no-ads check as at startup; a null list does
        // nothing.
        switch (responseCode) {

            case BillingClient.BillingResponse.OK:
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:

                if (list != null) {

                    for (Purchase p : list) {
                        if (p.getSku().equals(getString(R.string.iap_noads_id))) {
                            String orderId = p.getOrderId();
                            if (orderId != null && !orderId.equals("")) {
                                if (orderId.substring(0, 3).equals("GPA")) {
                                    if (purchasedListener != null)
                                        purchasedListener.onItemPurchased(responseCode, list);
                                    showAds = false;

                                }
                            }
                        }
                    }
                }
                break;

            // Cancellation is logged but shows no toast.
            case BillingClient.BillingResponse.USER_CANCELED:
                LogHelper.server("MyApplication onPurchasesUpdated", "USER_CANCELED");
                break;

            // Each error case below shows a short toast naming the code and reports it through
            // LogHelper.server.
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                Toast.makeText(this, "Error FEATURE_NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "FEATURE_NOT_SUPPORTED");
                break;

            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                Toast.makeText(this, "Error SERVICE_DISCONNECTED", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "SERVICE_DISCONNECTED");
                break;

            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                Toast.makeText(this, "Error SERVICE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "SERVICE_UNAVAILABLE");
                break;

            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                Toast.makeText(this, "Error BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "BILLING_UNAVAILABLE");
                break;

            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                Toast.makeText(this, "Error ITEM_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "ITEM_UNAVAILABLE");
                break;

            // These three codes share one generic toast that includes the numeric code.
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
            case BillingClient.BillingResponse.ERROR:
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                Toast.makeText(this, "ERROR (" + responseCode + ")", Toast.LENGTH_SHORT).show();
                LogHelper.server("MyApplication onPurchasesUpdated", "ERROR (" + responseCode + ")");

                break;
            // Codes not listed here are ignored.
            default:
                // do nothing
        }
    }


    /**
     * Implemented by whoever wants to react to a no-ads purchase; the billing callbacks call it
     * with the response code and the full purchase list.
     */
    public interface MyPurchasedListener {
        void onItemPurchased(int responseCode, List<Purchase> list);
    }

    public boolean showAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }


    /**
     * Returns the same value as getInstance; setsInstance can replace the instance that every
     * static accessor returns.
     */
    public static MyApplication getsInstance() {
        return sInstance;
    }

    public static void setsInstance(MyApplication sInstance) {
        MyApplication.sInstance = sInstance;
    }

    public void setMyPurchasedListener(MyPurchasedListener listener) {
        this.purchasedListener = listener;
    }

    public int getNightMode() {
        return nightMode;
    }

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
     * Reflects the last process ON_START or ON_STOP.
     */
    public boolean isForeground() {
        return isForeground;
    }
}
