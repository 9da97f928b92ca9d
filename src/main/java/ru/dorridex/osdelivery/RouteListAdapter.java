/*
 * Cursor adapter for the route list. When HighlightTime is on, it paints the txtDate view red for
 * open stops whose delivery window ends soon. A Timer fires immediately and then every second,
 * posting a scan to the UI thread. The scan walks the shared cursor and collects the positions of
 * rows that have no cause code, no actual delivery time, and a window end less than
 * HighlightTimeBefore minutes away, including ends that have already passed. The position list is
 * replaced, and the view refreshed, only when it changes. getView then reads the list to choose
 * between red and dark grey.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class RouteListAdapter extends SimpleCursorAdapter {
    /**
     * Cursor positions to highlight. Only the UI-thread scan writes it, and getView reads it.
     */
    private ArrayList _positions = new ArrayList();
    /**
     * Converts minutes to milliseconds: 15 minutes gives 900000.
     */
    private int _interval = OsLocalService.HighlightTimeBefore * 60 * 1000;
    /**
     * Ticks once a second while HighlightTime is on; the screen cancels it when it is destroyed.
     */
    Timer _timer;

    public RouteListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        if (OsLocalService.HighlightTime)
            (_timer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList positions = new ArrayList();
                            // The list shares this cursor, so its position is saved here and
                            // restored after the scan.
                            int oldPos = mCursor.getPosition();
                            // Today's date with seconds and milliseconds cleared. The hour, and
                            // the minute when present, are set from each row.
                            Calendar today = Calendar.getInstance();
                            today.set(Calendar.MILLISECOND, 0);
                            today.set(Calendar.SECOND, 0);
                            today.set(Calendar.MINUTE, 0);
                            if (mCursor.moveToFirst()) {
                                do {
                                    String cause = mCursor.getString(mCursor.getColumnIndex("пнКод"));
                                    String done = mCursor.getString(mCursor.getColumnIndex("ВремяФактДоставки"));
                                    // A row counts as open only when both the cause code and the
                                    // actual delivery time are null.
                                    if (cause == null && done == null) {
                                        // For "10:00-12:30", the part after the dash is "12:30",
                                        // which is split into hour "12" and optional minute "30".
                                        String[] helpers = mCursor.getString(mCursor.getColumnIndex("Время")).split("-");
                                        if (helpers.length > 1) {
                                            helpers = helpers[1].split(":");
                                            // A row whose hour or minute cannot be parsed is
                                            // skipped without being highlighted.
                                            try {
                                                Date currTime = new Date();
                                                today.set(Calendar.HOUR_OF_DAY, Integer.parseInt(helpers[0]));
                                                if (helpers.length > 1)
                                                    today.set(Calendar.MINUTE, Integer.parseInt(helpers[1]));
                                                // Milliseconds until the window ends. This is
                                                // negative once the end has passed, so late rows are
                                                // highlighted too. With now at 12:20 and the end at
                                                // 12:30, diff is 600000, which is below 900000, so
                                                // the row is marked.
                                                long diff = today.getTime().getTime() - currTime.getTime();
                                                if (diff < _interval)
                                                    positions.add(mCursor.getPosition());
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                } while (mCursor.moveToNext());
                                mCursor.moveToPosition(oldPos);
                            }
                            // Positions are collected in ascending order, so the same set always
                            // yields equal arrays and no redraw happens.
                            if (!Arrays.equals(positions.toArray(), _positions.toArray())) {
                                _positions = positions;
                                // Redraws the list, which calls getView for the visible rows with
                                // the new positions.
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }, Calendar.getInstance().getTime(), 1000);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (OsLocalService.HighlightTime) {
            View txtView = view.findViewById(R.id.txtDate);
            // The row layout must contain txtDate. Marked positions are red and all other rows
            // dark grey.
            txtView.setBackgroundColor(_positions.contains(position) ? Color.RED : Color.DKGRAY);
        }
        return view;
    }
}
