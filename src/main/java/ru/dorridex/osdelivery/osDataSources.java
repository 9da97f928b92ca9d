/*
 * Keeps the delivery app's local SQLite data and exchanges it with a server. The data covers
 * settings, route points and their goods, saved marking codes, lookup lists, GPS points, arrive
 * and go events, photos, terminal responses, messages and a log. One writable handle, opened in
 * the constructor, serves every method. Route data arrives as arrays of strings and replaces whole
 * tables, and the user's progress is written back row by row. A point's Цвет moves through states:
 * MarkChanged sets 3, UpdateChangedToSend turns 3 into 1, SendRouteData turns 1 into 4, and after
 * the server accepts the batch 4 becomes 2. Points left at 4 return to 1 for another try.
 * SendRouteData packs all pending rows into one text batch for OsLocalService.Transport.
 */
package ru.dorridex.osdelivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class osDataSources {

	/**
	 * Opening through SQLiteHelper creates or upgrades the schema first. The resulting handle
	 * stays in _db until CloseDatabase or finalize closes it, so no other method may run after
	 * that.
	 */
	public osDataSources(Context context){
		_context = context;

		SQLiteHelper sql = new SQLiteHelper(context);

		_db = sql.getWritableDatabase();
	}

	/**
	 * Only used to show error messages from the catch blocks, including those in onUpgrade.
	 */
	private Context _context = null;
	private String _routeKey = null;

	/**
	 * Each flag is read from the Settings table, with its current static value passed as the
	 * default. A missing key therefore leaves the flag unchanged. A stored "1" sets the flag true;
	 * any other stored value, even an empty one, sets it false.
	 */
	public void fillSettings()
	{
		OsLocalService.UseLog = "1".equals(getSettingsValue("log", OsLocalService.UseLog ? "1" : "0"));

		OsLocalService.ShowAuthButton = "1".equals(getSettingsValue("вводавторизации", OsLocalService.ShowAuthButton ? "1" : "0"));
		OsLocalService.ShowChequeButton = "1".equals(getSettingsValue("мобпринтер", OsLocalService.ShowChequeButton ? "1" : "0"));
		OsLocalService.ShowPayButton = "1".equals(getSettingsValue("оплатакартой", OsLocalService.ShowPayButton ? "1" : "0"));
		OsLocalService.ShowBarcodeButton = "1".equals(getSettingsValue("чтениештрихкода", OsLocalService.ShowBarcodeButton ? "1" : "0"));
		OsLocalService.ShowDmButton = "1".equals(getSettingsValue("внешнийсканер", OsLocalService.ShowDmButton ? "1" : "0"));
		OsLocalService.ShowRoadButton = "1".equals(getSettingsValue("пробег", OsLocalService.ShowRoadButton ? "1" : "0"));
		OsLocalService.ShowPhotoButton = "1".equals(getSettingsValue("фото", OsLocalService.ShowPhotoButton ? "1" : "0"));
		OsLocalService.ShowPaymentWarning = "1".equals( getSettingsValue("предупрповтоплаты", OsLocalService.ShowPaymentWarning ? "1" : "0"));
		OsLocalService.HighlightTime = "1".equals( getSettingsValue("контрольвремени", OsLocalService.HighlightTime ? "1" : "0"));
		OsLocalService.SendZero = "1".equals( getSettingsValue("передаватьноль", OsLocalService.SendZero ? "1" : "0"));
		OsLocalService.InstantGetBarcode = "1".equals( getSettingsValue("чтениештрихавто", OsLocalService.InstantGetBarcode ? "1" : "0"));
		// The default "0" means a missing key sets the warning lead to 0. A stored value that is
		// not a number is swallowed here, and the previous value stays.
		try {
			OsLocalService.HighlightTimeBefore = Integer.parseInt( getSettingsValue("предупредитьза", "0"));
		}
		catch (NumberFormatException n){
		}

		// With a missing or empty setting, "".split("~") gives an array holding one empty string,
		// not an empty array.
		OsLocalService.ReadonlyCodes = getSettingsValue("запретредакт", "").split("~");
		OsLocalService.ResetToZero = getSettingsValue("сбросвноль", "").split("~");
	}

	private String getSettingsValue(String key)
	{
		return getSettingsValue(key, "");
	}

	/**
	 * Returns def only when no row has the key. A row whose value is NULL yields "" instead, and
	 * every found value is trimmed, so " x " comes back as "x".
	 */
	public String getSettingsValue(String key, String def)
	{
		String res = null;
		Cursor c = _db.rawQuery("select Значение from Settings where Ключ=?", new String[]{key});
		if (c.getCount() > 0) {
			c.moveToFirst();
			res = c.getString(0);
			res = res == null ? "" : res.trim();
		}
		c.close();
		return res == null ? def : res;
	}

	/**
	 * Ключ is the primary key, so CONFLICT_REPLACE turns the insert into an upsert: a second call
	 * with the same key overwrites the first value.
	 */
	public void setSettingsValue(String key, String value)
	{
		ContentValues args = new ContentValues();
		args.put("Ключ", key);
		args.put("Значение", value);
		_db.insertWithOnConflict("Settings", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private SQLiteDatabase _db;

	/**
	 * Reads the stored value once, then serves it from the field. Only setRouteKey refreshes the
	 * cache, so writing "RouteKey" through setSettingsValue directly leaves a stale copy here.
	 */
	public String getRouteKey()
	{
		if (_routeKey == null) {
			_routeKey = getSettingsValue("RouteKey");
		}
		return _routeKey;
	}

	/**
	 * Caches for the lazy getters below, where null means not read yet. After the first read a
	 * missing key is cached as "", so it is not looked up again.
	 */
	private String _url = null;
	private String _login = null;
	private String _password = null;
	private String _navigator = null;
	private String _info = null;
	private String _date = null;
	private String _printerAddress = null;

	public Object[] Route;
	public Object[] Goods;

	/**
	 * Set for the length of one SendRouteData run so that a second call returns at once instead of
	 * building a duplicate batch.
	 */
	boolean _sending = false;

	public String getBankKey(){
		return getSettingsValue("BankKey");
	}

	/**
	 * Any non-empty stored value counts as true; the setter stores "1" or an empty string.
	 */
	public boolean getOneBeep(){
		return  !getSettingsValue("OneBeep").isEmpty();
	}
	public void setOneBeep(boolean value){
		setSettingsValue("OneBeep", value ? "1" : "");
	}

	public void setBankKey(String value){
		setSettingsValue("BankKey", value);
	}

	public String getUrl()
	{
		if (_url == null) {
			_url = getSettingsValue("url");
		}
		return _url;
	}

	public String getLogin()
	{
		if (_login == null) {
			_login = getSettingsValue("login");
		}
		return _login;
	}

	public String getPassword()
	{
		if (_password == null) {
			_password = getSettingsValue("password");
		}
		return _password;
	}

	public String getNavigator()
	{
		if (_navigator == null) {
			_navigator = getSettingsValue("navigator");
		}
		return _navigator;
	}

	public void setRouteKey(String value){
		_routeKey = value;
		setSettingsValue("RouteKey", value);
	}

	public void setUrl(String value){
		_url = value;
		setSettingsValue("url", value);
	}

	public void setLogin(String value){
		_login = value;
		setSettingsValue("login", value);
	}

	public void setPassword(String value){
		_password = value;
		setSettingsValue("password", value);
	}

	public void setNavigator(String value){
		_navigator = value;
		setSettingsValue("navigator", value);
	}

	public String getInfo(){
		if (_info == null) {
			_info = getSettingsValue("Info");
		}
		return _info;
	}

	public void setInfo(String value){
		_info = value;
		setSettingsValue("Info", value);
	}

	public String getDate(){
		if (_date == null) {
			_date = getSettingsValue("Date");
		}
		return _date;
	}

	public void setDate(String value){
		_date = value;
		setSettingsValue("Date", value);
	}

	public String getPrinterAddress() {
		if (_printerAddress == null) {
			_printerAddress = getSettingsValue("PrinterAddress");
		}
		return _printerAddress;
	}

	public void setPrinterAddress(String value){
		_printerAddress = value;
		setSettingsValue("PrinterAddress", value);
	}

	/**
	 * Only the exact text "yes" is true. The setter writes "no" rather than clearing the key, so
	 * both states are stored rows.
	 */
	public boolean getChkSaveLogin()
	{
		return "yes".equals(getSettingsValue("ChkSaveLogin"));
	}
	public void setChkSaveLogin(boolean value)
	{
		setSettingsValue("ChkSaveLogin", value ? "yes" : "no");
	}

	public boolean getChkSavePsw()
	{
		return "yes".equals(getSettingsValue("ChkSavePsw"));
	}
	public void setChkSavePsw(boolean value)
	{
		setSettingsValue("ChkSavePsw", value ? "yes" : "no");
	}

	public String getPayLogin()
	{
		return getSettingsValue("PayLogin");
	}
	public void setPayLogin(String value)
	{
		setSettingsValue("PayLogin", value);
	}

	public String getPayPsw()
	{
		return getSettingsValue("PayPsw");
	}
	public void setPayPsw(String value)
	{
		setSettingsValue("PayPsw", value);
	}

	public String getPayDevice()
	{
		return getSettingsValue("PayDevice");
	}
	public void setPayDevice(String value)
	{
		setSettingsValue("PayDevice", value);
	}

	/**
	 * Replaces the whole table with the given rows. Each element must be a String[] with at least
	 * 19 entries in the fixed order used below. One ContentValues object is reused, but every key
	 * is overwritten on each pass, so no value leaks from the previous row.
	 */
	public void UpdateRoutePoints( Object[] route )
	{
		try{
			// No transaction wraps this delete and the inserts. If an insert throws, the error is
			// shown and the table keeps only the rows written before the failing one.
			_db.delete("dlvRoutePoints", null, null);

			ContentValues cv = new ContentValues();
			for (Object item : route) {
				String[] items = (String[]) item;
				cv.put("Порядок", items[0]);
				cv.put("Клиент", items[1]);
				cv.put("Ключ", items[2]);
				cv.put("Время", items[3]);
				cv.put("Адрес", items[4]);
				// Both info columns are stored with OsLocalService.HtmlHead in front of the server
				// text.
				cv.put("Информация", OsLocalService.HtmlHead + items[5]);
				cv.put("Информация2", OsLocalService.HtmlHead + items[6]);
				cv.put("Статус", items[7]);
				cv.put("ВремяФактДоставки", items[8]);
				cv.put("пнКод", items[9]);
				cv.put("Цвет", items[10]);
				cv.put("Координаты", items[11]);
				cv.put("КодАвториз", items[12]);
				cv.put("ИНН", items[13]);
				cv.put("ДатаЗаказа", items[14]);
				cv.put("ВремяЗаказа", items[15]);
				cv.put("QR", items[16]);
				cv.put("EMail", items[17]);
				cv.put("Вендинг", items[18]);

				_db.insertOrThrow("dlvRoutePoints", null, cv);
			}
		} catch (Exception ex){
			OsLocalService.ShowError(_context, ex.getMessage());
		}
	}

	/**
	 * Replaces all goods rows from positional String[] entries 0 to 14. Unlike the route points,
	 * insert does not throw on a failing row; that row is skipped and the loop goes on.
	 */
	public void UpdateGoods( Object[] goods )
	{
		try {
			_db.delete("dlvRoutePointsGoods", null, null);

			ContentValues cv = new ContentValues();
			int i = 0;
			for (Object item : goods) {
				String[] items = (String[]) item;
				cv.put("Порядок", items[0]);
				cv.put("Клиент", items[1]);
				cv.put("Ключ", items[2]);
				cv.put("Группа", items[3]);
				cv.put("Код", items[4]);
				cv.put("Наименование", items[5]);
				cv.put("Заявлено", items[6]);
				cv.put("Сумма", items[7]);
				cv.put("Получено", items[8]);
				cv.put("ЗаменаГруппа", items[9]);
				cv.put("ЗаменаКод", items[10]);
				cv.put("Цена", items[11]);
				cv.put("GTIN", items[12]);
				cv.put("GTINpack", items[13]);
				cv.put("pack", items[14]);

				_db.insert("dlvRoutePointsGoods", null, cv);
				i += 1;
			}
		}
		catch (Exception ex){
			OsLocalService.ShowError(_context, ex.getMessage());
		}
	}

	/**
	 * Each entry holds Клиент, Ключ, Группа, Код and DataMatrixCode at positions 0 to 4. The group
	 * is trimmed before storing so it matches the trimmed group strings that the lookups return.
	 */
	public void UpdateKmSave( Object[] goods )
	{
		try {
			_db.delete("KmSave", null, null);
			for (Object item : goods) {
				String[] items = (String[]) item;
				_db.execSQL("insert into KmSave ([Клиент], [Ключ], [Группа], [Код], [DataMatrixCode]) values(?, ?, ?, ?, ?)",
						new Object[]{items[0], items[1], items[2].trim(), items[3], items[4]});
			}
		}
		catch (Exception ex){
			OsLocalService.ShowError(_context, ex.getMessage());
		}
	}
	/**
	 * Entries with a null first element are skipped. This and the lookup loaders below have no
	 * catch, so a failing statement reaches the caller with the table already emptied.
	 */
	public void UpdateCauses( Object[] causes )
	{
		_db.delete("CdCauses", null, null);

		ContentValues cv = new ContentValues();
		for (Object item : causes) {
			String[] items = (String[]) item;
			if (items[0] != null){
				cv.put("пнКод", items[0]);
				cv.put("Наименование", items[1]);

				_db.insert("CdCauses", null, cv);
			}
		}
	}


	public void UpdateAlterGoods( Object[] alterGoods )
	{
		_db.delete("dlvAlterGoods", null, null);

		ContentValues cv = new ContentValues();
		for (Object item : alterGoods) {
			String[] items = (String[]) item;
			if (items[0] != null){
				cv.put("Группа", items[0]);
				cv.put("Код", items[1]);
				cv.put("Наименование", items[2]);
				cv.put("ГрупЗамена", items[3]);

				_db.insert("dlvAlterGoods", null, cv);
			}
		}
	}

	public void InsertRoadType( Object[] roadType )
	{
		_db.delete("RoadType", null, null);

		ContentValues cv = new ContentValues();
		for (Object item : roadType) {
			String[] items = (String[]) item;
			if (items[0] != null){
				cv.put("Код", items[0]);
				cv.put("Параметр", items[1]);
				cv.put("Значение", items[2]);

				_db.insert("RoadType", null, cv);
			}
		}
	}
	/**
	 * Changes the value of the parameter whose Код matches; other rows keep their values.
	 */
	public void UpdateRoadType( Integer code, String value )
	{
		_db.execSQL("update RoadType set Значение = ? where Код = ?", new Object[]{value, code});
	}
	/**
	 * The caller owns and must close the cursor. The _id column is selected because Android cursor
	 * adapters require it.
	 */
	public Cursor GetRoadType(){
		return _db.rawQuery("select _id, Код, Параметр, Значение from RoadType", null);
	}
	/**
	 * An aggregate without GROUP BY returns one row even for an empty table, so the result comes
	 * from the first row.
	 */
	public double GetRoadTypeSum()
	{
		Cursor c = _db.rawQuery("select sum(Значение) from RoadType", null);
		if (c.moveToFirst()){
			return c.getDouble(0);
		}
		return 0;
	}
	/**
	 * Returns the value of the first row with this code, or 0 when there is none.
	 */
	public double GetRoadTypeValue( int code)
	{
		Cursor c = _db.rawQuery(String.format("select Значение from RoadType where Код = %d", code), null);
		if (c.moveToFirst()){
			return c.getDouble(0);
		}
		return 0;
	}
	/**
	 * Returns 1 when a row with Код 0 exists and 0 otherwise; the value of that row is not read.
	 */
	public int GetRoadTypeAlgorithm()
	{
		Cursor c = _db.rawQuery(String.format("select 1 from RoadType where Код = %d", 0), null);
		return c.moveToFirst() ? 1 : 0;
	}


	public void UpdatePhotoVid( Object[] photoVid )
	{
		_db.delete("PhotoVid", null, null);

		ContentValues cv = new ContentValues();
		for (Object item : photoVid) {
			String[] items = (String[]) item;
			if (items[0] != null) {
				cv.put("Код", items[0]);
				cv.put("ВидФото", items[1]);
				cv.put("ИдФотоТип", items[2]);

				_db.insert("PhotoVid", null, cv);
			}
		}
	}

	public void UpdateOrderCallbackReason( Object[] causes )
	{
		_db.delete("OrderCallbackReason", null, null);

		ContentValues cv = new ContentValues();
		for (Object item : causes) {
			String[] items = (String[]) item;
			if (items[0] != null){
				cv.put("пнЗвонка", items[0]);
				cv.put("Наименование", items[1]);

				_db.insert("OrderCallbackReason", null, cv);
			}
		}
	}

	/**
	 * ВидФото is renamed Наименование so this list binds to the same column name as the causes
	 * list. Only kinds whose ИдФотоТип equals vid are returned.
	 */
	public Cursor GetPhotoVid(String vid){
		return _db.rawQuery("select _id, Код, ВидФото as Наименование from PhotoVid where ИдФотоТип = ?", new String[]{vid});
	}

	/**
	 * A non-empty filter wins over the filtered flag. It matches as a substring of Адрес or
	 * Информация; for example "Park" becomes "%Park%". The left join adds the cause name, which is
	 * NULL for points without a cause.
	 */
	public Cursor GetRoutePoints( boolean filtered, String filter )
	{
		if (filter != null && !"".equals(filter)) {
			String like = "%" + filter + "%";
			return _db.rawQuery("select a.*, b.Наименование from dlvRoutePoints a left outer join CdCauses b on a.пнКод = b.пнКод where a.Адрес like ? or Информация like ? order by a.Порядок", new String[]{like, like});
		}
		// Shows only points that have no ВремяФактДоставки yet, that is points no delivery, goods
		// or cause update has touched.
		if (filtered) {
			return _db.rawQuery("select a.*, b.Наименование from dlvRoutePoints a left outer join CdCauses b on a.пнКод = b.пнКод where ВремяФактДоставки is null order by a.Порядок", null);
		}
		else
			return _db.rawQuery("select a.*, b.Наименование from dlvRoutePoints a left outer join CdCauses b on a.пнКод = b.пнКод order by a.Порядок", null);
	}

	/**
	 * Joins the coordinates of the points without fact time in route order, each followed by a
	 * comma. Two points give "c1,c2," with a trailing comma, and none give "".
	 */
	public String GetRouteCoords(){
		Cursor c = _db.rawQuery("select Координаты from dlvRoutePoints where ВремяФактДоставки is null order by Порядок", null);
		String coords = "";
		if (c.moveToFirst()){
			do {
				coords += c.getString(0) + ",";
			} while (c.moveToNext());
		}
		return coords;
	}

	public boolean AreThereRoutePoints(){
		Cursor c = _db.rawQuery("select 1 from dlvRoutePoints", null);
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}

	/**
	 * True once SetFactTime has stamped the point; every later call keeps the first stamp.
	 */
	public boolean IsPointFilled(int client, int key){
		Cursor c = _db.rawQuery("select 1 from dlvRoutePoints where Клиент=? and Ключ =? and ВремяФактДоставки is not null",
				new String[]{Integer.toString(client), Integer.toString(key)});
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}

	/**
	 * True when at least one goods row of the point has a non-empty GTIN. A NULL GTIN fails the !=
	 * '' test in SQL, so such rows do not count.
	 */
	public boolean AreGtinsInClaim(int client, int key){
		Cursor c = _db.rawQuery("select Наименование, gtin, GTINpack, pack from dlvRoutePointsGoods where Клиент=? and Ключ =? and GTIN != ''",
				new String[]{Integer.toString(client), Integer.toString(key)});
		boolean res = c.moveToFirst();
		String coords = "";
		if (c.moveToFirst()){
			do {
				coords += c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + ",";
			} while (c.moveToNext());
		}
		c.close();
		return res;
	}

	/**
	 * Rows come in _id order, which is the order the codes were saved.
	 */
	public Cursor GetForKmSave(int client, int key) {
		return _db.query("KmSave", null, String.format("Клиент=%d and Ключ=%d", client, key), null, null, null, "_id");
	}

	/**
	 * Scans every row holding this code and stops at the first one saved under a different client
	 * or key. For example, a code saved for 5/7 and checked for 5/8 gives true, while rows under
	 * the same pair are ignored.
	 */
	public boolean IsDMCodeAlreadyAddedToOtherClient(int client, int key, String dmCode) {
		Cursor c = _db.rawQuery("select Клиент, Ключ from KmSave where DataMatrixCode = ?",
				new String[]{dmCode});
		boolean res = false;
		if (c.moveToFirst()){
			do {
				if (c.getInt(0) != client || c.getInt(1) != key){
					res = true;
					break;
				}
			} while (c.moveToNext());
		}
		c.close();
		return res;
	}

	/**
	 * True while a GTIN row of the point still has less received than claimed. Rows with NULL
	 * Получено do not pass the comparison.
	 */
	public boolean AreThereClaimedGtins(int client, int key) {
		Cursor c = _db.rawQuery("select * from dlvRoutePointsGoods where Клиент=? and Ключ =? and GTIN != '' and Заявлено > Получено",
				new String[]{Integer.toString(client), Integer.toString(key)});
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}

	/**
	 * Returns "group;code" of the goods that already hold this code for this point, or null when
	 * it is not saved there. The group is trimmed so the result can go straight into UpdateGoods.
	 */
	public String IsDMCodeAlreadyAdded(int client, int key, String dmCode) {
		Cursor c = _db.rawQuery("select * from KmSave where Клиент=? and Ключ =?",
				new String[]{Integer.toString(client), Integer.toString(key)});
		String coords = "";
		if (c.moveToFirst()){
			do {
				coords += c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + ",";
			} while (c.moveToNext());
		}
		c.close();

		c = _db.rawQuery("select Группа, Код from KmSave where Клиент=? and Ключ =? and DataMatrixCode = ?",
				new String[]{Integer.toString(client), Integer.toString(key), dmCode});
		String res = null;
		if (c.moveToFirst())
			res = c.getString(0).trim() + ";" + c.getString(1);
		c.close();
		return res;
	}

	/**
	 * Deletion matches all five values, so if the same code was saved twice for the same goods,
	 * both rows go at once.
	 */
	public void UpdateDMCode(int client, int key, String grp, String code, String dmCode, boolean insert) {
		AddLog(client, key, String.format("UpdateDMCode: %s %s : %s", grp, code, dmCode));
		if (insert) {
			_db.execSQL("insert into KmSave ([Клиент], [Ключ], [Группа], [Код], [DataMatrixCode]) values(?, ?, ?, ?, ?)",
					new Object[]{client, key, grp, code, dmCode});
		}
		else {
			_db.execSQL("delete from KmSave where [Клиент] = ? and [Ключ] = ? and [Группа] = ? and [Код] = ? and [DataMatrixCode] = ?",
					new Object[]{client, key, grp, code, dmCode});
		}
	}

	/**
	 * Counts the saved codes per group and code of the point, and writes each count as Получено
	 * through UpdateGoods, which also stamps fact time. For example, three codes under "A;5" set
	 * that row to "3". Goods without saved codes keep their value.
	 */
	public void UpdateCountFromKmSave(int client, int key) {
		Cursor c = _db.rawQuery("select Группа, Код, count(*) from KmSave b where Клиент=? and Ключ =? group by Группа, Код",
				new String[]{Integer.toString(client), Integer.toString(key)});

		if (c.moveToFirst()){
			do {
				UpdateGoods(client, key, c.getString(2), c.getString(0) + ";" + c.getString(1));
			} while (c.moveToNext());
		}
	}

	/**
	 * Maps a scanned GTIN, unit or pack, to "group;code". Rows still short of the claimed amount
	 * are preferred, highest Цена first. Example: A (price 10, 2 of 2 received) and B (price 5, 0
	 * of 3) give B. If every match is already full, the fallback query allows over-scanning: with
	 * both rows full, A wins on price. Null means the GTIN is not in the claim.
	 */
	public String GetAssGrpCodeForGtin(int client, int key, String gtin){
		Cursor c = _db.rawQuery("select Группа, Код, Заявлено, Получено, Цена, GTIN, GTINpack from dlvRoutePointsGoods where Клиент=? and Ключ =? and (GTIN = ? or GTINpack = ?) and Получено < Заявлено order by Цена desc, Порядок, Группа, Код",
				new String[]{Integer.toString(client), Integer.toString(key), gtin, gtin});
		boolean exists = c.moveToFirst();
		if (!exists) {
			c = _db.rawQuery("select Группа, Код, Заявлено, Получено, Цена, GTIN, GTINpack from dlvRoutePointsGoods where Клиент=? and Ключ =? and (GTIN = ? or GTINpack = ?) order by Цена desc, Порядок, Группа, Код",
					new String[]{Integer.toString(client), Integer.toString(key), gtin, gtin});
			exists = c.moveToFirst();
		}
		String res = null;
		if (exists)
			res = c.getString(0).trim() + ";" + c.getString(1);
		c.close();
		return res;
	}

	/**
	 * Returns the pack size when the scanned GTIN is the pack GTIN of that goods row. Otherwise it
	 * returns 1, so a unit scan counts as one piece.
	 */
	public Integer GetCountForGtinPack(int client, int key, String grp, String code, String gtin){
		Cursor c = _db.rawQuery("select pack from dlvRoutePointsGoods where Клиент=? and Ключ =? and Trim(Группа) = ? and Код = ? and GTINpack = ?",
				new String[]{Integer.toString(client), Integer.toString(key), grp, code, gtin});
		boolean exists = c.moveToFirst();
		Integer res = exists ? c.getInt(0) : 1;
		c.close();
		return res;
	}

	/**
	 * Asks for the Email column, while UpdateRoutePoints writes EMail; SQLite matches column names
	 * without regard to case. A missing or empty address is replaced by a fixed placeholder, so
	 * the result is never null.
	 */
	public String GetPointEmail(int client, int key) {
		Cursor c = _db.rawQuery("select Email from dlvRoutePoints where Клиент=? and Ключ =?",
				new String[]{Integer.toString(client), Integer.toString(key)});
		String res = null;
		if (c.moveToFirst())
			res = c.getString(0);
		if ((res == null) || "".equals(res))
			res = "test@test.ru";
		c.close();
		return res;
	}

	/**
	 * True only when Вендинг is stored as 1; a missing point gives false.
	 */
	public Boolean IsPointVending(int client, int key){
		Cursor c = _db.rawQuery("select Вендинг from dlvRoutePoints where Клиент=? and Ключ =?",
				new String[]{Integer.toString(client), Integer.toString(key)});
		Integer vendingValueAsInt = 0;
		if (c.moveToFirst()){
			vendingValueAsInt = c.getInt(0);
		}
		return vendingValueAsInt == 1;
	}

	/**
	 * True for Цвет 1 (MarkToSend), 4 (picked up by SendRouteData) and 2 (accepted by the server).
	 * Changed points (3) and unknown points give false.
	 */
	public boolean CanShowPaidMessage(int client, int key){
		Cursor c = _db.rawQuery("select Цвет from dlvRoutePoints where Клиент=? and Ключ =?",
				new String[]{Integer.toString(client), Integer.toString(key)});
		boolean res = c.moveToFirst();
		if (res){
			int sent = c.getInt(0);
			res = sent == 1 || sent == 2 || sent == 4;
		}
		c.close();
		return res;
	}

	/**
	 * The client and key are formatted as integers into the SQL; only the name filter is bound.
	 * SendRouteData passes "" to get all goods of the point.
	 */
	public Cursor GetGoods( int client, int key, String filter )
	{
		if (filter != null && !"".equals(filter)) {
			return _db.rawQuery("select * from dlvRoutePointsGoods where Наименование like ? and Клиент=" + client + " and Ключ=" + key + " order by Порядок, Группа, Код", new String[]{"%" + filter + "%"});
		}
		return _db.query("dlvRoutePointsGoods", null, String.format("Клиент=%d and Ключ=%d", client, key), null, null, null, "Порядок, Группа, Код");
	}

	/**
	 * Returns one less than the smallest Порядок of the point's goods, so a row inserted with it
	 * sorts first.
	 */
	public Integer GetGoodsMinOrder(int client, int key)
	{
		Cursor c = _db.rawQuery("select min(Порядок) from dlvRoutePointsGoods where Клиент=" + client + " and Ключ=" + key, null);
		if (c.moveToFirst()){
			return c.getInt(0) - 1;
		}
		return -1;
	}

	/**
	 * True if any goods row of the point has a non-NULL Получено, zero included.
	 */
	public boolean AreThereGoods(int client, int key)
	{
		Cursor c = _db.rawQuery(String.format("select * from dlvRoutePointsGoods where Клиент = %d and Ключ = %d and Получено is not null", client, key), null);
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}


	/**
	 * пнКод is renamed _id so the causes can feed a cursor adapter directly.
	 */
	public Cursor GetCauses()
	{
		return _db.rawQuery("select пнКод as _id, Наименование from CdCauses order by пнКод", null);
	}

	/**
	 * An empty filter adds nothing to the SQL. A non-empty one becomes a LIKE clause, and its
	 * pattern goes last in the bound arguments. Goods already in the point's claim are always left
	 * out.
	 */
	public Cursor GetAlterGoods(Integer client, Integer key, String grp, String code, String filter){
		String like = null;
		if (!"".equals(filter)) {
			like = "%" + filter + "%";
			filter = " and Наименование like ?";
		}
		// In agent mode every alternative goods row may be offered, with no link to the given grp
		// and code.
		if (OsLocalService.AppTypeAgent) {
			return _db.rawQuery("select * from dlvAlterGoods a where not exists (select * from dlvRoutePointsGoods b where a.Группа=b.Группа and a.Код=b.Код and Клиент=? and Ключ=?)" + filter + " order by Код",
					like == null ? new String[]{client.toString(), key.toString()} : new String[]{client.toString(), key.toString(), like});
		}
		else {
			// Otherwise the replacement group of the given goods is looked up. When the goods is
			// not listed or its group is empty, "0" is used. Example: a goods with ГрупЗамена 7
			// gets the other goods of group 7.
			Cursor c = _db.rawQuery("select ГрупЗамена from dlvAlterGoods where Группа=? and Код=?", new String[]{grp, code});
			String grpRepl = "0";
			if (c.getCount() > 0) {
				c.moveToFirst();
				grpRepl = c.getString(0);
				if (grpRepl == null || grpRepl.isEmpty()) {
					grpRepl = "0";
				}
			}
			return _db.rawQuery("select * from dlvAlterGoods a where ГрупЗамена=? and not exists (select * from dlvRoutePointsGoods b where a.Группа=b.Группа and a.Код=b.Код and Клиент=? and Ключ=?)" + filter + " order by Код",
					like == null ? new String[]{grpRepl, client.toString(), key.toString()} : new String[]{grpRepl, client.toString(), key.toString(), like});
		}
	}

	public int GetAlterGoodsCount(){
		Cursor c = _db.rawQuery("select * from dlvAlterGoods", null);
		int res = c.getCount();
		c.close();
		return res;
	}

	public Cursor GetOrderCallbackReason()
	{
		return _db.rawQuery("select пнЗвонка as _id, Наименование from OrderCallbackReason order by пнЗвонка", null);
	}

	/**
	 * Logs the change first, then sets Цвет for every row of the client and key pair, whatever
	 * value it had.
	 */
	public void UpdateRoutePointsColor(int client, int key, int color)
	{
		AddLog(client, key, String.format("UpdateRoutePointsColor: %d/%d> %d", client, key, color));
		ContentValues args = new ContentValues();
		args.put("Цвет", color);
		_db.update("dlvRoutePoints", args, String.format("Клиент=%d and Ключ=%d", client, key), null);
	}

	/**
	 * Only a point still at 4 becomes 2. A point that was changed again while the batch was on its
	 * way keeps its newer state and goes out on the next send.
	 */
	public void UpdateRoutePointsColorSent(int client, int key)
	{
		AddLog(client, key, String.format("UpdateRoutePointsColorSent: %d/%d> %d", client, key, 2));
		ContentValues args = new ContentValues();
		args.put("Цвет", 2);
		_db.update("dlvRoutePoints", args, String.format("Клиент=%d and Ключ=%d and Цвет = 4", client, key), null);
	}

	/**
	 * Promotes edited points (3) to queued (1), the only state SendRouteData picks up.
	 */
	public void UpdateChangedToSend()
	{
		_db.execSQL("update dlvRoutePoints set Цвет = 1 where Цвет = 3");
	}

	/**
	 * Puts back to 1 every point still at 4 after a send, so the failed ones are sent again next
	 * time.
	 */
	public void UpdateSendingToSend()
	{
		_db.execSQL("update dlvRoutePoints set Цвет = 1 where Цвет = 4");
	}

	/**
	 * Stores the new order date and times but leaves Цвет as it is, so the change is sent only if
	 * something else marks the point.
	 */
	public void UpdateClaimDateTimes(Integer client, Integer key, String date, String times){
		ContentValues args = new ContentValues();
		args.put("ДатаЗаказа", date);
		args.put("ВремяЗаказа", times);
		_db.update("dlvRoutePoints", args, String.format("Клиент=%d and Ключ=%d", client, key), null);
	}

	/**
	 * Gives "" when the point does not exist; a stored NULL comes back as null.
	 */
	public String GetAuthCode(int client, int key)
	{
		Cursor cursor = _db.rawQuery("select КодАвториз from dlvRoutePoints where Клиент=? and Ключ =?",
				new String[]{ Integer.toString(client), Integer.toString(key)});
		String res = "";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = cursor.getString(0);
		}
		cursor.close();
		return res;
	}

	/**
	 * Besides storing the code, it marks the point as changed (3) so it goes out with the next
	 * send.
	 */
	public void SetAuthCode(int client, int key, String code)
	{
		String sql = "update dlvRoutePoints set КодАвториз = ? where Клиент=? and Ключ =?";
		_db.execSQL(sql, new Object[] { code, Integer.toString(client), Integer.toString(key)});
		MarkChanged(client, key);
	}

	public void MarkChanged(int client, int key)
	{
		UpdateRoutePointsColor(client, key, 3);
	}

	public Boolean IsChanged(int client, int key)
	{
		Cursor c = _db.rawQuery("select Клиент, Ключ from dlvRoutePoints where Цвет = 3 and Клиент = ? and Ключ = ?",
				new String[]{String.valueOf(client), String.valueOf(key)});
		boolean res = c.moveToFirst();
		c.close();
		return res;
	}

	public void MarkToSend(int client, int key)
	{
		UpdateRoutePointsColor(client, key, 1);
	}

	/**
	 * The "is null" condition keeps the first stamp, so repeated updates do not move the fact
	 * time.
	 */
	public void SetFactTime(int client, int key)
	{
		String sql = "update dlvRoutePoints set ВремяФактДоставки = ? where Клиент=? and Ключ =? and ВремяФактДоставки is null";
		_db.execSQL(sql, new Object[] { OsLocalService.GetCurrentTime(), client, key});
	}

	/**
	 * Sets received equal to claimed only for goods with an empty GTIN. GTIN goods are counted
	 * from scans, and rows whose GTIN is NULL are not updated because NULL == '' is not true in
	 * SQL.
	 */
	public void FillGoods(int client, int key)
	{
		AddLog(client, key, String.format("FillGoods: %s/%s>", client, key));
		SetFactTime(client, key);
		String sql = "update dlvRoutePointsGoods set Получено = Заявлено where Клиент=? and Ключ =? and GTIN == ''";
		_db.execSQL(sql, new Integer[] { client, key});
	}

	/**
	 * field is put into the SQL text as is, so it must be a column name. Groups are compared
	 * trimmed, so stored trailing spaces do not matter. Returns "" when no row matches.
	 */
	public String GetValue(int client, int key, String grp, int code, String field)
	{
		Cursor cursor = _db.rawQuery("select " + field + " from dlvRoutePointsGoods where Клиент=? and Ключ =? and Trim(Группа) = ? and Код = ?",
							new String[]{Integer.toString(client), Integer.toString(key), grp, Integer.toString(code)});
		String res = "";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = GetDecimal(cursor, 0);
		}
		cursor.close();
		return res;
	}

	/**
	 * Like GetValue but reads the route point row and returns the raw string without decimal
	 * formatting.
	 */
	public String GetRouteValue(int client, int key, String field)
	{
		Cursor cursor = _db.rawQuery("select " + field + " from dlvRoutePoints where Клиент=? and Ключ =?",
				new String[]{Integer.toString(client), Integer.toString(key)});
		String res = "";
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = cursor.getString(0);
		}
		cursor.close();
		return res;
	}

	/**
	 * amount must parse as a number. Example: amount "150" and a 324 row with "50" received give a
	 * sum of 200.
	 */
	public void SetAmount( int client, int key, String amount )
	{
		double payed = Double.valueOf(amount);

		String got = GetValue(client, key, "яПРОЧИЕ", 324, "Получено" );
		double sum = got != null && !got.isEmpty() ? Double.valueOf(got) : 0;
		sum += payed;

		// Удаляем строку терминала
		String sql = "delete from dlvRoutePointsGoods where Клиент=? and Ключ =? and Группа = 'яПРОЧИЕ' and Код = 324";
		// The 324 row is deleted and inserted again with order 100, claimed and received both
		// equal to the new sum, and price 0. The 324 row therefore keeps the running total of all
		// payments.
		_db.execSQL(sql, new Integer[] { client, key});

		// Добавляем заново
		AddAlterGoods(client, key, "100", "яПРОЧИЕ", "324", "Оплачено через терминал", Double.toString(sum), "0", Double.toString(sum), "", "");

		// Needs the 322 row of the point: with no row, GetValue returns "" and Double.valueOf
		// throws. Example: 100 received minus 150 paid is floored to 0.0.
		Double val = Double.valueOf(GetValue(client, key, "яПРОЧИЕ", 322, "Получено" )) - payed;
		if (val < 0) {
			val = 0.0;
		}
		// The 0.0 value becomes "0.0", which UpdateGoods treats as non-zero and stamps the fact
		// time. The point is then queued for sending.
		UpdateGoods(client, key, val.toString(), "яПРОЧИЕ;322" );
		MarkToSend(client, key);
	}

	/**
	 * code must have the form "group;code", for example "A;5"; text without ';' makes grpCode[1]
	 * throw. Only the exact string "0" skips the fact time stamp.
	 */
	public void UpdateGoods( int client, int key, String got, String code )
	{
		if (!got.equals("0"))
			SetFactTime(client, key);
		AddLog(client, key, String.format("UpdateGoods: %s : %s", code, got));
		String[] grpCode = code.split(";");
		_db.execSQL("update dlvRoutePointsGoods set Получено = ? where Клиент=? and Ключ=? and Trim(Группа)=? and Код=?",
			new Object[]{got, client, key, grpCode[0], grpCode[1]});
	}

	/**
	 * Inserts a goods row for the point with the given values. The GTIN columns stay NULL, so
	 * FillGoods and the GTIN lookups pass over such rows.
	 */
	public void AddAlterGoods( int client, int key, String order, String grp, String code, String name, String claim, String price, String got, String alterGrp, String alterCode )
	{
		AddLog(client, key, String.format("AddAlterGoods: %s %s : %s", grp, code, got));
		_db.execSQL("insert into dlvRoutePointsGoods " +
						"([Порядок], [Клиент], [Ключ], [Группа], [Код], [Наименование], [Заявлено], [Цена], [Получено], [ЗаменаГруппа], [ЗаменаКод]) " +
						"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { order, client, key, grp, code, name, claim, price, got, alterGrp, alterCode });
	}

	/**
	 * Stamps fact time and stores the cause without changing Цвет.
	 */
	public void UpdateCause( int client, int key, String cause )
	{
		SetFactTime(client, key);
		String sql = "update dlvRoutePoints set пнКод = ? where Клиент= ? and Ключ = ?";
		_db.execSQL(sql, new Object[] { cause, client, key });
	}

	/**
	 * The battery value also goes to the Android log each time a point is stored.
	 */
	public void AddGpsPoint( double lat, double lon, String time, int gpsFix, double hdop, double battery )
	{
		Log.i("DataSources", String.format("AddGpsPoint/battery %f", battery));

		_db.execSQL("insert into GpsPoints (lat, lon, time, gpsFix, hdop, batt) values(?, ?, ?, ?, ?, ?)",
				new Object[] { lat, lon, time, gpsFix, hdop, battery });
	}

	public void AddEvent(double eventCode){
		AddEvent(eventCode, 0);
	}

	/**
	 * Events share the GPS table: lat and lon 0, hdop fixed at 9999, the version in gpsFix and the
	 * event code in batt. A reader tells them apart by those values.
	 */
	public void AddEvent(double eventCode, int programVersion){
		AddGpsPoint(0, 0, OsLocalService.GetCurrentTime(), programVersion, 9999, eventCode);
	}

	/**
	 * Writes every GPS row, fields joined by '|' and one row per line, to gpsPoints.txt in the
	 * external storage root. Opening the stream without append replaces any earlier file. An
	 * IOException is only printed.
	 */
	public void SaveGpsPoints() {
		Cursor c = _db.rawQuery("select * from GpsPoints order by _id", null);
		File sdcard = Environment.getExternalStorageDirectory();
		File f = new File(sdcard.getPath(),"gpsPoints.txt");
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);

			if (c.moveToFirst()){
				do {
					List<String> list = new ArrayList<String>();
					for (int j = 0; j < c.getColumnCount(); j++)
						list.add(c.getString(j));

					myOutWriter.append(TextUtils.join("|", list) + "\n");
				} while (c.moveToNext());
			}
			myOutWriter.close();
			fOut.close();
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Cursors from these queue queries belong to the caller, which must close them.
	 */
	public Cursor GetUnsentRoutePoints()
	{
		return _db.rawQuery("select * from dlvRoutePoints where Цвет = 1", null);
	}

	public Cursor GetTerminalResponses()
	{
		return _db.rawQuery("select * from TerminalResponses", null);
	}
	
	public void DeleteTerminalResposes(String ids)
	{
		if (ids.isEmpty())
			return;
		String sql = "delete from TerminalResponses where _id in (" + ids + ")";
		_db.execSQL(sql);
	}
		
	public void AddTerminalResposes(int client, int key, String resp)
	{
		String sql = "insert into TerminalResponses (Клиент, Ключ, Время, Ответ) values(?, ?, ?, ?)";
		_db.execSQL(sql, new Object[] { client, key, OsLocalService.GetCurrentTime(), resp });
	}
	
	public Cursor GetUnsentArrive()
	{
		// NULL marks an arrival not yet sent and 2 a departure not yet sent. After a successful
		// send they become 1 and 3.
		return _db.rawQuery("select * from dlvArrive where Отправлено is null or Отправлено = 2", null);
	}
	
	public Cursor GetUnsentImages()
	{
		return _db.rawQuery("select * from dlvImages where Отправлено is null", null);
	}

	/**
	 * Looks only at the newest departure record, sent (3) or not (2). True only when it belongs to
	 * this client and key; arrivals are ignored.
	 */
	public boolean isGo(int client, int key)
	{
		Cursor c = _db.rawQuery("select Клиент, Ключ from dlvArrive where Отправлено in (2, 3) order by _id desc", null);
		if (c.moveToFirst()){
			boolean res = c.getInt(0) == client && c.getInt(1) == key;
			c.close();
			return res;
		}
		return false;
	}

	/**
	 * The arrival row gets Отправлено NULL so GetUnsentArrive queues it, and the point is marked
	 * Прибыл.
	 */
	public void UpdateArrive(int client, int key)
	{
		_db.execSQL("insert into dlvArrive (Клиент, Ключ, Время) values (?, ?, ?)", new Object[] { client, key, OsLocalService.GetCurrentTime() });
		_db.execSQL("update dlvRoutePoints set Прибыл = 1 where Клиент=? and Ключ =?", new Object[] { client, key });
	}

	/**
	 * Departures are stored as 2 from the start; SendRouteData turns 2 into 3 once sent.
	 */
	public void UpdateGo(int client, int key)
	{
		_db.execSQL("insert into dlvArrive (Клиент, Ключ, Время, Отправлено) values (?, ?, ?, 2)", new Object[] { client, key, OsLocalService.GetCurrentTime() });
	}

	public void DeleteArrive()
	{
		_db.execSQL("delete from dlvArrive");
	}

	public void DeleteImages()
	{
		_db.execSQL("delete from dlvImages");
	}

	/**
	 * Checks the queues in turn and stops at the first non-empty one. Unsent images count even
	 * though SendRouteData sends them only on Wi-Fi or when forced.
	 */
	public boolean AreThereUnsentData()
	{
		Cursor c = GetUnsentRoutePoints();
		boolean res = c.moveToFirst();
		c.close();
		if (res) return res;

		c = GetUnsentArrive();
		res = c.moveToFirst();
		c.close();
		if (res) return res;

		c = GetUnsentImages();
		res = c.moveToFirst();
		c.close();
		if (res) return res;

		c = GetTerminalResponses();
		res = c.moveToFirst();
		c.close();

		return res;
	}

	/** A column's text; a floating value whole, in plain decimal form (getString gives six digits). */
	static String GetDecimal(Cursor c, int column) {
		return c.getType(column) == Cursor.FIELD_TYPE_FLOAT ? BigDecimal.valueOf(c.getDouble(column)).stripTrailingZeros().toPlainString() : c.getString(column);
	}

	/**
	 * Doubles single quotes so a value can sit inside '...' in the batch text; "it's" becomes
	 * "it''s". A null stays null and is then printed by String.format as null.
	 */
	static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns false when a send is already running or nothing is pending, and true once a batch
	 * was sent, whether or not the server reported an error. The error text goes to result when
	 * one is given. Local rows are marked as sent only when the error is empty.
	 */
	public boolean SendRouteData( osWebTransport.Result result, boolean sendImages ){

		if (_sending)
			return false;
		_sending = true;

		boolean needRefresh = false;
		String exec = ""; int i;
		ArrayList<int[]> clients = new ArrayList<int[]>();
		// Starts with "0" so the later "_id in (...)" list is never empty. SQLite autoincrement
		// ids start at 1, so 0 matches no row.
		String termIds = "0";

		// Read once here; below it decides whether unforced images join the batch.
		boolean isWiFi = OsLocalService.Instance.IsWiFi();

		String nl = "\n";
				
		Cursor cursor = GetTerminalResponses();
		for (i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			// Quotes in a terminal response become spaces instead of being doubled.
			String resp = cursor.getString(cursor.getColumnIndex("Ответ")).replace('\'', ' ');
			termIds += "," + cursor.getString(cursor.getColumnIndex("_id"));

			String query = String.format(OsLocalService.ExecProc + "SaveTerminalResponses '%s', %s, %s, %s, '%s', '%s'" + nl,
					escapeSql(getDate()), getRouteKey(),
					cursor.getString(cursor.getColumnIndex("Клиент")), cursor.getString(cursor.getColumnIndex("Ключ")),
					escapeSql(cursor.getString(cursor.getColumnIndex("Время"))), resp);

			exec += query;
		}
		cursor.close();
		
		// Point lines, per point: SaveBegin, then SaveGoods rows, then KmSave rows, then
		// SavePoints.
		cursor = GetUnsentRoutePoints();

		if (cursor.moveToFirst())
		{
			// Taken once, so every SavePoints line of the batch carries the same send time.
			String time = OsLocalService.GetCurrentTime();

			do {
				int client = cursor.getInt(cursor.getColumnIndex("Клиент"));
				int key	= cursor.getInt(cursor.getColumnIndex("Ключ"));
				String authCode = cursor.getString(cursor.getColumnIndex("КодАвториз"));
				// Optional values are quoted only when present. A null value is written as the
				// bare word null in the batch text.
				if (authCode != null)
					authCode = "'" + authCode.replace("'", "") + "'";
				String cause = cursor.getString(cursor.getColumnIndex("пнКод"));
				if (cause != null)
					cause = "'" + escapeSql(cause) + "'";
				String factTime = cursor.getString(cursor.getColumnIndex("ВремяФактДоставки"));
				if (factTime != null)
					factTime = "'" + escapeSql(factTime) + "'";
				String claimDate = cursor.getString(cursor.getColumnIndex("ДатаЗаказа"));
				if (claimDate != null)
					claimDate = "'" + escapeSql(claimDate) + "'";
				String claimTimes = cursor.getString(cursor.getColumnIndex("ВремяЗаказа"));
				if (claimTimes != null)
					claimTimes = "'" + escapeSql(claimTimes) + "'";

				clients.add(new int[]{client, key});
				// Moves the point to 4 before the batch is sent. Success moves it to 2, and the
				// final UpdateSendingToSend returns any leftover 4 to 1.
				OsLocalService.DataSources.UpdateRoutePointsColor(client, key, 4);	// Отправляется

				Cursor goodsCurs = GetGoods(client, key, "");
				exec += String.format(OsLocalService.ExecProc + "SaveBegin '%s', %s, %s, %d" + nl,
						escapeSql(getDate()), getRouteKey(), client, key);

				for (i = 0; i < goodsCurs.getCount(); i++) {
					goodsCurs.moveToPosition(i);
					// Goods with zero received are left out unless OsLocalService.SendZero is set.
					if (OsLocalService.SendZero || goodsCurs.getDouble(goodsCurs.getColumnIndex("Получено")) != 0) {
						String query = String.format(OsLocalService.ExecProc + "SaveGoods '%s', %s, %s, %d, '%s', %d, %s, '%s', %d" + nl,
								escapeSql(getDate()), getRouteKey(), client, key,
								escapeSql(goodsCurs.getString(goodsCurs.getColumnIndex("Группа"))), goodsCurs.getInt(goodsCurs.getColumnIndex("Код")),
								GetDecimal(goodsCurs, goodsCurs.getColumnIndex("Получено")),
								escapeSql(goodsCurs.getString(goodsCurs.getColumnIndex("ЗаменаГруппа"))), goodsCurs.getInt(goodsCurs.getColumnIndex("ЗаменаКод")));

						exec += query;
					}
				}
				goodsCurs.close();

				Cursor kmCurs = GetForKmSave(client, key);
				if (kmCurs.moveToFirst()){
					do {
						String dmCode = kmCurs.getString(kmCurs.getColumnIndex("DataMatrixCode"));
						// Codes travel as Base64 between ~~~ markers instead of quotes, so any
						// character in them survives. A null code is replaced by a fixed Base64
						// constant.
						dmCode = dmCode != null ? Base64.encodeToString(dmCode.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT) : "bnVsbA==";
						String query = String.format(OsLocalService.ExecProc + "KmSave '%s', %s, %s, %d, '%s', %d, ~~~%s~~~" + nl,
								escapeSql(getDate()), getRouteKey(), client, key,
								escapeSql(kmCurs.getString(kmCurs.getColumnIndex("Группа"))), kmCurs.getInt(kmCurs.getColumnIndex("Код")),
								dmCode);

						exec += query;
					} while (kmCurs.moveToNext());
				}
				kmCurs.close();
				exec += String.format(OsLocalService.ExecProc + "SavePoints '%s', %s, %s, %d, %s, %s, '%s', %s, %s, %s" + nl,
						escapeSql(getDate()), getRouteKey(), client, key, factTime, cause, escapeSql(time), authCode, claimDate, claimTimes);

			} while (cursor.moveToNext());
		}
		cursor.close();
		 
		// The ids collected here are the rows marked as sent after success. The same loop chooses
		// the procedure name per row.
		cursor = GetUnsentArrive();
		String idsArrived = "";		
		for (i = 0; i < cursor.getCount(); i++)
		{
			if (i > 0)
				idsArrived += ",";

			cursor.moveToPosition(i);
			idsArrived += cursor.getString(cursor.getColumnIndex("_id"));

			String sArrOrGo;

			// Rows stored with 2 by UpdateGo are departures; all others, with Отправлено NULL, are
			// arrivals.
			if (cursor.getInt(cursor.getColumnIndex("Отправлено")) == 2) {		// Выезд из точки
                sArrOrGo = "GoKlientService";
            }
			else{
                sArrOrGo = "BeginKlientService";
            }
			String query = String.format(OsLocalService.ExecProc + sArrOrGo + " '%s', %s, %s, %s, '%s', '%s'" + nl,
					escapeSql(getDate()), getRouteKey(),
					cursor.getString(cursor.getColumnIndex("Клиент")), cursor.getString(cursor.getColumnIndex("Ключ")),
					escapeSql(cursor.getString(cursor.getColumnIndex("Время"))), escapeSql(OsLocalService.GetCurrentTime()));
			
			exec += query;
		}
		
		cursor = GetUnsentImages();
		String idsImages = "";
		List<String> imgPaths = new ArrayList<>();
		String pref = OsLocalService.AppTypeAgent ? "dba.tag" : "dba.dlv";
		// Photos go only when forced or on Wi-Fi; otherwise they stay queued and unmarked.
		if (sendImages || isWiFi) {
			if (cursor.moveToFirst()) {
				// Without forced sending at most 5 images go in one batch
				int count = sendImages || cursor.getCount() <= 5  ? cursor.getCount() : 5;

				for (i = 0; i < count; i++) {
					cursor.moveToPosition(i);

					// The blob is used when present. Otherwise the file at Путь is read whole; a
					// read failure leaves image null, and the placeholder constant is sent
					// instead.
					byte[] image = cursor.getBlob(cursor.getColumnIndex("Картинка"));
					String imgPath = null;
					if (image == null) {
						imgPath = cursor.getString(cursor.getColumnIndex("Путь"));
						if (imgPath != null && !"".equals(imgPath)) {
							try {
								File file = new File(imgPath);
								FileInputStream fileInputStream = new FileInputStream(file);
								image = new byte[(int) file.length()];
								fileInputStream.read(image);
								fileInputStream.close();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					String barcode = cursor.getString(cursor.getColumnIndex("Штрихкод"));
					// Barcodes longer than 50 characters are cut to their first 50 before
					// encoding.
					if (barcode.length() > 50) {
						barcode = barcode.substring(0, 50);
					}
					String photoVid = cursor.getString(cursor.getColumnIndex("ИдУстрФото"));

					String encodedBarcode = Base64.encodeToString(barcode.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT );
					String encoded = image != null ? Base64.encodeToString(image, Base64.DEFAULT) : "bnVsbA==";
					String query = String.format(
							"insert into %sImages (Дата, КлючРейса, Клиент, Ключ, Штрихкод, ИдУстрФото, ВремяФото, Картинка) " +
									"values ('%s', %s, %s, %s, ~~~%s~~~, %s, '%s', ~~~%s~~~)" + nl,
							pref,
							escapeSql(getDate()), getRouteKey(),
							cursor.getString(cursor.getColumnIndex("Клиент")), cursor.getString(cursor.getColumnIndex("Ключ")),
							encodedBarcode, photoVid,
							escapeSql(cursor.getString(cursor.getColumnIndex("ВремяФото"))),
							encoded);

					// The batch text is capped near 3,000,000 characters. The image that would
					// pass the cap stops the loop, and it and any later ones wait for the next
					// call.
					if (exec.length() + query.length() > 3000000) {
						break;
					}

					// Only an image that went into the batch is marked as sent and its file deleted
					if (i > 0)
						idsImages += ",";
					// These ids and paths cover only images already appended, so a break above
					// leaves the rest unsent.
					idsImages += cursor.getString(cursor.getColumnIndex("_id"));
					if (imgPath != null && !"".equals(imgPath))
						imgPaths.add(imgPath);

					exec += query;
				}
			}
		}
		cursor.close();		
		
		// An empty batch means nothing was pending: no request is made and false is returned.
		if (exec.length() > 0)
		{		
			osWebTransport.Result res = OsLocalService.Transport.DoQuery(exec);

			if (result != null)
				result.Error = res.Error;

			// On success: points 4 become 2, sent terminal responses are deleted, arrivals NULL
			// become 1, departures 2 become 3, images become 1, and their files are removed.
			if (res.Error.isEmpty())
			{
				for (int[] client : clients)
				{
					OsLocalService.DataSources.UpdateRoutePointsColorSent(client[0], client[1]);
				}

				OsLocalService.DataSources.DeleteTerminalResposes(termIds);

				if (!idsArrived.isEmpty()) {
					_db.execSQL("update dlvArrive set Отправлено = 1 where _id in (" + idsArrived + ") and Отправлено is null");
					_db.execSQL("update dlvArrive set Отправлено = 3 where _id in (" + idsArrived + ") and Отправлено = 2");
				}

				if (!idsImages.isEmpty()) {
					_db.execSQL("update dlvImages set Отправлено = 1 where _id in (" + idsImages + ") and Отправлено is null");

					// Удаляем файлы фотографий
					for (String imgPath : imgPaths) {
						// A file is deleted only after the server accepted its image, so a failed
						// send can read it again next time.
						File file = new File(imgPath);
						file.delete();
					}
				}
			}			
			// Set even after a server error, so the caller refreshes either way.
			needRefresh = true;
		}
			
		// Runs in both the success and failure paths before the guard is cleared, so points left
		// at 4 become 1 again.
		OsLocalService.DataSources.UpdateSendingToSend();	// Отправка завершена
		_sending = false;
		return needRefresh;
	}

	/**
	 * Pages of up to 10 rows, oldest first. Passing the last _id of a page to RemoveGpsPoints
	 * deletes that page and any older rows.
	 */
	public Cursor GetGpsPoints()
	{
		return _db.rawQuery("select * from GpsPoints order by _id limit 10", null);
	}

	public int GetGpsPointsCount()
	{
		Cursor c = _db.rawQuery("select count(*) from GpsPoints", null);
		c.moveToFirst();
		int res = c.getInt(0);
		c.close();
		return res;
	}

	public void RemoveGpsPoints( String id )
	{
		_db.execSQL("delete from GpsPoints where _id <= ?", new Object[]{id});
	}

	/**
	 * New messages start unconfirmed and carry their arrival time in milliseconds, which
	 * GetNotConfirmedOsm compares with midnight.
	 */
	public void AddOsm(String id, String msg)
	{
		_db.execSQL("insert into dlvOsm (Id, Message, Confirmed, ReceivedDate) values (?, ?, 0, ?)", new Object[] { id, msg, System.currentTimeMillis() });
	}

	public void ConfirmOsm(String id)
	{
		_db.execSQL("update dlvOsm set Confirmed = 1 where Id = ?", new Object[] { id });
	}

	/**
	 * Keeps only the 50 newest messages by _id.
	 */
	public void DeleteOsm()
	{
		_db.execSQL("delete from dlvOsm where not _id in (select _id from dlvOsm order by _id desc limit 50)");
	}

	public Cursor GetOsm()
	{
		return _db.rawQuery("select * from dlvOsm order by _id desc", null);
	}

	public OsLocalService.OsmMessage GetNotConfirmedOsm()
	{
		// Cuts the current local time down to midnight. Example: 15:20:07.300 becomes 00:00:00.000
		// of the same day.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);

		// Picks the oldest unconfirmed message received today. Earlier ones and rows without
		// ReceivedDate are skipped, and null is returned when none is left.
		Cursor c = _db.rawQuery(String.format("select Id, Message, ReceivedDate from dlvOsm where Confirmed != 1 and ReceivedDate > %s order by _id limit 1", today.getTimeInMillis()), null);
		if (!c.moveToFirst())
			return null;

		String id = c.getString(0);
		String msg = c.getString(1);

		Date date = new Date(c.getLong(2));

		c.close();
		return new OsLocalService.OsmMessage(id, msg, date);
	}

	/**
	 * An inner class, so onUpgrade can use the outer _context to show errors.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper {

		SQLiteHelper(Context context) {
			// The file name is fixed. When OsLocalService.CurrDbVersion differs from the stored
			// version, SQLiteOpenHelper calls onUpgrade or onDowngrade.
			super(context, "osDelivery.db", null, OsLocalService.CurrDbVersion);
		}

		/**
		 * A new database gets the full current schema here, so it never runs the upgrade steps. A
		 * column added in a new step must also be added to the matching create statement.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			createSettingsTable(database);
			createTables(database);
		}

		/**
		 * Steps are cumulative: each "oldVersion < N" block turns version N-1 into N, so a version
		 * 10 database runs steps 11 to 30 in order. New steps go at the end with the next number.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {

				// Very old databases get their route tables dropped and rebuilt with the current
				// schema, losing their data.
				if (oldVersion < 3) {
					createTables(db);
                }
				if (oldVersion < 4) {
					db.execSQL("alter table dlvRoutePoints add column [Координаты] text NULL");
				}
				// Repeats the version 4 column in a try, so a database that already has the column
				// passes this step.
				if (oldVersion < 5) {
					try {
						db.execSQL("alter table dlvRoutePoints add column [Координаты] text NULL");
					} catch (Exception x) {
					}
				}
				if (oldVersion < 6) {
					createOrderCallbackReason(db);
					// Seeds row 0 of the callback reasons in the table created just above.
					db.execSQL("insert into OrderCallbackReason values(0, 'Причина неизвестна')");
				}
				if (oldVersion < 7) {
					createTerminalResponses(db);
				}
				if (oldVersion < 8) {
					createAlterGoods(db);
				}
				if (oldVersion < 9) {
					createArriveTable(db);
					db.execSQL("alter TABLE dlvRoutePointsGoods add [ЗаменаГруппа] text NULL");
					db.execSQL("alter TABLE dlvRoutePointsGoods add [ЗаменаКод] integer NULL");
				}
				if (oldVersion < 10) {
					db.execSQL("alter TABLE dlvRoutePoints add [Прибыл] integer NULL");
				}
				if (oldVersion < 11) {
					db.execSQL("alter table dlvAlterGoods add [ГрупЗамена] integer MULL");
				}
				if (oldVersion < 12) {
					db.execSQL("alter table dlvRoutePointsGoods add [Цена] decimal NULL");
				}
				if (oldVersion < 13) {
					db.execSQL("alter table dlvRoutePoints add [КодАвториз] text NULL");
				}
				if (oldVersion < 14) {
					db.execSQL("alter table dlvRoutePoints add [ИНН] text NULL");
				}
				if (oldVersion < 15) {
					createOsmTable(db);
				}
				if (oldVersion < 16) {
					db.execSQL("alter table dlvRoutePoints add column [ДатаЗаказа] text NULL");
					db.execSQL("alter table dlvRoutePoints add column [ВремяЗаказа] text NULL");
				}
				if (oldVersion < 17) {
					createImagesTable(db);
				}
				if (oldVersion < 18) {
					createLogTable(db);
				}
				if (oldVersion < 19) {
					db.execSQL("alter table dlvImages add column [Штрихкод] text NULL");
				}
				if (oldVersion < 20) {
					db.execSQL("delete from Log");
				}
				if (oldVersion < 21) {
					createPhotoVid(db);
				}
				if (oldVersion < 22) {
					db.execSQL("alter table dlvImages add column [ИдУстрФото] integer NULL");
				}
				if (oldVersion < 23) {
					db.execSQL("alter table dlvImages add column [Путь] text NULL");
				}
				if (oldVersion < 24) {
					db.execSQL("alter table dlvImages add column [ВремяФото] text NULL");
				}
				if (oldVersion < 25) {
					createRoadType(db);
				}
				if (oldVersion < 26) {
					try {
						db.execSQL("alter table dlvRoutePoints add column [QR] text NULL");
					} catch (Exception ex){}

				}
                if (oldVersion < 27) {
					db.execSQL("alter table dlvRoutePoints add column [Email] text NULL");
                }
                if (oldVersion < 28) {
					db.execSQL("alter table dlvOsm add column [ReceivedDate] integer NULL");
                }
				if (oldVersion < 29) {
					db.execSQL("alter table dlvRoutePointsGoods add [GTIN] text NULL");
					db.execSQL("alter table dlvRoutePointsGoods add [GTINpack] text NULL");
					db.execSQL("alter table dlvRoutePointsGoods add [pack] integer NULL");
					createKmSave(db);
				}
				if (oldVersion < 30) {
					db.execSQL("alter table dlvRoutePoints add column [Вендинг] integer NULL");
				}

			}
			catch (Exception ex){
				// An upgrade error is shown and not rethrown, so opening the database still
				// completes; the steps after the failing one are skipped.
				OsLocalService.ShowError(_context, ex.getMessage());
				return;
			}
			db.setVersion(newVersion);
		}

		/**
		 * A downgrade drops and recreates every table except Settings, so route data, photos, GPS
		 * points and logs are lost but the settings stay.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			createTables(db);
			db.setVersion(newVersion);
		}

		/**
		 * Ключ is the primary key, which lets setSettingsValue replace a value in place.
		 */
		private void createSettingsTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS Settings");
			db.execSQL("CREATE TABLE Settings( [Ключ] varchar(50) NOT NULL, [Значение] text NULL, primary key (Ключ))");
		}

		private void createOrderCallbackReason(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS OrderCallbackReason");
			db.execSQL("create table OrderCallbackReason (пнЗвонка integer not null primary key, Наименование text null)");
		}

		private void createTerminalResponses(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS TerminalResponses");
			db.execSQL("CREATE TABLE TerminalResponses(_id integer primary key autoincrement, [Клиент] integer, [Ключ] integer, [Время] text NULL, [Ответ] text NULL)");
		}

		private void createAlterGoods(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dlvAlterGoods");
			db.execSQL("CREATE TABLE dlvAlterGoods(_id integer primary key autoincrement, [Группа] text NULL, [Код] integer NULL, [Наименование] text NULL, [ГрупЗамена] integer MULL)");
		}

		private void createArriveTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dlvArrive");
			db.execSQL("CREATE TABLE dlvArrive( _id integer primary key autoincrement, [Ключ] integer, [Клиент] integer, [Время] text NULL, [Отправлено] integer NULL)");
		}

		private void createOsmTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dlvOsm");
			db.execSQL("CREATE TABLE dlvOsm( _id integer primary key autoincrement, [Id] text NULL, [Confirmed] integer NULL, [Message] text NULL, [ReceivedDate] integer NULL)");
		}

		private void createImagesTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dlvImages");
			db.execSQL("CREATE TABLE dlvImages( _id integer primary key autoincrement, [Ключ] integer, [Клиент] integer, [Картинка] blob NULL, [Отправлено] integer NULL, [Штрихкод] text NULL, [ИдУстрФото] integer NULL, [Путь] text NULL, [ВремяФото] text NULL)");
		}

		private void createLogTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS Log");
			db.execSQL("CREATE TABLE Log( _id integer primary key autoincrement, [Time] text NULL, [Log] text NULL)");
		}

		private void createPhotoVid(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS PhotoVid");
			db.execSQL("CREATE TABLE PhotoVid( _id integer primary key autoincrement, [Код] integer NOT NULL, [ВидФото] text NULL, [ИдФотоТип] integer NULL)");
		}

		private void createRoadType(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS RoadType");
			db.execSQL("CREATE TABLE RoadType( _id integer primary key autoincrement, [Код] integer NOT NULL, [Параметр] text NULL, [Значение] double NULL)");
		}

		private void createKmSave(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS KmSave");
			db.execSQL("CREATE TABLE KmSave(_id integer primary key autoincrement, [Клиент] integer NOT NULL, [Ключ] integer NOT NULL, [Группа] text NULL, [Код] integer NULL, [DataMatrixCode] text NULL)");
		}

		/**
		 * Drops and creates every table except Settings, so it serves both first creation and a
		 * full reset.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dlvRoutePoints");
			db.execSQL("CREATE TABLE dlvRoutePoints(_id integer primary key autoincrement, [Порядок] integer NULL, [Клиент] integer, [Ключ] integer, [Время] text NULL, [Адрес] text NULL, [Информация] text NULL, [Информация2] text NULL, [Статус] integer NULL, [ВремяФактДоставки] text null, [пнКод] integer NULL, [Цвет] integer NULL, [пнНаименование] text NULL, [Координаты] text NULL, [Прибыл] integer NULL, [КодАвториз] text NULL, [ИНН] text NULL, [ДатаЗаказа] text NULL, [ВремяЗаказа] text NULL, [QR] text NULL, [Email] text NULL, [Вендинг] integer NULL)");
			db.execSQL("DROP TABLE IF EXISTS dlvRoutePointsGoods");
			db.execSQL("CREATE TABLE dlvRoutePointsGoods(_id integer primary key autoincrement, [Порядок] integer NULL, [Клиент] integer NOT NULL, [Ключ] integer NOT NULL, [Группа] text NULL, [Код] integer NULL, [Наименование] text NULL, [Заявлено] decimal NULL, [Сумма] decimal NULL, [Получено] decimal NULL, [ЗаменаГруппа] text NULL, [ЗаменаКод] integer NULL, [Цена] decimal NULL, [GTIN] text NULL, [GTINpack] text NULL, [pack] integer NULL)");
			db.execSQL("DROP TABLE IF EXISTS CdCauses");
			db.execSQL("create table CdCauses (пнКод integer not null primary key, Наименование text null)");
			db.execSQL("DROP TABLE IF EXISTS GpsPoints");
			db.execSQL("CREATE TABLE GpsPoints( _id integer primary key autoincrement,lat decimal null, lon decimal null, time text null, gpsFix decimal null, hdop decimal null, batt decimal null)");
			createOrderCallbackReason(db);
			createTerminalResponses(db);
			createAlterGoods(db);
			createArriveTable(db);
			createOsmTable(db);
			createImagesTable(db);
			createLogTable(db);
			createPhotoVid(db);
			createRoadType(db);
			createKmSave(db);
		}
	}

	/**
	 * The date is quoted and escaped, while routeKey is placed bare; both query builders below
	 * follow the same pattern.
	 */
	public String GetRoutePointsQueryString(String date, String routeKey)
	{
		return String.format(OsLocalService.ExecProc + "GetRoutePoints '%s', %s", escapeSql(date), routeKey);
	}

	public String GetSettingsQueryString(String date, String routeKey)
	{
		return String.format(OsLocalService.ExecProc + "Settings '%s', %s", escapeSql(date), routeKey);
	}

	public String GetRoutePointsGoodsQueryString(String date, String routeKey)
	{
		return String.format(OsLocalService.ExecProc + "GetRoutePointsGoods '%s', %s", escapeSql(date), routeKey);
	}

	public String GetKmLoadString(String date, String routeKey)
	{
		return String.format(OsLocalService.ExecProc + "KmLoad '%s', %s", escapeSql(date), routeKey);
	}

	/**
	 * Downloads the route again while keeping local progress. Returns false, with local tables
	 * untouched, if either download fails.
	 */
	public boolean UpdateCurrentRoute()
	{
		// Загружаем точки маршрута
		osWebTransport.Result resPoints = OsLocalService.Transport.DoQuery(GetRoutePointsQueryString(getDate(), getRouteKey()));
		if (!resPoints.Error.isEmpty())
			return false;

		// Загружаем товары маршрута
		osWebTransport.Result resGoods = OsLocalService.Transport.DoQuery(GetRoutePointsGoodsQueryString(getDate(), getRouteKey()));
		if (!resGoods.Error.isEmpty())
			return false;

		// Заполняем обновленные данные
		// Точки маршрута
		List<String> fields = resPoints.Fields;
		// Fields gives the column order of the result, and indexOf finds each value by name.
		// UpdateRoutePoints later reads by position, so the server's column order must match those
		// positions.
		for (Object itemIn : resPoints.SelectionResult) {
			String[] item = (String[]) itemIn;
			Cursor c = _db.rawQuery("select * from dlvRoutePoints where Клиент = ? and Ключ = ?", new String[]{
					item[fields.indexOf("Клиент")], item[fields.indexOf("Ключ")]});
			// For points already stored, the local fact time, cause and Цвет replace the
			// downloaded values, so a refresh keeps what was entered on the device.
			if (c.moveToFirst()){
				item[fields.indexOf("ВремяФактДоставки")] = c.getString(c.getColumnIndex("ВремяФактДоставки"));
				item[fields.indexOf("пнКод")] = c.getString(c.getColumnIndex("пнКод"));
				item[fields.indexOf("Цвет")] = c.getString(c.getColumnIndex("Цвет"));
			}
			c.close();
		}

		// Товары маршрута
		HashSet<String> hash = new HashSet<>();
		fields = resGoods.Fields;
		for (Object itemIn : resGoods.SelectionResult) {
			String[] item = (String[]) itemIn;
			String[] key = new String[] {item[fields.indexOf("Клиент")], item[fields.indexOf("Ключ")],
					item[fields.indexOf("Группа")], item[fields.indexOf("Код")]};
			Cursor c = _db.rawQuery("select * from dlvRoutePointsGoods where Клиент = ? and Ключ = ?  and Группа = ? and Код = ?", key);

			// The key is trimmed and joined with ';' plus a trailing one, matching the format
			// built below. Example: "12", "3", "A ", "5" give "12;3;A;5;".
			String sKey = "";
			for (String s : key) {
				sKey += s.trim() + ";";
			}
			hash.add(sKey);

			// Goods already stored keep their local received amount.
			if (c.moveToFirst()){
				item[fields.indexOf("Получено")] = GetDecimal(c, c.getColumnIndex("Получено"));
			}
			c.close();
		}

		// Товары маршрута в базе
		Cursor c = _db.rawQuery("select * from dlvRoutePointsGoods", null);
		ArrayList<String[]> list = new ArrayList<>();
		if (c.moveToFirst()){
			do {
				String client = c.getString(c.getColumnIndex("Клиент"));
				String key	= c.getString(c.getColumnIndex("Ключ"));
				String grp = c.getString(c.getColumnIndex("Группа"));
				String code = c.getString(c.getColumnIndex("Код"));
				String sKey = client.trim() + ";" + key.trim() + ";" + grp.trim() + ";" + code.trim() + ";";
				// Local goods absent from the download, such as rows added by AddAlterGoods or
				// SetAmount, are kept in memory here. They would be lost when the table is
				// replaced.
				if (!hash.contains(sKey)) {
					String[] arr = new String[]{
							client, key,
							c.getString(c.getColumnIndex("Порядок")),
							grp, code,
							c.getString(c.getColumnIndex("Наименование")),
							GetDecimal(c, c.getColumnIndex("Заявлено")),
							GetDecimal(c, c.getColumnIndex("Цена")),
							GetDecimal(c, c.getColumnIndex("Получено")),
							c.getString(c.getColumnIndex("ЗаменаГруппа")),
							c.getString(c.getColumnIndex("ЗаменаКод"))
					};
					list.add(arr);
				}
			} while (c.moveToNext());
		}

		// Both tables are replaced with the merged downloads, and then the remembered local-only
		// goods are inserted again.
		UpdateRoutePoints(resPoints.SelectionResult);
		UpdateGoods(resGoods.SelectionResult);

		// The array order matches AddAlterGoods' parameters. GTIN and pack values of these rows
		// are not carried over.
		for (String[] arr : list) {
			AddAlterGoods(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]),
					arr[2], arr[3], arr[4], arr[5],
					arr[6], arr[7], arr[8], arr[9], arr[10]);
		}
		return true;
	}

	/**
	 * Each call adds a row: either a blob, or a NULL blob with a file path that SendRouteData
	 * reads later. The time comes from OsLocalService.GetCurrentTime.
	 */
	public void AddImage(int client, int key, byte[] image, String barcode, int photoVid, String imgPath)
	{
		ContentValues args = new ContentValues();
		args.put("Клиент", client);
		args.put("Ключ", key);
		args.put("Картинка", image);
		args.put("Штрихкод", barcode);
		args.put("ИдУстрФото", photoVid);
		args.put("Путь", imgPath);
		args.put("ВремяФото", OsLocalService.GetCurrentTime());
		_db.insertWithOnConflict("dlvImages", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Does nothing unless OsLocalService.UseLog is set. Entries are stored as "client/key> text"
	 * with the current time.
	 */
	public void AddLog(int client, int key, String log)
	{
		if (!OsLocalService.UseLog)
			return;

		ContentValues args = new ContentValues();
		args.put("Time", OsLocalService.GetCurrentTime());
		args.put("Log", String.format("%s/%s> %s", client, key, log));
		_db.insertWithOnConflict("Log", null, args, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Pages of up to 10 rows like the GPS queue; RemoveLog deletes up to and including the given
	 * _id.
	 */
	public Cursor GetLog()
	{
		return _db.rawQuery("select * from Log order by _id limit 10", null);
	}

	public void RemoveLog( String id )
	{
		_db.execSQL("delete from Log where _id <= ?", new Object[]{id});
	}

	// Закрыть базу данных
	public void CloseDatabase()
	{
		// The open check makes a second call do nothing.
		if (_db.isOpen())
			_db.close();
	}

	// Финализировать объект
	@Override
	protected void finalize() throws Throwable {
		// Closes the database when the object is collected, unless CloseDatabase already did.
		Log.i("DataSources", "finalize");
		CloseDatabase();

		super.finalize();
	}
}
