package ru.dorridex.osdelivery;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.function.Consumer;

/**
 * Picks a non-delivery cause for the point (extras client, key, cause) and records it; with the
 * extra PhotoVid it picks a photo kind instead and returns its code as PhotoVidRes.
 */
public class SelectCauseActivity extends BaseActivity {

    @Override
    protected void Init() {
        int client = getIntent().getIntExtra("client", -1);
        int key = getIntent().getIntExtra("key", -1);
        String vid = getIntent().getStringExtra("PhotoVid");
        if (vid != null)
            ShowList(OsLocalService.DataSources.GetPhotoVid(vid), null,
                    c -> setResult(RESULT_OK, new Intent().putExtra("PhotoVidRes", c.getInt(c.getColumnIndex("Код")))));
        else
            ShowList(OsLocalService.DataSources.GetCauses(), getIntent().getStringExtra("cause"), c -> {
                OsLocalService.DataSources.UpdateCause(client, key, c.getString(c.getColumnIndex("_id")));
                setResult(RESULT_OK);
            });
    }

    /** Lists the cursor's Наименование with the current one marked; a pick hands its row on and closes. */
    protected void ShowList(Cursor cursor, String current, Consumer<Cursor> pick) {
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, cursor,
                new String[]{"Наименование"}, new int[]{android.R.id.text1}, 0));
        while (current != null && cursor.moveToNext())
            if (current.equals(cursor.getString(cursor.getColumnIndex("Наименование"))))
                list.setItemChecked(cursor.getPosition(), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            cursor.moveToPosition(position);
            pick.accept(cursor);
            finish();
        });
        setContentView(list);
    }
}
