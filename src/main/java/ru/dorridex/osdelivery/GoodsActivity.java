/*
 * Shows one point's goods, chosen by the client and key from the intent, as a filtered list from
 * OsLocalService.DataSources. The user can change received quantities, add replacement goods and
 * add DataMatrix codes that are typed, scanned or photographed. Each edit writes to the data
 * source, sets _changed and re-queries the list. Pay dispatches on the bank key to one of five
 * payment paths, and their results return through onActivityResult by request code. Back calls
 * SaveResults, and list refreshes are held between BeginUpdate and EndUpdate.
 */
package ru.dorridex.osdelivery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophClient;

import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.PMEngine;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * The goods of one point: received quantities, replacement goods, DataMatrix codes of GTIN goods,
 * and the way to the auth code, the order date and the payment.
 */
public class GoodsActivity extends BaseActivity implements OsLocalService.IContentChanged {

    /**
     * These are the request codes that onActivityResult tells apart. REQUEST_COMMON serves the
     * auth, date and reader-login screens, and any OK result for it marks the point as changed.
     */
    static final int REQUEST_BARCODE = 1;
    static final int REQUEST_COMMON = 2;
    static final int REQUEST_LIFEPAY = 3;
    /**
     * Implicit action for the external LifePay app; in DebugMode, AuthCodeActivity is opened
     * instead.
     */
    static final String LIFEPAY_ACTION = "ru.lifepay.action.PAYMENT";

    /**
     * Created with this activity. Its results are offered first in onActivityResult, which stops
     * there when the client takes one.
     */
    private final TophClient _toph = new TophClient(this);
    private final MobCassier _mobCassier = new MobCassier(this);
    /**
     * Created on the first sber payment and reused after that.
     */
    private SberbankReader _sberbankReader;

    /**
     * Client and key select the point in every data-source call; each is -1 when the intent lacks
     * it.
     */
    private int _client = -1;
    private int _key = -1;
    /**
     * Hides the action buttons through Show, makes quantity edits and DataMatrix codes do nothing,
     * and stops SaveResults from marking the point to send.
     */
    private boolean _viewOnly;
    /**
     * Set by each edit and cleared by SaveResults.
     */
    private boolean _changed;
    /**
     * True between BeginUpdate and EndUpdate; RefreshData does nothing in that time.
     */
    private boolean _updating;
    /**
     * Filter text passed to GetGoods, updated after each change in the filter field.
     */
    private String _filter = "";
    private ListView _listView;
    private SimpleCursorAdapter _adapter;
    private EditText _txtDm;

    @Override
    protected void Init() {
        Intent intent = getIntent();
        _client = intent.getIntExtra("client", -1);
        _key = intent.getIntExtra("key", -1);
        _viewOnly = intent.getBooleanExtra("viewOnly", false);
        // Only an orient extra equal to ORIENTATION_LANDSCAPE gives landscape; a missing or other
        // value gives portrait.
        setRequestedOrientation(intent.getIntExtra("orient", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_goods);

        // A missing info extra loads an empty page rather than null.
        String info = intent.getStringExtra("info");
        ((WebView) findViewById(R.id.webView1)).loadData(info == null ? "" : info, "text/html; charset=utf-8", "utf-8");
        String qr = intent.getStringExtra("qr");
        TextView txtQr = findViewById(R.id.txtQr);
        txtQr.setText(qr);
        txtQr.setVisibility(qr == null || qr.isEmpty() ? View.GONE : View.VISIBLE);

        _listView = findViewById(R.id.listViewGoods);
        // Column names and view ids pair by position: Наименование goes to txtName, Заявлено to
        // txtClaim and Получено to txtGot.
        _adapter = new SimpleCursorAdapter(this, R.layout.goods_list_item, OsLocalService.DataSources.GetGoods(_client, _key, _filter),
                new String[]{"Наименование", "Заявлено", "Получено"}, new int[]{R.id.txtName, R.id.txtClaim, R.id.txtGot}, 0);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener((parent, view, position, id) -> EditQuantity((Cursor) _adapter.getItem(position)));

        ((EditText) findViewById(R.id.txtFilter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                _filter = s.toString();
                RefreshData();
            }
        });

        _txtDm = findViewById(R.id.txtDm);
        _txtDm.setOnEditorActionListener((v, actionId, event) -> {
            // Both the Done action and an Enter key-down add the code. The key-up of the same
            // press does not match, so one press adds the code once.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                AddDmCode(_txtDm.getText().toString());
                // The field is emptied so the next scan starts empty, and returning true consumes
                // the action.
                _txtDm.setText("");
                return true;
            }
            return false;
        });
        Show(R.id.layoutDm, OsLocalService.ShowDmButton);
        findViewById(R.id.btnDm).setOnClickListener(v -> {
            AddDmCode(_txtDm.getText().toString());
            _txtDm.setText("");
        });

