package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;
    RoutePointsActivity route;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        app = new AppRunner();
        ds = OsLocalService.DataSources;
        app.load(service.url, "2026-12-17", "101");
        route = app.openRoute();
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }

    @Test
    public void editedQuantityIsStoredAndPointMarkedOnLeaving() {
        GoodsActivity goods = AppRunner.openGoods(route, 1);
        ListView lines = goods.findViewById(R.id.listViewGoods);
        // Clicking the first line opens a quantity dialog whose view is the EditText checked
        // below; "0" is its text before editing.
        lines.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("0", input.getText().toString());
        input.setText("6");
        AppRunner.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("6", ds.GetValue(502, 1, "ХЛЕБ", 22, "Получено"));

        // The back press alone yields the toast about unscanned marked goods; the point's "Цвет"
        // is read only after returnResult has passed the goods screen's result back to the route.
        goods.onBackPressed();
        assertEquals("Не все маркированные товары отсканированы.", ShadowToast.getTextOfLatestToast());
        AppRunner.returnResult(route, goods);
        assertEquals("1", ds.GetRouteValue(502, 1, "Цвет"));
    }

    @Test
    public void readonlyAndGtinLinesAreNotEditedByHand() {
        ds.FillGoods(501, 1);
        GoodsActivity goods = AppRunner.openGoods(route, 0);
        ListView lines = goods.findViewById(R.id.listViewGoods);
        lines.performItemClick(null, 2, 0);
        assertTrue(AppRunner.message().contains("менять нельзя"));
        lines.performItemClick(null, 0, 0);
        assertTrue(AppRunner.message().contains("DataMatrix"));
    }

    @Test
    public void dataMatrixFillsItsGtinLineAndIsRefusedOnAnotherPoint() {
        GoodsActivity goods = AppRunner.openGoods(route, 1);
        EditText dm = goods.findViewById(R.id.txtDm);
        dm.setText("0104600000000028215pack00000001");
        goods.findViewById(R.id.btnDm).performClick();
        dm.setText("0104600000000011215newcode0001");
        goods.findViewById(R.id.btnDm).performClick();
        assertEquals("7", ds.GetValue(502, 1, "МОЛОКО", 11, "Получено"));
        // A text that is not a code from the order is refused with the "нет в заявке" message.
        dm.setText("https://example.ru/qr");
        goods.findViewById(R.id.btnDm).performClick();
        assertTrue(AppRunner.message().contains("нет в заявке"));

        dm.setText("0104600000000011215abcdefghijk\u001d93abcd");
        goods.findViewById(R.id.btnDm).performClick();
        assertTrue(AppRunner.message().contains("в другую точку"));
        assertEquals(2, ds.GetForKmSave(502, 1).getCount());
    }

    @Test
    @Config(shadows = ShadowYuvImageJpeg.class)
    public void codeDecodedByCameraPreviewComesBackToTheGoods() throws Exception {
        GoodsActivity goods = AppRunner.openGoods(route, 1);
        goods.findViewById(R.id.btnBarcode).performClick();
        CameraPreview scan = AppRunner.next(goods, CameraPreview.class);

        String code = "0104600000000011215camera00001";
        // The frame is built by hand: a DataMatrix of the code, requested at 200 by 200, is drawn
        // with a 20-pixel light margin on each side, so w and h are the matrix size plus 40.
        BitMatrix matrix = new DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 200, 200);
        int w = matrix.getWidth() + 40, h = matrix.getHeight() + 40;
        // NV21 holds w*h luma bytes followed by w*h/2 chroma bytes, hence w*h*3/2; for a 240 by
        // 240 frame that is 57600 + 28800 = 86400 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // A pixel is dark only inside the margin where the matrix bit at (x-20, y-20) is
                // set; dark is luma 16 and light is 235, the ends of video-range luma.
                boolean dark = x >= 20 && y >= 20 && x < w - 20 && y < h - 20 && matrix.get(x - 20, y - 20);
                nv21[y * w + x] = (byte) (dark ? 16 : 235);
            }
        // Setting every chroma byte to 128 leaves the frame without colour.
        for (int i = w * h; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        // The preview size is set to the frame's dimensions, so the camera reports width w and
        // height h for the bytes passed to onPreviewFrame.
        Camera.Parameters params = scan.mCamera.getParameters();
        params.setPreviewSize(w, h);
        scan.mCamera.setParameters(params);
        scan.onPreviewFrame(nv21, scan.mCamera);
        // Idling the main looper runs anything the frame handling queued on it before the preview
        // view is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        ((Preview) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).performClick();
        AppRunner.returnResult(goods, scan);
        assertEquals("1", ds.GetValue(502, 1, "МОЛОКО", 11, "Получено"));
        assertEquals("МОЛОКО;11", ds.IsDMCodeAlreadyAdded(502, 1, code));
    }

    @Test
    public void authCodeAndOrderDateAreStored() {
        GoodsActivity goods = AppRunner.openGoods(route, 1);
        goods.findViewById(R.id.btnAuth).performClick();
        AuthCodeActivity auth = AppRunner.next(goods, AuthCodeActivity.class);
        ((EditText) auth.findViewById(R.id.txtAuthCode)).setText("A-123");
        auth.findViewById(R.id.btnOk).performClick();
        AppRunner.returnResult(goods, auth);
        assertEquals("A-123", ds.GetAuthCode(502, 1));

        goods.findViewById(R.id.btnDateTime).performClick();
        DateTimeActivity date = AppRunner.next(goods, DateTimeActivity.class);
        ((NumberPicker) date.findViewById(R.id.timePicker1)).setValue(14);
        ((NumberPicker) date.findViewById(R.id.timePicker2)).setValue(16);
        // The pickers are set to 14 and 16, which the assertion below expects stored as "14-16";
        // the order date is only checked for its yyyy-mm-dd shape.
        date.findViewById(R.id.btnCheck).performClick();
        AppRunner.returnResult(goods, date);
        assertEquals("14-16", ds.GetRouteValue(502, 1, "ВремяЗаказа"));
        assertTrue(ds.GetRouteValue(502, 1, "ДатаЗаказа").matches("\\d{4}-\\d{2}-\\d{2}"));

        // a cleared code only marks the point changed; the next send takes it
        goods.findViewById(R.id.btnAuth).performClick();
        auth = AppRunner.next(goods, AuthCodeActivity.class);
        ((EditText) auth.findViewById(R.id.txtAuthCode)).setText("");
        auth.findViewById(R.id.btnOk).performClick();
        assertEquals("Готово.", app.clickAndWaitMessage(R.id.btnSend));
        assertEquals("", service.stored("select auth_code from points where client=502"));
    }

    @Test
    public void viewOnlyBeforeArrival() {
        // btnEdit is pressed on the route without arriving at a point; the goods screen it opens
        // is expected to show no dialog on a line click and to hide the pay button.
        route.findViewById(R.id.btnEdit).performClick();
        GoodsActivity goods = AppRunner.next(route, GoodsActivity.class);
        // Resetting first means any dialog found afterwards could only come from the line click.
        ShadowAlertDialog.reset();
        ((ListView) goods.findViewById(R.id.listViewGoods)).performItemClick(null, 0, 0);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(android.view.View.GONE, goods.findViewById(R.id.btnPay).getVisibility());
    }
}
