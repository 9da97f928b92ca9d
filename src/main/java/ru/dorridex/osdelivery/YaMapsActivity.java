package ru.dorridex.osdelivery;

import android.webkit.WebView;

/** Shows the route's undelivered points on a web map page built from their coordinates. */
public class YaMapsActivity extends BaseActivity {

    @Override
    protected void Init() {
        String points = "";
        String[] coords = OsLocalService.DataSources.GetRouteCoords().split(",");
        for (int i = 0; i + 1 < coords.length; i++) {
            // Points without coordinates leave empty or "null" entries between the pairs
            if (!IsNumber(coords[i]) || !IsNumber(coords[i + 1]))
                continue;
            points += (points.isEmpty() ? "" : "~") + coords[i].trim() + "," + coords[i + 1].trim();
            i++;
        }
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl("https://yandex.ru/maps/?rtt=auto&rtext=" + points);
        setContentView(wv);
    }

    private static boolean IsNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
