/*
 * Runs sales, reports and cancellations through the app's screens against a SwitchServer reached
 * through the recording TestSupport.Switch. The tests check both the dialogs shown and the JSON
 * exchanged. setUp starts a fresh recorder and stores its URL before any screen is built; tearDown
 * stops both servers and clears the reader properties. swipedSale and approvedChipSale create the
 * transactions that the report and cancellation tests list. open, execute and openRow walk the
 * screens and poll until each result arrives.
 */
package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.awaitDialog;
import static com.beltara.mpos.TestSupport.dialog;
import static com.beltara.mpos.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * Sales, reports and cancellations from the app's screens against the switch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private TestSupport.Switch paymentSwitch;

    @Before
    public void setUp() throws Exception {
        paymentSwitch = new TestSupport.Switch();
        TestSupport.pointSwitchAt(paymentSwitch.url());
    }

    @After
    public void tearDown() {
        paymentSwitch.close();
        TestSupport.clearProperties();
    }

    /**
     * Enters the CVV "123" and returns the result text. The result is dismissed so the next call
     * waits for a new dialog.
     */
    private static String swipedSale(String track2) {
        TestSupport.presentCard("swipe", TestSupport.TRACK1, track2);
        SaleReaderTest.startSale("125000");
        AlertDialog cvv = awaitDialog("Venta con tarjeta deslizada");
        ((EditText) cvv.findViewById(R.id.etCVV)).setText("123");
        cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        result.dismiss();
        return message(result);
    }

    /**
     * Leaves one approved 12.50 chip sale on the switch for the report and cancellation tests.
     */
    static void approvedChipSale() {
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        SaleReaderTest.startSale("1250");
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("APROBADA"));
        result.dismiss();
    }

    @Test
    public void swipedSaleIsApprovedAndAnExpiredCardDeclined() throws Exception {
        String approved = swipedSale(TestSupport.TRACK2);
        assertTrue(approved, approved.contains("APROBADA"));
        assertTrue(approved, approved.contains("Número de Autorización : 000001"));
        JSONObject purchase = new JSONObject(paymentSwitch.last("purchase")[1]);
        assertEquals("123", purchase.getString("cvc"));
        assertEquals(1250.0, purchase.getDouble("am"), 0);
        // The app sends track 2 without its leading ";" and trailing "?".
        assertEquals("4111111111111111=30121010000000000000", purchase.getString("msr2"));

        // Only the expiry digits after "=" differ from TRACK2, and they lie in the past.
        String expired = swipedSale(";4111111111111111=20011010000000000000?");
        assertTrue(expired, expired.contains("RECHAZADA"));
        assertTrue(expired, expired.contains("Tarjeta vencida"));
    }

    @Test
    public void chipSaleWithTheSwitchDownIsABrokenTransaction() throws Exception {
        // Binding port 0 and closing the socket right away yields a port that was just free, so
        // nothing is listening there when the sale connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.pointSwitchAt("http://127.0.0.1:" + closedPort + "/");
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        SaleReaderTest.startSale("500");
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("RECHAZADA"));
        assertTrue(message(result), message(result).contains("Sin comunicacion con el switch"));
    }

    /**
     * Clicks the button labelled button, asserts that the started intent targets screen, and
     * builds that activity from the same intent so its extras arrive.
     */
    static <T extends Activity> T open(Activity from, String button, Class<T> screen) {
        TestSupport.withText(from.getWindow().getDecorView(), button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * The grid has no adapter until the report answer arrives, so the wait is on the adapter. It
     * fails after TestSupport.await's 20 s.
     */
    private static GridView execute(Activity report) {
        report.findViewById(R.id.btnExecute).performClick();
        GridView grid = report.findViewById(R.id.gvDetail);
        TestSupport.await("report rows", () -> grid.getAdapter() != null);
        return grid;
    }

    /**
     * Each row spans five grid cells, so row r starts at position r * 5; row 0 starts at 0. The
     * click passes no view.
     */
    private static AlertDialog openRow(GridView grid, int row) {
        grid.performItemClick(null, row * 5, row * 5);
        return awaitDialog("Detalle de la Transacción");
    }

    @Test
    public void reportListsTheUsersTransactionsAndOpensADetail() {
        // The default setting's shape: host and port, no scheme.
        TestSupport.pointSwitchAt("127.0.0.1:" + paymentSwitch.port());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        approvedChipSale();
        Others others = open(main, "Otros", Others.class);
        ReportTransaction report = open(others, "Reporte", ReportTransaction.class);

        GridView grid = execute(report);
        // One transaction fills five cells; positions 1, 2 and 3 hold the authorization number,
        // the status and the amount, which prints as "12.5".
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("000001", grid.getAdapter().getItem(1));
        assertEquals("APROBADA", grid.getAdapter().getItem(2));
        assertEquals("12.5", grid.getAdapter().getItem(3));

        AlertDialog detail = openRow(grid, 0);
        assertEquals("000001", ((TextView) detail.findViewById(R.id.tvAuthorizationNumber)).getText().toString());
        assertEquals("411111******1111", ((TextView) detail.findViewById(R.id.tvCardNumber)).getText().toString());
        // In the report's detail the positive button is labelled "Firmar". In the cancellation
        // screen's detail the same button sends the cancel.
        assertEquals("Firmar", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        detail.dismiss();

        // A report that fails leaves no rows of the earlier one to open.
        TestSupport.pointSwitchAt("127.0.0.1:1");
        // The stored address now points at port 1, which is expected to refuse the connection, so
        // the report fails.
        report.findViewById(R.id.btnExecute).performClick();
        awaitDialog("Error");
        // The failure removes the grid's adapter, so no row of the earlier report can be opened.
        assertNull(grid.getAdapter());
    }

    @Test
    public void cancellationCancelsAnApprovedSaleOnceAndShowsTheRefusal() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        approvedChipSale();
        ReportCancelation cancellation = open(main, "Cancelar", ReportCancelation.class);
        GridView grid = execute(cancellation);
        assertEquals("APROBADA", grid.getAdapter().getItem(2));

        openRow(grid, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful cancel shows no Error dialog, so the wait is on the recorder instead.
        TestSupport.await("cancellation", () -> paymentSwitch.last("cancel") != null);
        TestSupport.settle();
        // Index 2 is the switch's answer, and rc 0 there marks the cancel as done.
        assertEquals(0, new JSONObject(paymentSwitch.last("cancel")[2]).getInt("rc"));
        assertNull(dialog("Error"));

        // A second cancel of the same row is refused, and the refusal is shown in an Error dialog.
        openRow(grid, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog refusal = awaitDialog("Error");
        assertEquals("La transaccion no existe o no puede cancelarse", message(refusal));

        // A report screen built directly lists the sale's status as CANCELADA.
        ReportTransaction report = Robolectric.buildActivity(ReportTransaction.class).setup().get();
        assertEquals("CANCELADA", execute(report).getAdapter().getItem(2));
    }
}
