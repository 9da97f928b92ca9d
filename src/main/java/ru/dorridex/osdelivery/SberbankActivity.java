/*
 * Shows the activity_sberbank layout in onCreate. Init does nothing, so all setup happens there.
 */
package ru.dorridex.osdelivery;

import android.os.Bundle;

public class SberbankActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sberbank);
    }

    @Override
    protected void Init() {
    }
}
