/*
 * Stand-in for the LifePay app, a host program reached by intents: it answers a payment request
 * with the response code, the amount asked and an order text.
 */
package hosts;

import android.content.Intent;

public final class LifePayApp {
    private LifePayApp() {
    }

    public static Intent answer(Intent request, String responseCode) {
        String amount = request.getStringExtra("amount");
        return new Intent()
                .putExtra("transaction_response_code", responseCode)
                .putExtra("amount", amount)
                .putExtra("order_info", "LifePay order for " + amount);
    }
}