        Show(R.id.btnBarcode, OsLocalService.ShowBarcodeButton);
        findViewById(R.id.btnBarcode).setOnClickListener(v -> {
            Intent scan = new Intent(this, CameraPreview.class);
            // A point without GTIN goods takes a photo of the barcode with its kind instead of codes
            scan.putExtra("takeCause", !OsLocalService.DataSources.AreGtinsInClaim(_client, _key));
            startActivityForResult(scan, REQUEST_BARCODE);
        });

        Show(R.id.btnAlter, true);
        findViewById(R.id.btnAlter).setOnClickListener(v -> AddAlterGoods());

        Show(R.id.btnAuth, OsLocalService.ShowAuthButton);
        // Both screens receive the point's client and key and answer under REQUEST_COMMON.
        findViewById(R.id.btnAuth).setOnClickListener(v -> StartForPoint(AuthCodeActivity.class));
        Show(R.id.btnDateTime, true);
        findViewById(R.id.btnDateTime).setOnClickListener(v -> StartForPoint(DateTimeActivity.class));

        Show(R.id.btnPay, OsLocalService.ShowPayButton);
        findViewById(R.id.btnPay).setOnClickListener(v -> {
            // The question appears only when the setting is on and CanShowPaidMessage agrees. Да
            // goes on to Pay; Нет closes the dialog without paying.
            if (OsLocalService.ShowPaymentWarning && OsLocalService.DataSources.CanShowPaidMessage(_client, _key))
                new AlertDialog.Builder(this).setMessage("Данные по точке уже отправлялись. Оплата могла пройти. Продолжить?")
                        .setPositiveButton("Да", (d, w) -> Pay()).setNegativeButton("Нет", null).show();
            else
                Pay();
        });
    }

    private void Show(int id, boolean visible) {
        // _viewOnly overrides the visible flag, so view-only mode hides every view shown through
        // this method.
        findViewById(id).setVisibility(visible && !_viewOnly ? View.VISIBLE : View.GONE);
    }

    private void StartForPoint(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("client", _client);
        intent.putExtra("key", _key);
        startActivityForResult(intent, REQUEST_COMMON);
    }

    /** The amount to pay: what is to be got on the point's payment line. */
    String GetAmount() {
        // Reads the row with group яПРОЧИЕ and code 322. For example, an empty Получено with
        // Заявлено 150 gives 150, and both null give 0.
        String got = OsLocalService.DataSources.GetValue(_client, _key, "яПРОЧИЕ", 322, "Получено");
        if (got == null || got.isEmpty())
            got = OsLocalService.DataSources.GetValue(_client, _key, "яПРОЧИЕ", 322, "Заявлено");
        return got == null || got.isEmpty() ? "0" : got;
    }

    /** Starts the payment path that the bank-key setting selects. */
    void Pay() {
        osDataSources ds = OsLocalService.DataSources;
        String amount = GetAmount();
        // Any unknown bank key falls to the message saying that no card payment method is set.
        switch (ds.getBankKey()) {
            case "toph":
                // The callback receives this activity and the point's client and key.
                NewPaymentCallback callback = new NewPaymentCallback();
                callback.view = this;
                callback.client = _client;
                callback.key = _key;
                // new BigDecimal needs a plain decimal string such as 150.50; a comma or other
                // text throws NumberFormatException.
                _toph.newPayment(new BigDecimal(amount), SharedEntities.ISO_RUB, callback);
                break;
            case "kassa":
                // MobCassier receives the route's Адрес value, the amount, the point and the
                // point's email.
                _mobCassier.startPayment(ds.GetRouteValue(_client, _key, "Адрес"), new BigDecimal(amount), _client, _key,
                        ds.GetPointEmail(_client, _key));
                break;
            case "lifepay":
                // LifePayActivity is later started with only the LifePay app's extras, so the
                // point and this view reach it through these static fields, set beforehand.
                LifePayActivity.Client = _client;
                LifePayActivity.Key = _key;
                LifePayActivity.View = this;
                Intent pay = OsLocalService.DebugMode ? new Intent(this, AuthCodeActivity.class) : new Intent(LIFEPAY_ACTION);
                try {
                    startActivityForResult(pay.putExtra("amount", amount), REQUEST_LIFEPAY);
                } catch (ActivityNotFoundException ex) {
                    OsLocalService.ShowError(this, "Приложение LifePay не установлено.");
                }
                break;
            case "reader":
                String payServer = ds.getSettingsValue("PayServer", "");
                // An empty PayServer setting leaves the engine's addresses as they were.
                if (!payServer.isEmpty()) {
                    PMEngine.setAddress(payServer);
                    PMEngine.setKabuki(payServer);
                    // One trailing slash is dropped for the TMS address, so srv/ becomes srv.
                    PMEngine.setTmsURL(payServer.replaceAll("/$", ""));
                    BuildHelper.TMSServer = PMEngine.getTmsURL();
                }
                // LoginActivity receives the point under Client and Key, capitalised unlike this
                // activity's own extras, and the ИНН route value as ref_1.
                startActivityForResult(new Intent(this, LoginActivity.class).putExtra("amount", amount)
                        .putExtra("ref_1", ds.GetRouteValue(_client, _key, "ИНН")).putExtra("Client", _client).putExtra("Key", _key), REQUEST_COMMON);
                break;
            case "sber":
                if (_sberbankReader == null)
                    _sberbankReader = new SberbankReader(this);
                _sberbankReader.Pay(this, _client, _key, amount);
                break;
            default:
                OsLocalService.MessageBox(this, "Способ оплаты картой не задан.");
        }
    }

    private boolean IsIn(String[] codes, String grpCode) {
        return Arrays.asList(codes).contains(grpCode);
    }

    private void EditQuantity(Cursor c) {
        // The checks run in this order: view-only, read-only codes, then GTIN goods, whose
        // quantities come only from DataMatrix codes.
        if (_viewOnly)
            return;
        // The group is trimmed before joining, so group МОЛОКО with a trailing space and code 15
        // give МОЛОКО;15.
        String grpCode = c.getString(c.getColumnIndex("Группа")).trim() + ";" + c.getString(c.getColumnIndex("Код"));
        String gtin = c.getString(c.getColumnIndex("GTIN"));
        if (IsIn(OsLocalService.ReadonlyCodes, grpCode)) {
            OsLocalService.MessageBox(this, "Количество этого товара менять нельзя.");
            return;
        }
        if (gtin != null && !gtin.isEmpty()) {
            OsLocalService.MessageBox(this, "Товар маркирован: добавьте коды DataMatrix.");
            return;
        }
        // The dialog starts at 0 for ResetToZero codes, otherwise at Получено, or at Заявлено when
        // Получено is null.
        String got = IsIn(OsLocalService.ResetToZero, grpCode) ? "0" : c.getString(c.getColumnIndex("Получено"));
        if (got == null)
            got = c.getString(c.getColumnIndex("Заявлено"));
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(got);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle(c.getString(c.getColumnIndex("Наименование"))).setView(input)
                .setPositiveButton("OK", (d, w) -> {
                    String value = input.getText().toString().trim();
                    // A blank entry is saved as 0; any other text is saved as typed, after
                    // trimming.
                    OsLocalService.DataSources.UpdateGoods(_client, _key, value.isEmpty() ? "0" : value, grpCode);
                    _changed = true;
                    RefreshData();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** Adds a replacement good for the chosen line (or, for an agent, any good not yet in the order). */
    private void AddAlterGoods() {
        // With no checked row this is -1, which leaves the group and code empty; only agents may
        // go on without a chosen row.
        int pos = _listView.getCheckedItemPosition();
        Cursor line = pos == -1 ? null : (Cursor) _adapter.getItem(pos);
        String grp = line == null ? "" : line.getString(line.getColumnIndex("Группа")).trim();
        String code = line == null ? "" : line.getString(line.getColumnIndex("Код"));
        if (line == null && !OsLocalService.AppTypeAgent) {
            OsLocalService.MessageBox(this, "Выберите товар, который заменяется.");
            return;
        }
        Cursor alter = OsLocalService.DataSources.GetAlterGoods(_client, _key, grp, code, "");
        if (alter.getCount() == 0) {
            OsLocalService.MessageBox(this, "Нет товаров для замены.");
            return;
        }
        String[] names = new String[alter.getCount()];
        // moveToPosition returns false past the last row, which ends the loop with the names in
        // cursor order.
        for (int i = 0; alter.moveToPosition(i); i++)
            names[i] = alter.getString(alter.getColumnIndex("Наименование"));
        new AlertDialog.Builder(this).setTitle("Замена").setItems(names, (d, which) -> {
            // The names were filled in cursor order, so the chosen list index is also the cursor
            // position.
            alter.moveToPosition(which);
            // The new line gets GetGoodsMinOrder's value and three zero values. For non-agents it
            // also gets the replaced line's group and code; agents pass empty and 0 instead.
            OsLocalService.DataSources.AddAlterGoods(_client, _key,
                    String.valueOf(OsLocalService.DataSources.GetGoodsMinOrder(_client, _key)),
                    alter.getString(alter.getColumnIndex("Группа")), alter.getString(alter.getColumnIndex("Код")), names[which],
                    "0", "0", "0", OsLocalService.AppTypeAgent ? "" : grp, OsLocalService.AppTypeAgent ? "0" : code);
            _changed = true;
            RefreshData();
        }).show();
    }

    /** A DataMatrix code fills the GTIN line it belongs to; a code given to another point is refused. */
    void AddDmCode(String dmCode) {
        // Leading control characters and trailing whitespace are stripped first, so a code that
        // begins with a control byte can still pass the 01 check.
        dmCode = dmCode.replaceAll("^[\\x00-\\x1F]+|\\s+$", "");
        if (_viewOnly || dmCode.isEmpty())
            return;
        osDataSources ds = OsLocalService.DataSources;
        // The GTIN is the 14 characters after a leading 01: a code that starts 0104601234567890
        // gives 04601234567890. Codes that are shorter or have another prefix give no GTIN.
        String gtin = dmCode.startsWith("01") && dmCode.length() >= 16 ? dmCode.substring(2, 16) : "";
        String grpCode = gtin.isEmpty() ? null : ds.GetAssGrpCodeForGtin(_client, _key, gtin);
        // Codes with no GTIN also end here, with an empty number in the message.
        if (grpCode == null) {
            OsLocalService.MessageBox(this, "Товара с кодом " + gtin + " нет в заявке.");
            return;
        }
        // A non-null answer means this point already has the code.
        if (ds.IsDMCodeAlreadyAdded(_client, _key, dmCode) != null) {
            OsLocalService.MessageBox(this, "Этот код уже добавлен.");
            return;
        }
        if (ds.IsDMCodeAlreadyAddedToOtherClient(_client, _key, dmCode)) {
            OsLocalService.MessageBox(this, "Этот код уже добавлен в другую точку.");
            return;
        }
        // The group;code string splits into group and code; the code must parse as an int for
        // GetValue.
        String[] gc = grpCode.split(";");
        int count = ds.GetCountForGtinPack(_client, _key, gc[0], gc[1], gtin);
        ds.UpdateDMCode(_client, _key, gc[0], gc[1], dmCode, true);
        // a pack's code stands for the whole pack
        String got = ds.GetValue(_client, _key, gc[0], Integer.parseInt(gc[1]), "Получено");
        // Example: Получено 2 and a pack count of 6 store 8.0, the text of a double. When Получено
        // is null, the sum starts at 0.
        ds.UpdateGoods(_client, _key, String.valueOf((got == null ? 0 : Double.parseDouble(got)) + count), grpCode);
        _changed = true;
        RefreshData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the Toph client claims the result, the method returns at once, so RefreshData is
        // not called.
        if (_toph.processActivityResult(requestCode, resultCode, data))
            return;
        // the LifePay app's answer goes on to LifePayActivity, which records it
        if (requestCode == REQUEST_LIFEPAY && resultCode == RESULT_OK && data != null)
            startActivity(new Intent(this, LifePayActivity.class).putExtras(data));
        // CameraPreview hands its code back with RESULT_CANCELED
        if (requestCode == REQUEST_BARCODE && data != null && data.getStringExtra("res") != null) {
            // A PhotoVidRes extra means a photo came back, and its bytes, text and kind are saved
            // as an image; otherwise res is read as a DataMatrix code.
            if (data.hasExtra("PhotoVidRes")) {
                OsLocalService.DataSources.AddImage(_client, _key, data.getByteArrayExtra("resBmp"), data.getStringExtra("res"),
                        data.getIntExtra("PhotoVidRes", 0), "");
                _changed = true;
            } else
                AddDmCode(data.getStringExtra("res"));
        } else if (requestCode == REQUEST_COMMON && resultCode == RESULT_OK)
            _changed = true;
        // Every result that reaches this point re-queries the list, even a cancelled one.
        RefreshData();
    }

    @Override
    public void onBackPressed() {
        // Outside view-only mode, the toast only warns; leaving goes ahead either way.
        if (!_viewOnly && OsLocalService.DataSources.AreThereClaimedGtins(_client, _key))
            Toast.makeText(this, "Не все маркированные товары отсканированы.", Toast.LENGTH_LONG).show();
        SaveResults();
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // later would not reach the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void RefreshData() {
        // changeCursor also closes the previous cursor.
        if (!_updating)
            _adapter.changeCursor(OsLocalService.DataSources.GetGoods(_client, _key, _filter));
    }

    @Override
    public void SaveResults() {
        // _changed is cleared even in view-only mode, so a second call does nothing until the next
        // edit.
        if (_changed && !_viewOnly)
            OsLocalService.DataSources.MarkToSend(_client, _key);
        _changed = false;
    }

    @Override
    public void BeginUpdate() {
        _updating = true;
    }

    @Override
    public void EndUpdate() {
        _updating = false;
        // One refresh here makes up for any that were skipped while updating.
        RefreshData();
    }
}
