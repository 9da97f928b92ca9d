package ru.dorridex.osdelivery;

import android.content.Intent;

public class MainActivity extends BaseActivity {

    public static MainActivity Instance;

    @Override
    protected void Init() {
        Instance = this;
        setContentView(R.layout.activity_main);
        startService();
    }

    public void startService() {
        startService(new Intent(this, OsLocalService.class));
    }
}
