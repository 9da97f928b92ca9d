/*
 * Builds a vertical screen with the signature pad above two buttons and ends the purchase the
 * engine is running. Done hands the signature to PMEngine and returns RESULT_OK, and cancel tells
 * the engine to cancel and returns RESULT_CANCELED.
 */
package ru.dorridex.osdelivery;

import android.widget.Button;
import android.widget.LinearLayout;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMSignatureView;

/** The customer signs on the screen; "done" goes on with the purchase, "cancel" drops it. */
public class SignatureActivity extends BaseActivity {
    PMSignatureView signature;

    @Override
    protected void Init() {
        signature = new PMSignatureView(this);
        Button done = new Button(this);
        done.setText("Готово");
        done.setOnClickListener(v -> {
            // Taps on an empty pad are ignored, so the screen stays open until something is
            // signed.
            if (signature.isEmpty())
                return;
            PMEngine.continuePurchase(signature);
            setResult(RESULT_OK);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Отмена");
        cancel.setOnClickListener(v -> {
            PMEngine.cancelPurchase();
            setResult(RESULT_CANCELED);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the pad take all the height the buttons leave.
        layout.addView(signature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        layout.addView(cancel);
        setContentView(layout);
    }
}
