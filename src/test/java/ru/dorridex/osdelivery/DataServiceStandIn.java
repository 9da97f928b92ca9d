package ru.dorridex.osdelivery;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the data-service stand-in of stubs/dataservice on a free loopback port with a fresh store. */
final class DataServiceStandIn implements AutoCloseable {
    final Process process;
    final File store;
    final String url;

    DataServiceStandIn() throws Exception {
        store = File.createTempFile("dataservice", ".db");
        store.delete();
        process = new ProcessBuilder("python3", "stubs/dataservice/server.py", "--port", "0", "--store", store.getPath())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = line.substring(line.indexOf("http://"));
    }

    /** The first column of the first row the stand-in's own store gives for the query, or null. */
    String stored(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Override
    public void close() {
        process.destroy();
        store.delete();
    }
}
