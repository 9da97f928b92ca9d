/*
 * Signs in to the payment engine PMEngine. onCreate restores the login and password that
 * DataSources kept when the two save checkboxes were on. It then initialises PMEngine without a
 * token and installs the event handler, and the button calls PMEngine.login. A successful login
 * with a non-empty token starts PaymentActivity for a result, passing along this intent's extras.
 * Whatever PaymentActivity returns is then forwarded upward as RESULT_OK.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;

public class LoginActivity extends BaseActivity {
    TextView txtLogin;
    TextView txtPassword;
    CheckBox chk;
    CheckBox chkPsw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        txtLogin = (TextView) findViewById(R.id.txtLogin);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        // The bundle password is applied first. A stored password replaces it below when the
        // save-password box is checked.
        if(savedInstanceState != null){
            txtPassword.setText(savedInstanceState.getString("psw"));
        }

        // recover from saves
        chk = (CheckBox)findViewById(R.id.chkSave);
        chk.setChecked(OsLocalService.DataSources.getChkSaveLogin());
        chkPsw = (CheckBox)findViewById(R.id.chkSavePsw);
        chkPsw.setChecked(OsLocalService.DataSources.getChkSavePsw());
        if (chk.isChecked()){
            txtLogin.setText(OsLocalService.DataSources.getPayLogin());
        }
        if (chkPsw.isChecked()){
            txtPassword.setText(OsLocalService.DataSources.getPayPsw());
        }

        // This result stands if the user leaves without finishing payment.
        setResult(Activity.RESULT_CANCELED);
        // Делаем инициализацию с авторизацией
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // packageName, versionName/code
            String authToken = null;
            // The client string has the form "<package> <versionName> (<versionCode>)". A missing
            // package only prints a stack trace, and setup continues.
            PMEngine.init(getApplicationContext(), authToken,pi.packageName + " " + pi.versionName + " ("+ pi.versionCode + ")","ru");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Events is a static field on PMEngine. Each onCreate replaces it with a handler bound to
        // this activity.
        PMEngine.Events = new PMEngineEvents() {
            public void loginSuccess(LoginResponse userInfo) {
                // The logged-in flag is set before the token is checked, so an empty token still
                // counts as logged in.
                OsLocalService.IsPayLoggedIn = true;
                if (!userInfo.access_token.equals("")) {
                    // The app's current activity serves as the intent's context. The extras are
                    // copied so PaymentActivity receives this screen's input.
                    Intent intent = new Intent(((AppOsDelivery) getApplicationContext()).getCurrentActivity(),PaymentActivity.class);
                    intent.putExtras(getIntent());
                    startActivityForResult(intent, OsLocalService.intent_code_swiff);
                }
            }

            public void errorOccured(int code, String message) {
                Log.d("Payme Demo", "ErrorOccured: " + message + " <" + code + ">");
                OsLocalService.IsPayLoggedIn = false;
                // The Toast is posted with runOnUiThread so it can show even when the callback
                // runs on another thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Не удалось авторизоваться: " + message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PMEngine.login(txtLogin.getText().toString(), txtPassword.getText().toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked. Any return from PaymentActivity is reported
        // as RESULT_OK with its data.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void Init() {
    }

    @Override
    protected void onStop() {
        OsLocalService.DataSources.setChkSaveLogin(chk.isChecked());
        // The login is saved even when its checkbox is off. The password is saved only when its
        // box is checked and is cleared otherwise.
        OsLocalService.DataSources.setPayLogin(txtLogin.getText().toString());
        OsLocalService.DataSources.setChkSavePsw(chkPsw.isChecked());
        OsLocalService.DataSources.setPayPsw(chkPsw.isChecked() ? txtPassword.getText().toString() : "");

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Keeps typed text across recreation, since the field is refilled from the bundle in
        // onCreate.
        savedState.putString("psw", txtPassword.getText().toString());
        super.onSaveInstanceState(savedState);
    }
}
