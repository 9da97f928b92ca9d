/*
 * Opens and closes immediately. onCreate passes the static Client, Key and View, together with
 * this activity's own intent, to OsLocalService.Instance.UpdateLifePay and then finishes.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.os.Bundle;

public class LifePayActivity extends BaseActivity {

    /**
     * These statics must be set before the activity starts. Otherwise -1, -1 and null are passed
     * on.
     */
    public static int Client = -1;
    public static int Key = -1;
    public static Activity View = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OsLocalService.Instance.UpdateLifePay(Client, Key, View, getIntent());
        finish();
    }

    @Override
    protected void Init() {
        setContentView(R.layout.activity_life_pay);
    }
}
