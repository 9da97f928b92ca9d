/*
 * Shows operator messages that are not yet confirmed, one after another, and closes once none
 * remain. Init sets the layout and the OK handler, then shows the first message. Each OK runs a
 * confirm work off the UI thread. Only when that succeeds is the message marked confirmed locally
 * and the next one loaded.
 */
package ru.dorridex.osdelivery;

import android.widget.TextView;

import java.text.DateFormat;

/** Shows today's operator messages not yet confirmed, one at a time; confirming reaches the data service. */
public class OsmDialogActivity extends BaseActivity {

    /**
     * The message on screen; it is replaced by each ShowNext.
     */
    private OsLocalService.OsmMessage _msg;

    @Override
    protected void Init() {
        setContentView(R.layout.activity_osm_dialog);
        findViewById(R.id.btnOk).setOnClickListener(v -> {
            // Stays disabled until the reply arrives, so repeated taps don't start a second
            // confirmation while one is running.
            findViewById(R.id.btnOk).setEnabled(false);
            OsmConfirmWork work = new OsmConfirmWork(this, OsLocalService.Transport, _msg.id);
            new Thread(() -> {
                osWebTransport.Result res = work.Execute();
                runOnUiThread(() -> {
                    findViewById(R.id.btnOk).setEnabled(true);
                    if (!res.Error.isEmpty()) {
                        OsLocalService.ShowError(this, res.Error);
                        return;
                    }
                    // Confirms the id captured when the work was created, and only after the
                    // service reported no error.
                    OsLocalService.DataSources.ConfirmOsm(work.id);
                    ShowNext();
                });
            }).start();
        });
        ShowNext();
    }

    private void ShowNext() {
        // A null result means nothing is left to confirm, which closes the activity.
        _msg = OsLocalService.DataSources.GetNotConfirmedOsm();
        if (_msg == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txtDate)).setText(DateFormat.getDateTimeInstance().format(_msg.date));
        ((TextView) findViewById(R.id.txtMsg)).setText(_msg.msg);
    }
}
