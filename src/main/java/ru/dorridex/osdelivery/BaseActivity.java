/*
 * Base for the app's activities. It calls the subclass Init from onCreate and again on every
 * configuration change, logs each lifecycle step through OsLocalService.DataSources, and registers
 * itself as the application's current activity on resume. Subclasses must build their whole screen
 * inside Init and cope with it running more than once.
 */
package ru.dorridex.osdelivery;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

abstract  public class BaseActivity extends ComponentActivity {

    protected AppOsDelivery _myApp;

    private void AddLog(String info){
        if (OsLocalService.DataSources==null) return;
        // Keeps the part after the last dot of the default toString, e.g. AuthCodeActivity@1a2b3c,
        // giving log text like act.resume AuthCodeActivity@1a2b3c.
        String[] x = toString().split("\\.");
        OsLocalService.DataSources.AddLog(-1, -1, "act."+info + " " + x[x.length-1]);
    }

    protected abstract void Init();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The application class must be AppOsDelivery, or this cast throws.
        _myApp = (AppOsDelivery)getApplicationContext();
        Init();
        AddLog("create");
    }
    @Override
    protected void onResume() {
        AddLog("resume");
        super.onResume();
        _myApp.setCurrentActivity(this);


    }
    @Override
    protected void onPause() {
        AddLog("pause");
        clearReferences();
        super.onPause();
    }
    private void clearReferences(){
    }
    @Override
    protected void onStart() {
        AddLog("start");
        clearReferences();
        super.onStart();
    }
    @Override
    protected void onStop() {
        AddLog("stop");
        clearReferences();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AddLog("destroy");
        clearReferences();
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AddLog("confChanged");
        super.onConfigurationChanged(newConfig);
        Init();

    }
}
