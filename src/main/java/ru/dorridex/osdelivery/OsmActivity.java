/*
 * Lists messages from DataSources.GetOsm. Each row shows its text and a check image, and the image
 * is visible only when Confirmed is 1. Tapping a row confirms that message by its Id. The list
 * then reloads the cursor, swaps it into the adapter and closes the old one. The activity finishes
 * at once when DataSources is null.
 */
package ru.dorridex.osdelivery;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class OsmActivity extends BaseActivity {

    private ListView _listView;
    private SimpleCursorAdapter sAdapter;

    @Override
    protected void Init() {
        setContentView(R.layout.activity_osm);
        _listView = (ListView) findViewById(R.id.listOsm);
        //Колонки курсора
        String[] from = new String[] { "Message", "Confirmed" };
        //Элементы строки списка
        int[] to = new int[] { R.id.txtMsg , R.id.imgOk };
        if (OsLocalService.DataSources == null) {
            finish();
            return;
        }
        Cursor osmCursor = OsLocalService.DataSources.GetOsm();
        // Managing the cursor ties it to the activity's lifecycle.
        startManagingCursor(osmCursor);
        sAdapter = new SimpleCursorAdapter(
                this,
                R.layout.osm_list_item,
                osmCursor,
                from,
                to,
                0);
        sAdapter.setViewBinder(new CursorViewBinder());
        _listView.setAdapter(sAdapter);

        // The first row is marked checked when the list opens.
        _listView.setItemChecked(0, true);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) _listView.getItemAtPosition(position);
                // The cursor must include an Id column even though no view shows it.
                String Id = cursor.getString(cursor.getColumnIndex("Id"));
                OsLocalService.DataSources.ConfirmOsm(Id);
                //Обновляем данные
                Cursor c = OsLocalService.DataSources.GetOsm();
                startManagingCursor(c);
                Cursor old = sAdapter.swapCursor(c);
                // The old cursor is released from management before it is closed, so the activity
                // does not later requery or close it again.
                stopManagingCursor(old);
                old.close();
            }
        });
    }

    /**
     * Shows or hides the confirmation image from the Confirmed column. Every other view is left to
     * the adapter's default binding.
     */
    class CursorViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view,
                                    Cursor cursor, int columnIndex) {
            int id = view.getId();
            switch (id){
                default:
                    // Returning false lets SimpleCursorAdapter bind the view itself, e.g. the
                    // message text.
                    return false;
                case R.id.imgOk:
                    int confirmedIndex =  cursor.getColumnIndex("Confirmed");
                    int confirmed = cursor.getInt(confirmedIndex);
                    View rowView = (View)view.getParent();
                    ImageView confirmedImage = (ImageView)(rowView.findViewById(R.id.imgOk));
                    // Only the value 1 shows the image. Any other value hides it and frees its
                    // space.
                    confirmedImage.setVisibility(confirmed == 1 ? View.VISIBLE : View.GONE);
                    return true;
            }
        }
    }
}
