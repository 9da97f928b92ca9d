/*
 * Runs when the notification is opened. It starts MainActivity if no instance exists, hides the
 * notification, and closes without showing a layout.
 */
package ru.dorridex.osdelivery;

import android.content.Intent;

public class NotificationActivity extends BaseActivity {
    @Override
    protected void Init() {
        if (MainActivity.Instance == null)
            startActivity(new Intent(this, MainActivity.class));
        OsLocalService.HideNotification(OsLocalService.NOTIFICATION);
        finish();
    }
}
