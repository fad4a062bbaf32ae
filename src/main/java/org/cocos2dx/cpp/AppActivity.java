/*
 * Owns the process-wide billing helper. onCreate publishes itself and a new IabHelper through
 * static fields for other code, then starts setup and logs its result; onDestroy unbinds it.
 * Activity results go first to InAppPurchase.handleActivityResult and reach default handling only
 * when that returns false.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.android.IabHelper;
import com.lanrotor.libs.purchase.InAppPurchase;

public class AppActivity extends Activity {
    private static AppActivity sActivity;
    private static IabHelper sIabHelper;

    public static AppActivity getActivity() { return sActivity; }
    public static IabHelper getIabHelper() { return sIabHelper; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance overwrites both static fields, so getters return the latest activity
        // and helper.
        sActivity = this;
        sIabHelper = new IabHelper(this);
        sIabHelper.startSetup(result -> Log.i("AppActivity", "Billing setup: " + result));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!InAppPurchase.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        sIabHelper.dispose();
        super.onDestroy();
    }
}
