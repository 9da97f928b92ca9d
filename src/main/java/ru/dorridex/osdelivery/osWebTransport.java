/*
 * Runs a query text against the data service and packs the outcome into a Result. DoQuery reads
 * the url, login and password from the data sources on every call, so changed settings apply from
 * the next query on. SqlWork subclasses supply only the query text.
 */
package ru.dorridex.osdelivery;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the data service: sends the query text through Caller's SOAP Select2 call to the url,
 * login and password kept in the Settings table.
 */
public class osWebTransport {

    private final Context _context;

    public osWebTransport(Context context) {
        _context = context;
    }

    public static class Result {
        /**
         * Empty rather than null means success; callers test Error.isEmpty().
         */
        public String Error = "";
        public List<String> Fields = new ArrayList<>();
        public Object[] SelectionResult = new Object[0];
    }

    public abstract class SqlWork {
        public abstract String SelectQuery();

        public Result Execute() {
            return DoQuery(SelectQuery());
        }
    }

    public Result DoQuery(String query) {
        Caller caller = new Caller();
        String id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing device id is sent as an empty string.
        caller.Android_id = id == null ? "" : id;
        caller.Url = OsLocalService.DataSources.getUrl();
        caller.Login = OsLocalService.DataSources.getLogin();
        caller.Password = OsLocalService.DataSources.getPassword();

        Result res = new Result();
        Object[] rows = caller.Select(query);
        res.Error = caller.rslt == null ? "" : caller.rslt;
        // With no rows the defaults stay, an empty field list and a zero-length array, so callers
        // needn't check for null.
        if (rows != null) {
            res.SelectionResult = rows;
            res.Fields = caller.Fields;
        }
        return res;
    }
}
