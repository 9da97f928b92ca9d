/*
 * Asks the server for a list of reports, lets the user pick one in a dialog, then fetches that
 * report's HTML and shows it in a WebView. Init calls ListReports only on its first call; later
 * calls re-inflate the layout and redisplay the HTML kept in _result instead of querying again.
 * Both background queries are stored in _task, so onDestroy can cancel whichever one is still
 * running. Cancelling the report picker closes the screen.
 */
package ru.dorridex.osdelivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

public class ReportActivity extends BaseActivity {

    private String _result = "";
    /**
     * Set after the first Init, so that later Init calls redisplay _result rather than asking for
     * the report list again.
     */
    private Boolean _inited = false;
    ReportActivity _here = this;
    private AsyncTask _task;

    @Override
    protected void Init() {
        setContentView(R.layout.activity_report);
        if (!_inited) {
            ListReports();
            _inited = true;
        } else {
            // The layout was just re-inflated, so the progress bar is hidden and the WebView is
            // filled from _result. If no report has been loaded yet, _result still holds its
            // initial value.
            _here.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);

            WebView wv = (WebView) _here.findViewById(R.id.webView1);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadDataWithBaseURL(null, _result, "text/html", "utf-8", null);
        }
    }

    void LoadWebContent(final String code) {
        _task = new AsyncTask<Void, Void, Void>() {

            private volatile osWebTransport.Result _res;
            @Override
            protected Void doInBackground(Void... params) {
                // The date, route key and report code are pasted into the procedure call. Only the
                // date is quoted: code "5" gives "... GetReport '<date>', <routeKey>, 5".
                _res = OsLocalService.Transport.DoQuery(String.format(OsLocalService.ExecProc + "GetReport '%s', %s, %s", OsLocalService.DataSources.getDate(), OsLocalService.DataSources.getRouteKey(), code));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _here.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                if (_res.Error.isEmpty()) {
                    // The report HTML is the first column of the first returned row. It is kept in
                    // _result so that a later Init can show it without another query.
                    _result = ((String[])_res.SelectionResult[0])[0];
                    WebView wv = (WebView) _here.findViewById(R.id.webView1);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.loadDataWithBaseURL(null, _result, "text/html", "utf-8", null);
                } else
                    OsLocalService.ShowError(_here, _res.Error);
            }
        }.execute();
    }

    void ListReports(){
        _task = new AsyncTask<Void, Void, Void>() {

            private volatile osWebTransport.Result _res;
            @Override
            protected Void doInBackground(Void... params) {
                _res = OsLocalService.Transport.DoQuery(OsLocalService.ExecProc + "GetRepCode");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _here.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                if (_res.Error.isEmpty()) {
                    // Each row carries the display name in column 0 and the report code in column
                    // 1. The two arrays share indexes, so the dialog's `which` picks the matching
                    // code.
                    String[] list = new String[_res.SelectionResult.length], codes = new String[_res.SelectionResult.length];
                    for (int i = 0; i < _res.SelectionResult.length; i++) {
                        String[] res = (String[]) _res.SelectionResult[i];
                        list[i] = res[0];
                        codes[i] = res[1];
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(_here, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle("Выберите отчет")
                            .setItems(list, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    LoadWebContent(codes[which]);
                                }
                            })
                            .setOnCancelListener(dialog -> finish());
                    builder.create();
                    builder.show();
                } else
                    OsLocalService.ShowError(_here, _res.Error);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Only a task that is still running is cancelled. cancel(true) also interrupts its
        // background thread.
        if (_task.getStatus() == AsyncTask.Status.RUNNING)
            _task.cancel(true);
        super.onDestroy();
    }
}
