/*
 * Lets the user change the date and hour window stored for one route entry, chosen by the "client"
 * and "key" intent extras. Init reads the stored date (year-month-day) and hour range (from-to)
 * through OsLocalService.DataSources and loads them into a DatePicker and two NumberPickers. It
 * then takes a snapshot string of that starting state. The check button compares the current
 * snapshot with it: only on a difference are the values written back and RESULT_OK returned,
 * otherwise RESULT_CANCELED, and the activity finishes.
 */
package ru.dorridex.osdelivery;

import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

public class DateTimeActivity extends BaseActivity implements NumberPicker.OnValueChangeListener {

    DatePicker datePicker;
    NumberPicker hourFrom, hourTo;
    /**
     * Snapshot of the starting picker state; it stays empty until the end of Init.
     */
    String _initHashCode = "";
    /**
     * Both stay -1 when the intent lacks the extra.
     */
    private int _client = -1;
    private int _key = -1;

    @Override
    protected void Init() {
        _client = getIntent().getIntExtra("client", -1);
        _key = getIntent().getIntExtra("key", -1);
        setContentView(R.layout.activity_date_time);

        // Get date and time
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        String val = OsLocalService.DataSources.GetRouteValue(_client, _key, "ДатаЗаказа");
        if (val != null) {
            String[] vals = val.split("-");
            // DatePicker months are zero-based, so a stored month 3 is passed as 2.
            datePicker.init(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]) - 1, Integer.parseInt(vals[2]), null);
        }

        hourFrom = (NumberPicker) findViewById(R.id.timePicker1);
        hourTo = (NumberPicker) findViewById(R.id.timePicker2);
        hourFrom.setOnValueChangedListener(this);
        hourFrom.setMinValue(0);
        hourFrom.setMaxValue(23);
        // The end hour may reach 24 so that a window can close at the end of the day.
        hourTo.setMaxValue(24);

        val = OsLocalService.DataSources.GetRouteValue(_client, _key, "ВремяЗаказа");
        if (val != null) {
            String[] vals = val.split("-");
            hourFrom.setValue(Integer.parseInt(vals[0]));
            hourTo.setValue(Integer.parseInt(vals[1]));
            // The end hour's minimum is set one past the start, e.g. a stored "09-12" gives from
            // 9, to 12, minimum end 10.
            hourTo.setMinValue(hourFrom.getValue() + 1);
        } else {
            // Nothing is stored, so the window defaults to 9 to 10.
            hourFrom.setValue(9);
            hourTo.setValue(10);
            hourTo.setMinValue(10);
        }

        // Get buttons
        View btn = findViewById(R.id.btnCheck);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_initHashCode.equals(GetHashcode())) {
                    // Update values
                    OsLocalService.DataSources.UpdateClaimDateTimes(_client, _key, String.format("%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()),
                            String.format("%02d-%02d", hourFrom.getValue(), hourTo.getValue()));
                    setResult(RESULT_OK, getIntent());
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                }
                finish();
            }
        });
        // Taken after every picker is filled, so the loaded values do not count as a user change.
        _initHashCode = GetHashcode();
    }

    /**
     * Builds "yyyy-MM-dd HH-HH" from the pickers, e.g. month index 2 and hours 9 and 12 give
     * "...-03-.. 09-12"; the string is compared only for equality.
     */
    private String GetHashcode(){
        return String.format("%04d-%02d-%02d %02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),hourFrom.getValue(), hourTo.getValue());
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        if((numberPicker == hourFrom) && (newVal < 24)){
            // Keeps the end hour above the start, e.g. choosing start 13 raises the end's minimum
            // to 14.
            hourTo.setMinValue(newVal + 1);
        }
    }
}
