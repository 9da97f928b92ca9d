/*
 * Stand-in for net.steamcrafted's LoadToast (served by no registry): the called members only. The
 * text shows as a toast while loading; success or error ends it with a toast of the outcome.
 */
package net.steamcrafted.loadtoast;

import android.content.Context;
import android.widget.Toast;

public class LoadToast {
    private final Context context;
    private String text = "";
    private Toast toast;

    public LoadToast(Context context) {
        this.context = context;
    }

    public LoadToast setText(String text) {
        this.text = text;
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        return this;
    }

    public void show() {
        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void success() {
        finish("Готово");
    }

    public void error() {
        finish("Ошибка");
    }

    private void finish(String outcome) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(context, outcome, Toast.LENGTH_SHORT);
        toast.show();
    }
}
