/*
 * Shows and edits an authorization code for the client and key ids passed in the launching intent.
 * Init loads the stored code into the text box, and the OK button saves the trimmed text and
 * closes the screen. In debug mode it instead prefills the amount extra and returns fixed test
 * extras.
 */
package ru.dorridex.osdelivery;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AuthCodeActivity extends BaseActivity
{
    private int _client=-1;
    private int _key=-1;

    EditText _txtAuthCode;

    @Override
    protected void Init() {
        // Both ids default to -1 when the extra is missing, and the same pair is used for loading
        // and saving.
        _client = getIntent().getIntExtra("client", -1);
        _key    = getIntent().getIntExtra("key", -1);

        // Init runs again on configuration change, which rebuilds the layout and resets the text,
        // dropping unsaved edits.
        setContentView(ru.dorridex.osdelivery.R.layout.activity_auth_code);

        _txtAuthCode=(EditText)findViewById(ru.dorridex.osdelivery.R.id.txtAuthCode);

        if (OsLocalService.DebugMode){
            TextView textView=findViewById(ru.dorridex.osdelivery.R.id.textView1);
            textView.setText("Оплата картой");
            _txtAuthCode.setText(getIntent().getStringExtra("amount"));
        }
        else
            _txtAuthCode.setText(OsLocalService.DataSources.GetAuthCode(_client, _key));

        findViewById(ru.dorridex.osdelivery.R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String x = _txtAuthCode.getText().toString().trim();
                if (OsLocalService.DebugMode){
                    Intent intent=new Intent();
                    intent.putExtra("transaction_response_code", "0");
                    intent.putExtra("amount", x);
                    intent.putExtra("order_info", "TEST");
                    setResult(RESULT_OK, intent);
                    finish();

                }
                else {
                    OsLocalService.DataSources.SetAuthCode(_client, _key, x);

                    // An empty code is still saved, but the result stays at the activity default,
                    // RESULT_CANCELED.
                    if (!x.isEmpty())
                        setResult(RESULT_OK);

                    finish();
                }
            }
        });
    }
}
