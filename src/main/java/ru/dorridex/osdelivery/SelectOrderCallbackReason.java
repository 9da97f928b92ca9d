package ru.dorridex.osdelivery;

import android.content.Intent;

/** Picks the customer's call-back reason for the point; returns it as orderCallbackReason. */
public class SelectOrderCallbackReason extends SelectCauseActivity {

    @Override
    protected void Init() {
        ShowList(OsLocalService.DataSources.GetOrderCallbackReason(), null,
                c -> setResult(RESULT_OK, new Intent().putExtra("orderCallbackReason", c.getInt(c.getColumnIndex("_id")))));
    }
}
