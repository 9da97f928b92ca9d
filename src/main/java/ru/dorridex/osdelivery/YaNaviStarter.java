package ru.dorridex.osdelivery;

import android.content.Intent;
import android.net.Uri;

/** Builds the Intent that asks the navigator app to build a route to a point. */
public class YaNaviStarter {

    public Intent buildRoute(String lat, String lon) {
        String uri = "yandexnavi://build_route_on_map?lat_to=" + lat.trim() + "&lon_to=" + lon.trim();
        if (OsLocalService.CurrLat != 0)
            uri += "&lat_from=" + OsLocalService.CurrLat + "&lon_from=" + OsLocalService.CurrLong;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage("ru.yandex.yandexnavi");
    }
}
