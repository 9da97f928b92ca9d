/*
 * Builds an editable table of road-type parameters from the local database. After a grey header
 * row comes one row per record, with its name and a numeric field that is saved back on every
 * edit. When the road-type algorithm is 0, a footer row shows a total ("Спидометр на конец"), and
 * UpdateSum refreshes it after each change. With any other algorithm _txtSum stays null and
 * UpdateSum does nothing. All layout work happens in onCreate; Init is left empty.
 */
package ru.dorridex.osdelivery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

public class RoadTypeActivity extends BaseActivity {
	public static final int CodeToStart = -1;
	public static final int CodeToFinish = 0;
	private Context context;
	/**
	 * Created only when GetRoadTypeAlgorithm returns 0. When it is null, UpdateSum skips the
	 * refresh.
	 */
	private TextView _txtSum;

	@Override
	protected void Init() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_road_type);
		context = this;
		TableLayout tbl = (TableLayout) findViewById(R.id.tbl);
		TableRow tr = new TableRow(context);
		tr.setBackgroundColor(Color.parseColor("#c0c0c0"));
		tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tr.addView(new TextView(context));
		tbl.addView(tr);
		Cursor dbCursor = OsLocalService.DataSources.GetRoadType();

		if (dbCursor.moveToFirst()) {
			do {
				// Each row's watcher captures its own id, so an edit writes only to that record.
				int id = dbCursor.getInt(dbCursor.getColumnIndex("Код"));
				String name = dbCursor.getString(dbCursor.getColumnIndex("Параметр"));
				double v = dbCursor.getDouble(dbCursor.getColumnIndex("Значение"));
				// Values are shown as whole numbers: 12345.6 is displayed as "12346".
				String val = String.format("%.0f", v);
				tr = new TableRow(context);
				tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv = CreateTextView(true);
				tv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
				tv.setText(name);
				tr.addView(tv);
				// Passing false returns an EditText, so this cell is editable even though it is
				// typed as TextView.
				TextView et = CreateTextView(false);
				et.setText(val);
				et.setInputType(InputType.TYPE_CLASS_NUMBER);
				et.setGravity(Gravity.RIGHT);
				et.setSelectAllOnFocus(true);
				et.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				et.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						String val = editable.toString();
						// Every keystroke is saved at once. A field that has been emptied is
						// stored as "0".
						OsLocalService.DataSources.UpdateRoadType(id, val.isEmpty() ? "0" : val);
						UpdateSum();
					}
				});
				tr.addView(et);
				tbl.addView(tr);
			} while (dbCursor.moveToNext());
			// The footer row is added in every case, but it stays empty unless the algorithm is 0.
			tr = new TableRow(context);
			tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			if (OsLocalService.DataSources.GetRoadTypeAlgorithm() == 0) {
				TextView tv = CreateTextView(true);
				tv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10.0f));
				tv.setText("Спидометр на конец");
				tr.addView(tv);
				_txtSum = CreateTextView(true);
				_txtSum.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
				_txtSum.setGravity(Gravity.RIGHT);
				tr.addView(_txtSum);
			}
			tbl.addView(tr);

			// Fills the total once all rows exist. If the cursor has no rows, neither the footer
			// nor the total is created.
			UpdateSum();
		}
		dbCursor.close();
	}

	/**
	 * Read-only cells are plain TextViews and editable cells are EditTexts. Both use a text size
	 * of 18 sp.
	 */
	public TextView CreateTextView(Boolean isReadOnly) {
		TextView et;
		if (isReadOnly)
			et = new TextView(context);
		else
			et = new EditText(context);
		et.setTextSize(18);
		return et;
	}

	public void UpdateSum() {
		if (_txtSum != null) {
			// Reads the current total from the data source and rounds it to a whole number for
			// display.
			_txtSum.setText(String.format("%.0f", OsLocalService.DataSources.GetRoadTypeSum()));
		}
	}
}
