/*
 * Exercises the Legacy screen end to end: loading reader configuration into its log view, a chip
 * transaction whose result is logged and can be signed, and registration from the options menu.
 * Each test builds Legacy after pointing the preferences and the HTTP proxy at a fresh test
 * switch, so every request lands in paymentSwitch.exchanges. Results arrive asynchronously, so the
 * tests wait with await on the log text or on the exchange count.
 */
package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.await;
import static com.beltara.mpos.TestSupport.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beltara.mpos.actions.Actions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Base64;

/**
 * The reader SDK demo screen: its reader log, transactions through its fixed switch address, and
 * its register and sign actions.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

    private TestSupport.Switch paymentSwitch;
    private Legacy legacy;

    @Before
    public void setUp() throws Exception {
        paymentSwitch = new TestSupport.Switch();
        TestSupport.pointSwitchAt(paymentSwitch.url());
        // The screen writes its own switch address; the proxy takes it to the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(paymentSwitch.port()));
        // Built after the proxy properties are set, so its requests go through them.
        legacy = Robolectric.buildActivity(Legacy.class).setup().get();
    }

    @After
    public void tearDown() {
        paymentSwitch.close();
        TestSupport.clearProperties();
    }

    private String log() {
        return ((TextView) legacy.findViewById(R.id.txt_log)).getText().toString();
    }

    @Test
    public void loadConfigurationLogsTheReaderResultsAndLongClickSwitchesToTheReceipt() {
        System.setProperty("reader.connected", "true");
        legacy.findViewById(R.id.btn_load_config).performClick();
        // The log fills asynchronously; "# Finish" marks the end of the configuration run, so the
        // checks below see the whole log.
        await("configuration log", () -> log().contains("# Finish"));
        assertTrue(log(), log().contains("Reset parameters\n  Result: Operacion exitosa\n  State: Sin parametros EMV"));
        assertTrue(log(), log().contains("  Result: Operacion exitosa\n  State: Parametros EMV cargados\n  Received: 354"));
        assertTrue(log(), log().contains("9f1a, 0484"));

        ViewSwitcher switcher = legacy.findViewById(R.id.content_switcher);
        TextView title = legacy.findViewById(R.id.txt_log_title);
        // A long click on either text view flips the ViewSwitcher; idling the main looper runs any
        // queued work before the child and title are checked.
        legacy.findViewById(R.id.txt_log).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("Recibo", title.getText().toString());
        legacy.findViewById(R.id.txt_receipt).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals("Bitácora de la transacción", title.getText().toString());
    }

    private AlertDialog chipTransaction() {
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        legacy.findViewById(R.id.btn_start_transaction).performClick();
        return awaitDialog(TestSupport.RESULT_TITLE);
    }

    /** One stroke of a signature: down, a few moves to the right, up. */
    private static void stroke(View pad, float y) {
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 30, y + i * 4, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 160, y + 20, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void transactionLogsItsResultAndFirmarVoucherSendsTheSignature() throws Exception {
        AlertDialog result = chipTransaction();
        await("result log", () -> log().contains("TraceNumber : 000000000001"));
        assertTrue(log(), log().contains("AuthorizationNumber : 000001"));
        assertTrue(log(), log().contains("PAN : 411111******1111"));
        assertEquals("demouser", new JSONObject(paymentSwitch.last("purchase")[1]).getString("us"));

        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog sign = awaitDialog("Firma del voucher");
        assertEquals("411111******1111", ((TextView) sign.findViewById(R.id.tvSignPAN)).getText().toString());
        ((EditText) sign.findViewById(R.id.etEmail)).setText("");
        // With an empty email no sign request is sent; settle lets pending work finish first, so
        // the null below means none was sent, not that one was still pending.
        sign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertNull(paymentSwitch.last("sign"));

        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        sign = awaitDialog("Firma del voucher");
        View pad = sign.findViewById(R.id.gestures);
        stroke(pad, 40);
        stroke(pad, 90);
        // Advances the main looper one second so work queued by the strokes runs before sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) sign.findViewById(R.id.etEmail)).setText("cliente@correo.example");
        sign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await("signature", () -> paymentSwitch.last("sign") != null);
        JSONObject request = new JSONObject(paymentSwitch.last("sign")[1]);
        assertEquals("cliente@correo.example", request.getString("em"));
        assertEquals("000001", request.getString("an"));
        assertEquals("000000000001", request.getString("ext"));
        byte[] image = Base64.getDecoder().decode(request.getString("img"));
        // A PNG begins with an 8-byte signature whose first four bytes are 0x89 followed by P, N
        // and G.
        assertTrue(image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G');
        // Both strokes are in the one signature: two bands of drawn rows with blank rows between.
        Bitmap signature = BitmapFactory.decodeByteArray(image, 0, image.length);
        // A row counts as drawn if any pixel has nonzero alpha, and a band starts at each change
        // from a blank row to a drawn one; the two strokes, with blank rows between them, make two
        // bands.
        int bands = 0;
        boolean previous = false;
        for (int y = 0; y < signature.getHeight(); y++) {
            boolean drawn = false;
            for (int x = 0; x < signature.getWidth(); x++) {
                drawn |= Color.alpha(signature.getPixel(x, y)) != 0;
            }
            bands += drawn && !previous ? 1 : 0;
            previous = drawn;
        }
        assertEquals(2, bands);
        // Element 2 is the switch's reply; rc 0 approves the signature.
        assertEquals(0, new JSONObject(paymentSwitch.last("sign")[2]).getInt("rc"));

        // Signing again with nothing drawn sends no image, not the earlier signature.
        int exchanges = paymentSwitch.exchanges.size();
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        sign = awaitDialog("Firma del voucher");
        ((EditText) sign.findViewById(R.id.etEmail)).setText("cliente@correo.example");
        sign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await("second signature", () -> paymentSwitch.exchanges.size() > exchanges);
        assertEquals("", new JSONObject(paymentSwitch.last("sign")[1]).getString("img"));
    }

    private JSONObject register(String user) throws Exception {
        // Counting before the click lets the wait tell this registration's exchange from an
        // earlier one.
        int before = paymentSwitch.exchanges.size();
        shadowOf(legacy).clickMenuItem(Actions.OPT_REGISTER);
        AlertDialog form = awaitDialog("Registro");
        ((EditText) form.findViewById(R.id.etUser)).setText(user);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("registration", () -> paymentSwitch.exchanges.size() > before);
        // Returns the switch's reply, which uses MobileResponse's rc and ds keys.
        return new JSONObject(paymentSwitch.last("register")[2]);
    }

    @Test
    public void registerSignsUpAUserOnce() throws Exception {
        assertEquals(0, register("cajero1").getInt("rc"));
        JSONObject repeated = register("cajero1");
        // Registering the same user again is refused with rc -1 and a message naming the user.
        assertEquals(-1, repeated.getInt("rc"));
        assertEquals("El usuario cajero1 ya esta registrado", repeated.getString("ds"));
    }
}
