package ru.dorridex.osdelivery;

import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

public class DateTimeActivity extends BaseActivity implements NumberPicker.OnValueChangeListener {

    DatePicker dt;
    NumberPicker tm1, tm2;
    String _initHashCode = "";
    private int _client = -1;
    private int _key = -1;

    @Override
    protected void Init() {
        _client = getIntent().getIntExtra("client", -1);
        _key = getIntent().getIntExtra("key", -1);
        setContentView(R.layout.activity_date_time);

        // Get date and time
        dt = (DatePicker) findViewById(R.id.datePicker);
        String val = OsLocalService.DataSources.GetRouteValue(_client, _key, "ДатаЗаказа");
        if (val != null) {
            String[] vals = val.split("-");
            dt.init(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]) - 1, Integer.parseInt(vals[2]), null);
        }

        tm1 = (NumberPicker) findViewById(R.id.timePicker1);
        tm2 = (NumberPicker) findViewById(R.id.timePicker2);
        tm1.setOnValueChangedListener(this);
        tm1.setMinValue(0);
        tm1.setMaxValue(23);
        tm2.setMaxValue(24);

        val = OsLocalService.DataSources.GetRouteValue(_client, _key, "ВремяЗаказа");
        if (val != null) {
            String[] vals = val.split("-");
            tm1.setValue(Integer.parseInt(vals[0]));
            tm2.setValue(Integer.parseInt(vals[1]));
            tm2.setMinValue(tm1.getValue() + 1);
        } else {
            tm1.setValue(9);
            tm2.setValue(10);
            tm2.setMinValue(10);
        }

        // Get buttons
        View btn = findViewById(R.id.btnCheck);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_initHashCode.equals(GetHashcode())) {
                    // Update values
                    OsLocalService.DataSources.UpdateClaimDateTimes(_client, _key, String.format("%04d-%02d-%02d", dt.getYear(), dt.getMonth() + 1, dt.getDayOfMonth()),
                            String.format("%02d-%02d", tm1.getValue(), tm2.getValue()));
                    setResult(RESULT_OK, getIntent());
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                }
                finish();
            }
        });
        _initHashCode = GetHashcode();
    }

    private String GetHashcode(){
        return String.format("%04d-%02d-%02d %02d-%02d", dt.getYear(), dt.getMonth() + 1, dt.getDayOfMonth(),tm1.getValue(), tm2.getValue());
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        if((numberPicker == tm1) && (newVal < 24)){
            tm2.setMinValue(newVal + 1);
        }
    }
}
