/*
 * Stand-in for the cash-register app, a host program reached by intents: it answers the receipt it
 * is given with the receipt's id and an outcome.
 */
package hosts;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class KassaApp {
    private KassaApp() {
    }

    public static Intent answer(Intent request, boolean success) throws JSONException {
        JSONObject receipt = new JSONObject(request.getStringExtra("receipt"));
        return new Intent()
                .putExtra("receiptUuid", receipt.getString("uuid"))
                .putExtra("success", success)
                .putExtra("message", success ? "Чек пробит" : "Недостаточно средств");
    }
}
