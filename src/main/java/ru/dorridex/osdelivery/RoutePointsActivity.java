/*
 * Lists route points from OsLocalService.DataSources in a ListView and handles the actions on the
 * selected point: arrive, go, fill, edit goods, causes, callback requests, photos and navigation.
 * The selected point is held as the _client/_key pair. Item clicks, taps on a row's WebView and
 * RefreshCursor update that pair, and the button handlers read it. RefreshCursor reloads the
 * cursor with the current filter, closes the replaced cursor, finds the pair again in the new rows
 * and sets the arrive and go buttons through RefresfBtnArrive. Child screens are started for
 * results, and onActivityResult records each outcome and then refreshes.
 */
package ru.dorridex.osdelivery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutePointsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, OsLocalService.IContentChanged {
    private ListView _listView;
    private RouteListAdapter sAdapter;
    private ImageButton btnFill;
    private ImageButton btnEdit;
    private ImageButton btnMap;
    private ImageButton btnArrive;
    private ImageButton btnGo;
    private ImageButton btnFilter;
    private Context _here = this;
    private ImageButton btnCauses;
    private ImageButton btnCall;
    /**
     * _filtered shows or hides the filter bar; _filterText is passed to GetRoutePoints on every
     * reload and is reset to "" when the filter is switched off.
     */
    private boolean _filtered = false;
    private String _filterText = "";
    private EditText _txtFiltered;
    /**
     * Set just before the goods screen is started and cleared in onActivityResult, so
     * RefreshCursor returns false at once while that screen is open.
     */
    private boolean _suspendRefresh = false;
    private boolean _starting = false;
    /**
     * _client and _key identify the selected route point; -1 for both means no point is selected,
     * for example after a reload that returned no rows.
     */
    private int _client = -1;
    private int _key = -1;
    private View layoutFilter;

    static final int REQUEST_COMMON = 0;
    static final int REQUEST_CAUSES = 1;
    static final int REQUEST_CALL = 2;
    static final int REQUEST_IMAGE_CAPTURE = 3;
    static final int REQUEST_GOODS = 4;
    static final int REQUEST_PHOTOVID = 5;

    Intent _intent = null;
    /**
     * Every WebView bound by CursorViewBinder is collected here once, so onDestroy can destroy
     * each of them.
     */
    ArrayList<WebView> _vwList = new ArrayList<>();
    private View imgFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The camera app may be in front while this screen is recreated.
        if (savedInstanceState != null)
            _currentPhotoPath = savedInstanceState.getString("photoPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The photo path must survive recreation, because the REQUEST_PHOTOVID result reads the
        // file at this path.
        outState.putString("photoPath", _currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the on-screen child for a visible position. For other positions below the adapter
     * count it asks the adapter for a new view that is not one of the list's children. Example:
     * first visible 10 and 5 children give last 14, so pos 12 maps to child 2. Pos 20 with 30 rows
     * goes to the adapter, and pos 30 returns null.
     */
    private View getViewByPosition(int pos, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
            int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        } else {
            if (pos < listView.getAdapter().getCount())
                return listView.getAdapter().getView(pos, null, listView);
            else return null;
        }
    }

    /**
     * A null view (position past the end of the adapter) is ignored. Otherwise only the row's
     * webView1 visibility changes.
     */
    private void SetWebViewVisible(int position, int visible) {
        View v = getViewByPosition(position, _listView);
        if (v == null) return;
        View vw = v.findViewById(R.id.webView1);
        vw.setVisibility(visible);
    }

    private void getYaNavi(PackageManager pm, Intent intent) {
        ;
    }



    String _currentPhotoPath;

    /**
     * createTempFile adds its own unique part between the timestamp prefix and ".jpg", so two
     * shots in the same second still get separate files in the app's own Pictures directory. The
     * path is kept for the photo-type result that follows the capture.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".jpg", storageDir);
        _currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void Init(){
        // The cursor columns in from are bound, by index, to the view ids in to. The webView1,
        // txtCause and spinnerSending ids are then handled by CursorViewBinder.
        setContentView(R.layout.activity_route_points);

        _listView = (ListView) findViewById(R.id.listViewGoods);
        String[] from = new String[] {"Время", "Адрес", "Информация2", "Цвет", "Наименование"};
        int[]    to   = new int[]    {R.id.txtDate, R.id.txtAddress, R.id.webView1, R.id.spinnerSending, R.id.txtCause};
        // Without a data source nothing can be listed, so the screen closes before any view is
        // wired.
        if (OsLocalService.DataSources == null){
            finish();
            return;
        }
        Cursor cursor = OsLocalService.DataSources.GetRoutePoints(_filtered, _filterText);
        // When no point is selected yet, the first row that is marked as go and whose "Прибыл" is
        // not 1 becomes the selection. If no row matches, the pair stays -1 and RefreshCursor
        // later falls back to row 0.
        if (_key == -1) {
            if (cursor.moveToFirst()) {
                do {
                    int client = cursor.getInt(cursor.getColumnIndex("Клиент"));
                    int key = cursor.getInt(cursor.getColumnIndex("Ключ"));
                    if (OsLocalService.DataSources.isGo(client,  key)) {
                        if (cursor.getInt(cursor.getColumnIndex("Прибыл")) != 1) {
                            _client = client;
                            _key = key;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        // This first cursor is managed by the activity; RefreshCursor stops managing it before
        // closing it when it is replaced.
        startManagingCursor(cursor);
        sAdapter = new RouteListAdapter(this, R.layout.route_points_list, cursor, from, to, 0);
        sAdapter.setViewBinder(new CursorViewBinder());
        _listView.setAdapter(sAdapter);
        // Lets MainActivity reach this screen while it exists; onDestroy clears the reference.
        MainActivity.RoutePoints = this;
        _listView.setItemChecked(0, true);

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { // short click
                // A plain click makes the clicked row the selection, updates the arrive and go
                // buttons and stores the position in OsLocalService.Pos. Init uses that value to
                // restore the checked row the next time it runs.
                Cursor cursor = (Cursor) _listView.getItemAtPosition(position);
                _client = cursor.getInt(cursor.getColumnIndex("Клиент"));
                _key = cursor.getInt(cursor.getColumnIndex("Ключ"));
                RefresfBtnArrive(cursor);
                OsLocalService.Pos = position;
            }
        });

        View photoBtn = findViewById(R.id.btnPhoto);
        photoBtn.setVisibility(OsLocalService.ShowPhotoButton ? View.VISIBLE: View.INVISIBLE);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without any camera feature only a message is shown. Without an app that handles
                // ACTION_IMAGE_CAPTURE, or when the file cannot be created, nothing happens.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera app writes the full-size image into this content URI,
                            // which is backed by the file just created. The capture result
                            // therefore works even when no thumbnail comes back.
                            Uri photoURI = FileProvider.getUriForFile(_here,
                                    "ru.dorridex.osdelivery.fileprovider",
                                    photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }
                else
                    OsLocalService.MessageBox(_here, "На вашем устройстве отсутствует фотокамера.");
            }
        });

        btnFill = (ImageButton) findViewById(R.id.btnCheck);
        btnFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points with GTINs in the claim are handled through the goods screen. Otherwise a
                // point can be filled only after arrival and only once: FillGoods, then
                // SetFactTime, then MarkToSend, which also reloads the list.
                if (OsLocalService.DataSources.AreGtinsInClaim(_client,  _key)){
                    btnEdit.performClick();   // при GTIN в заявке открываем редактирование точки
                }
                else{
                    if (!isArrived(true)) return;
                    if (OsLocalService.DataSources.IsPointFilled(_client, _key))
                        OsLocalService.MessageBox(_here, "Вы уже заполнили точку.");
                    else {
                        OsLocalService.DataSources.FillGoods(_client, _key);
                        OsLocalService.DataSources.SetFactTime(_client, _key);
                        MarkToSend();
                    }
                }
            }
        });


        btnMap = (ImageButton) findViewById(R.id.btnMap);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(_here, v);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_map:
                                Intent intent = new Intent(RoutePointsActivity.this, YaMapsActivity.class);
                                startActivityForResult(intent, REQUEST_COMMON);
                                return true;
                            case R.id.action_navi:
                                // Navigation uses the checked row's "Координаты" value. It must
                                // split on a comma into exactly two parts: "55.7,37.6" gives two,
                                // while null is replaced by {""}, whose single part leads to the
                                // message.
                                int pos = _listView.getCheckedItemPosition();
                                if (pos == -1) return true;
                                Cursor pointCursor = (Cursor) _listView.getItemAtPosition(pos);
                                String coord = pointCursor.getString(pointCursor.getColumnIndex("Координаты"));
                                String[] coords = coord != null ? coord.split(",") :  new String[] {""};
                                if (coords.length != 2) {
                                    OsLocalService.MessageBox(RoutePointsActivity.this, "Для этой точки не заданы координаты.");
                                    return true;
                                }
                                PackageManager pm = getPackageManager();
                                String navigator = OsLocalService.DataSources.getNavigator();
                                // getNavigator returning "google" selects the maps package; any
                                // other value goes to the navigator branch. Either way, when no
                                // activity answers the package-bound intent, a market details page
                                // for that package is opened instead.
                                if (navigator.equals("google")) {
                                    Uri gmmIntentUri = Uri.parse("google.navigation:q="+coords[0]+
                                            ","+ coords[1]);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    List<ResolveInfo> infos = pm.queryIntentActivities(mapIntent, 0);
                                    if (infos == null || infos.size() == 0) {
                                        mapIntent = new Intent(Intent.ACTION_VIEW);
                                        mapIntent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                                    }
                                    startActivity(mapIntent);
                                }
                                else {
                                    Intent naviIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                                    naviIntent.setPackage("ru.yandex.yandexnavi");
                                    List<ResolveInfo> infos = pm.queryIntentActivities(naviIntent, 0);
                                    if (infos != null && infos.size() != 0) {
                                        try {
                                            // versionName is split on dots into major and minor
                                            // numbers. For example "2.41.1" gives 2 and 41, which
                                            // passes the check and uses YaNaviStarter's route
                                            // intent. Older versions get lat_to/lon_to extras,
                                            // plus lat_from/lon_from when CurrLat is not 0.
                                            PackageInfo ya = pm.getPackageInfo("ru.yandex.yandexnavi", 0);
                                            String[] version = ya.versionName.split("\\.");
                                            int major = Integer.parseInt(version[0]);
                                            int minor = Integer.parseInt(version[1]);
                                            if (major > 2 || (major == 2 && minor >= 40)) {  // Яндекс Навигатор с версии 2.40
                                                YaNaviStarter yaStarter = new YaNaviStarter();
                                                naviIntent = yaStarter.buildRoute(coords[0], coords[1]);
                                            }
                                            else {
                                                if (OsLocalService.CurrLat != 0) {
                                                    naviIntent.putExtra("lat_from", OsLocalService.CurrLat);
                                                    naviIntent.putExtra("lon_from", OsLocalService.CurrLong);
                                                }
                                                naviIntent.putExtra("lat_to", coords[0]);
                                                naviIntent.putExtra("lon_to", coords[1]);
                                            }
                                        }
                                        catch (Exception e) {
                                            // A parse failure, for example a versionName with no
                                            // dot, lands here and shows a message. The intent
                                            // built so far is still started below.
                                            OsLocalService.MessageBox(RoutePointsActivity.this, e.getMessage());
                                        }
                                    }
                                    else {
                                        naviIntent = new Intent(Intent.ACTION_VIEW);
                                        naviIntent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                                    }
                                    startActivity(naviIntent);
                                }
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.inflate(R.menu.route_map);
                popup.show();
            }
        });


        btnArrive= (ImageButton) findViewById(R.id.btnArrive);
        btnArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrival and go are stored for the current pair; RefreshCursor then re-reads the
                // rows so the icons and the arrive and go buttons match the stored state.
                OsLocalService.DataSources.UpdateArrive(_client,  _key);
                RefreshCursor();
            }
        });

        btnGo= (ImageButton) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OsLocalService.DataSources.UpdateGo(_client,  _key);
                RefreshCursor();
            }
        });

        btnFilter= (ImageButton) findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching the filter on takes whatever text the box already holds. Switching it
                // off hides the bar and empties _filterText, so the next reload returns rows
                // without a filter text.
                _filtered = !_filtered;
                btnFilter.setBackgroundColor(_filtered ? Color.BLUE: Color.TRANSPARENT);
                if (_filtered){
                    layoutFilter.setVisibility(View.VISIBLE);
                    _filterText = _txtFiltered.getText().toString();
                    _txtFiltered.requestFocus();
                }
                else{
                    layoutFilter.setVisibility(View.GONE);
                    _filterText = "";
                }
                imgFilter.setBackgroundColor("".equals(_filterText) ? Color.BLUE: Color.TRANSPARENT);
                RefreshCursor();
            }
        });

        btnCall= (ImageButton) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen reason comes back in onActivityResult under REQUEST_CALL and is
                // passed to MainActivity.OrderCallBack with the same pair.
                Intent intent = new Intent(RoutePointsActivity.this, SelectOrderCallbackReason.class );
                intent.putExtra("client", _client);
                intent.putExtra("key", _key);
                startActivityForResult(intent, REQUEST_CALL);
            }
        });

        btnEdit = (ImageButton) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked row, not the stored pair, decides which point is edited, and the
                // pair is reset from that row. The info text comes from "Информация" when
                // OsLocalService.AppTypeAgent is set and from "Информация2" otherwise.
                int pos = _listView.getCheckedItemPosition();
                if (pos == -1) return;
                Cursor pointCursor = (Cursor) _listView.getItemAtPosition(pos);
                _client = pointCursor.getInt(pointCursor.getColumnIndex("Клиент"));
                _key = pointCursor.getInt(pointCursor.getColumnIndex("Ключ"));
                String qr = pointCursor.getString(pointCursor.getColumnIndex("QR"));
                String info = pointCursor.getString(pointCursor.getColumnIndex(OsLocalService.AppTypeAgent ? "Информация" : "Информация2"));
                Intent intent = new Intent(RoutePointsActivity.this, GoodsActivity.class );
                intent.putExtra("client", _client);
                intent.putExtra("key", _key);
                intent.putExtra("info", info);
                intent.putExtra("orient", getResources().getConfiguration().orientation);
                // Goods can be changed only once the courier has arrived (checked without a
                // message).
                intent.putExtra("viewOnly", !isArrived(false));
                intent.putExtra("qr", qr);
                // Blocks refreshes until onActivityResult, so an external RefreshData call cannot
                // swap the cursor while the goods screen is open.
                _suspendRefresh = true;
                startActivityForResult(intent, REQUEST_GOODS);
            }
        });

        btnCauses = (ImageButton) findViewById(R.id.btnDelete);
        btnCauses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Causes can be chosen only after arrival and with a checked row. The row's
                // current "Наименование" is passed along so the cause screen can show it.
                if (!isArrived(true)) return;
                int pos = _listView.getCheckedItemPosition();
                if (pos == -1) return;
                Intent intent = new Intent(RoutePointsActivity.this, SelectCauseActivity.class );
                intent.putExtra("client", _client);
                intent.putExtra("key", _key);
                Cursor pointCursor = (Cursor) _listView.getItemAtPosition(pos);
                String cause = pointCursor.getString(pointCursor.getColumnIndex("Наименование"));
                intent.putExtra("cause", cause);
                startActivityForResult(intent, REQUEST_CAUSES);
            }
        });

        // The WebView of the saved position is shown only when the reload found rows. The checked
        // item and scroll position are then restored from OsLocalService.Pos.
        if (RefreshCursor())
            SetWebViewVisible(OsLocalService.Pos, View.VISIBLE);
        _listView.setItemChecked(OsLocalService.Pos, true);
        _listView.setSelection(OsLocalService.Pos);

        _txtFiltered = (EditText)findViewById(R.id.txtFilter);
        // imgFilter must be found before the watcher is added, because setText below fires
        // afterTextChanged at once and that handler colours imgFilter.
        imgFilter = findViewById(R.id.imgFilter);
        _txtFiltered.addTextChangedListener (new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable ed) {
                // Each edit reloads the list with the new text. imgFilter is blue only while the
                // text is empty.
                _filterText = ed.toString();
                imgFilter.setBackgroundColor("".equals(_filterText) ? Color.BLUE: Color.TRANSPARENT);
                RefreshCursor();
            }
        });
        // Restores the previous filter text. Through the watcher this also triggers one more
        // reload with that text.
        _txtFiltered.setText(_filterText);
        btnFilter.setBackgroundColor(_filtered ? Color.BLUE: Color.TRANSPARENT);
        layoutFilter = findViewById(R.id.layoutFilter);
        layoutFilter.setVisibility(_filtered ? View.VISIBLE: View.GONE);
        _starting = true;
        // One more reload a second after setup, run on this thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RefreshCursor();
            }
        }, 1000);
    }


    /**
     * A point counts as arrived when the checked row's "Прибыл" is 1 or when IsPointFilled is true
     * for the current pair. This assumes _client/_key belong to the checked row. With no checked
     * row it returns false without a message.
     */
    public boolean isArrived(boolean showMessage) {
        int pos = _listView.getCheckedItemPosition();
        boolean res = false;
        if (pos == -1) return false;
        Cursor pointCursor = (Cursor) _listView.getItemAtPosition(pos);
        if (pointCursor.getInt(pointCursor.getColumnIndex("Прибыл")) == 1)
            res = true;
        else
            res = OsLocalService.DataSources.IsPointFilled(_client, _key);
        if (!res && showMessage)
                OsLocalService.MessageBox(this, "Если вы прибыли на место нажмите кнопку прибытия.");
        return res;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning child screen ends the refresh block set before the goods screen, and every
        // branch ends with RefreshCursor.
        _suspendRefresh = false;
        if (requestCode == REQUEST_CAUSES) {
            if (resultCode == RESULT_OK)
                MarkToSend();
        }
        else if (requestCode == REQUEST_CALL) {
            if (resultCode == RESULT_OK) {
                int orderCallbackReason = data.getIntExtra("orderCallbackReason", -1);
                MainActivity.OrderCallBack(this, orderCallbackReason, _client, _key);
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE){
            if (resultCode == RESULT_OK) {
                _imageRes = null;
                // camera apps writing to EXTRA_OUTPUT may return no thumbnail
                Bitmap bmp = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
                if (bmp != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    _imageRes = stream.toByteArray();
                    bmp.recycle();
                }
                // After a successful capture the cause screen is reused in photo-type mode. Its
                // "PhotoVidRes" result is stored with the image.
                Intent getPhotoVidIntent = new Intent(_here, SelectCauseActivity.class);
                getPhotoVidIntent.putExtra("PhotoVid", "1");
                startActivityForResult(getPhotoVidIntent, REQUEST_PHOTOVID);
            }
        }
        else if (requestCode == REQUEST_PHOTOVID){
            if (resultCode == RESULT_OK) {
                int photoVidRes = data.getIntExtra("PhotoVidRes", 0);
                File file = new File(_currentPhotoPath);
                // Files up to 1,500,000 bytes are stored by path. Larger ones are decoded and
                // recompressed at quality 50: a 2,000,000-byte file that shrinks to 900,000 bytes
                // is stored as bytes with an empty path, and if it still exceeds the limit the
                // user gets a message. In both cases the large file is deleted.
                if (file.length() <= 1500000) {  // 1.5mb
                    OsLocalService.DataSources.AddImage(_client, _key, null, "", photoVidRes, _currentPhotoPath);
                }
                else {
                    Bitmap bmp = BitmapFactory.decodeFile(_currentPhotoPath);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    _imageRes = stream.toByteArray();
                    bmp.recycle();
                    if (_imageRes.length <= 1500000)
                        OsLocalService.DataSources.AddImage(_client, _key, _imageRes, "", photoVidRes, "");
                    else
                        OsLocalService.MessageBox(_here, "Снимок не сохранен из-за слишком большого размера. Ухудшите качество снимка в установках камеры.");
                    file.delete();
                }
            }
        }
        RefreshCursor();
    }

    private byte [] _imageRes;

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.Instance.startService();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference set in Init, destroys every collected WebView and cancels the
        // adapter's timer before the activity ends.
        MainActivity.RoutePoints = null;
        for (WebView vw : _vwList){
            vw.destroy();
        }
        if (sAdapter != null && sAdapter._timer != null)
            sAdapter._timer.cancel();
        super.onDestroy();
        Log.i("osDelivery", "RoutePointesActivity - onDestroy");
    }

    /**
     * Marks the current pair for sending, then reloads so the row's status icons change.
     */
    private void MarkToSend() {
        OsLocalService.DataSources.MarkToSend(_client,  _key);
        RefreshCursor();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
    }

    /**
     * A point counts as delivered when "ВремяФактДоставки" is non-empty and "Статус" is not 1;
     * then the arrive button is hidden. The go button is hidden once there is a fact time, the
     * point is arrived, or it is already marked as go. Example: fact time set with status 1 keeps
     * arrive visible but hides go.
     */
    private  void RefresfBtnArrive(Cursor c){
        final int mark = c.getInt(c.getColumnIndex("Статус"));
        final boolean arrived = c.getInt(c.getColumnIndex("Прибыл")) == 1;
        final String strFact = c.getString(c.getColumnIndex("ВремяФактДоставки"));
        boolean hasFact = strFact != null && !strFact.isEmpty();
        boolean delivered = hasFact && mark != 1;
        btnArrive.setVisibility(delivered ? View.GONE: View.VISIBLE);
        btnGo.setVisibility(hasFact || arrived || OsLocalService.DataSources.isGo(_client, _key) ? View.GONE: View.VISIBLE);
    }

    public boolean RefreshCursorOld(){
        Cursor c = OsLocalService.DataSources.GetRoutePoints(_filtered, _filterText);
        int count = c.getCount();
        btnFill.setEnabled(count > 0);
        btnEdit.setEnabled(count > 0);
        btnCauses.setEnabled(count > 0);
        sAdapter.swapCursor(c);
        _client = -1;
        _key = -1;
        if (count == 0) {
            return false;
        }
        // Keeps the old checked position within the new rows: none checked gives 0, and position 5
        // with 3 rows gives 2.
        int pos = _listView.getCheckedItemPosition();
        if (pos == -1) pos = 0;
        else if (pos > count - 1) pos = count - 1;
        c.moveToPosition(pos);
        int client = c.getInt(c.getColumnIndex("Клиент"));
        int key = c.getInt(c.getColumnIndex("Ключ"));
        RefresfBtnArrive(c);
        if (_client != client || _key != key) { // если offset по position не совпал, то найдем по _client+_key
            int idx = -1;
            if (c.moveToFirst()) {
                do {
                    idx++;
                    int cli = c.getInt(c.getColumnIndex("Клиент"));
                    int k = c.getInt(c.getColumnIndex("Ключ"));
                    if (cli == _client && k == _key){
                        pos = idx;
                        client = cli;
                        key = k;
                        break;
                    }
                }
                while (c.moveToNext());
            }
        }
        _client = client;
        _key = key;
        _listView.setItemChecked(pos, true);
        return true;
    }

    @Override
    public void RefreshData() {
        RefreshCursor();
    }

    @Override
    public void SaveResults() {

    }

    @Override
    public void BeginUpdate() {
        ;
    }

    @Override
    public void EndUpdate() {
        ;
    }

    /**
     * Returns false when refreshes are blocked or there are no rows, and true otherwise. The
     * selected pair is looked up in the new cursor. When it is missing, for example because the
     * filter hid it, row 0 becomes the selection. Example: the pair now at index 3 of 5 rows gets
     * checked at 3.
     */
    public boolean RefreshCursor(){
        if (_suspendRefresh) return false;
        Cursor c = OsLocalService.DataSources.GetRoutePoints(_filtered, _filterText);
        int count = c.getCount();
        btnEdit.setEnabled(count > 0);
        btnCauses.setEnabled(count > 0);

        // The replaced cursor is closed here, so it no longer stays open until the screen ends.
        Cursor old = sAdapter.swapCursor(c);
        // The first cursor was registered with startManagingCursor, so managing is stopped before
        // the cursor is closed.
        if (old != null) {
            stopManagingCursor(old);
            old.close();
        }
        if (count == 0) {
            _client = -1;
            _key = -1;
            return false;
        }
        int pos = -1;
        // найдем позицию по _client+_key
        int idx = -1;
        if (c.moveToFirst()) {
            do {
                idx++;
                int cli = c.getInt(c.getColumnIndex("Клиент"));
                int k = c.getInt(c.getColumnIndex("Ключ"));
                if (cli == _client && k == _key){
                    pos = idx;
                    _client = cli;
                    _key = k;
                    break;
                }
            }
            while (c.moveToNext());
        }
        if (pos == -1) {
            c.moveToFirst();
            _client = c.getInt(c.getColumnIndex("Клиент"));
            _key = c.getInt(c.getColumnIndex("Ключ"));
            pos = 0;
        }
        _listView.setItemChecked(pos, true);
        // Scrolls only when the target row is at or beyond either edge of the visible range; a row
        // strictly inside it is left where it is.
        if (_listView.getFirstVisiblePosition() >= pos ||  pos >= _listView.getLastVisiblePosition())
            _listView.setSelection(pos);
        // RefresfBtnArrive reads the current cursor row, so the cursor is moved back to the
        // selected row first.
        c.moveToPosition(pos);
        RefresfBtnArrive(c);
        return true;
    }

    /**
     * Uses the same delivered test as RefresfBtnArrive: a non-empty fact time and "Статус" not 1.
     * It decides both the ok icon and which text a row's WebView shows.
     */
    private boolean isOkVisible(Cursor c){
        final String strFact = c.getString(c.getColumnIndex("ВремяФактДоставки"));
        final int mark = c.getInt(c.getColumnIndex("Статус"));
        return strFact != null && !strFact.isEmpty() && mark != 1;
    }

    /**
     * Takes over binding for webView1 and spinnerSending and returns true for them. For txtCause
     * it attaches a watcher and returns false, so the adapter still sets the text.
     */
    class CursorViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(final View view, final Cursor c, final int columnIndex){
            switch (view.getId()) {
                case R.id.webView1:
                    WebView wv = (WebView) view;
                    if (!_vwList.contains(wv))
                        _vwList.add(wv);
                    // The tag holds the row's cursor position, because the touch listener must
                    // know which row it belongs to after the view is reused.
                    wv.setTag(Integer.valueOf(c.getPosition()));
                    wv.setVisibility(View.VISIBLE);
                    int index = columnIndex;
                    // Arrived points that are not yet delivered show "Информация" instead of the
                    // mapped column's HTML.
                    if (c.getInt(c.getColumnIndex("Прибыл")) == 1 && !isOkVisible(c))
                        index = c.getColumnIndex("Информация");
                    wv.loadData(c.getString(index), "text/html; charset=utf-8", "utf-8");
                    wv.setLongClickable(false);
                    wv.setFocusable(false);
                    wv.setFocusableInTouchMode(false);
                    wv.setOnTouchListener(new View.OnTouchListener() {
                        private MotionEvent.PointerCoords oldPointerCoords = null;
                        public boolean onTouch (View v, MotionEvent motionEvent) {
                            int action = motionEvent.getAction();
                            MotionEvent.PointerCoords outPointerCoords = new MotionEvent.PointerCoords();
                            motionEvent.getPointerCoords(0, outPointerCoords);
                            // A tap is a release at exactly the press coordinates. It selects the
                            // tagged row and reloads the pair from the bound cursor, or clears the
                            // pair if the cursor cannot reach that position. Returning false
                            // leaves the event to the WebView.
                            if (action == MotionEvent.ACTION_DOWN)
                                oldPointerCoords = outPointerCoords;
                            else if (action == MotionEvent.ACTION_UP && outPointerCoords.x == oldPointerCoords.x && outPointerCoords.y == oldPointerCoords.y){
                                OsLocalService.Pos = (Integer) v.getTag();
                                _listView.setItemChecked(OsLocalService.Pos, true);
                                if (c.moveToPosition(OsLocalService.Pos)){
                                    _client = c.getInt(c.getColumnIndex("Клиент"));
                                    _key = c.getInt(c.getColumnIndex("Ключ"));
                                    RefresfBtnArrive(c);
                                }
                                else{
                                    _client = -1;
                                    _key = -1;
                                }
                            }
                            return false;
                        }
                    });
                    return true;
                case R.id.txtCause:
                    final TextView txtCause = (TextView) view;
                    // The watcher is attached before the adapter sets the text, because this case
                    // returns false. The default binding's setText then triggers it and hides the
                    // view when the text is empty. A recycled row keeps the watcher of its first bind.
                    if (txtCause.getTag() == null)
                    txtCause.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (editable.toString().equals(""))
                                view.setVisibility(View.GONE);
                            else
                                view.setVisibility(View.VISIBLE);
                        }
                    });
                    // The tag marks that this view already has a watcher, so later binds of the
                    // same view do not add another.
                    txtCause.setTag(Boolean.TRUE);
                    return false;
                case R.id.spinnerSending:
                    // The "Цвет" value sets the sending state: 1 shows the progress bar, 2 shows
                    // the sent image, and any other value hides both. "Статус" 1 shows the delete
                    // icon.
                    int color = c.getInt(c.getColumnIndex("Цвет"));
                    final int mark = c.getInt(c.getColumnIndex("Статус"));
                    ProgressBar pgbSending = (ProgressBar) view;
                    View parentView = (View)view.getParent();
                    ImageView imgSent = (ImageView)parentView.findViewById(R.id.imgSent);
                    ImageView imgDel = (ImageView)parentView.findViewById(R.id.imgDel);
                    ImageView imgOk = (ImageView)parentView.findViewById(R.id.imgOk);
                    ImageView imgGo = (ImageView)parentView.findViewById(R.id.imgGo);
                    imgDel.setVisibility(mark == 1 ? View.VISIBLE: View.GONE);
                    imgOk.setVisibility(isOkVisible(c) ? View.VISIBLE: View.GONE);
                    boolean isGo = OsLocalService.DataSources.isGo(c.getInt(c.getColumnIndex("Клиент")), c.getInt(c.getColumnIndex("Ключ")));
                    // The go icon appears only for points marked as go whose "Прибыл" is not 1,
                    // which matches the rule used to preselect a point in Init.
                    imgGo.setVisibility(isGo && c.getInt(c.getColumnIndex("Прибыл")) != 1 ? View.VISIBLE: View.GONE);
                    if (color == 1){
                        pgbSending.setVisibility(View.VISIBLE);
                        imgSent.setVisibility(View.GONE);
                    }
                    else {
                        if (color == 2) {
                            pgbSending.setVisibility(View.GONE);
                            imgSent.setVisibility(View.VISIBLE);
                        } else {
                            pgbSending.setVisibility(View.GONE);
                            imgSent.setVisibility(View.GONE);
                        }
                    }
                    return true;
            }
            // Any other view id falls back to the adapter's default binding.
            return false;
        }
    }
}
