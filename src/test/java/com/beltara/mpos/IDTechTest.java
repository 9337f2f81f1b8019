/*
 * Runs sales through the Sale screen with each IDTech reader choice, and through the Legacy
 * screen, then reads what reached the test switch. Every test sets up MainActivity first, which
 * writes the default preferences the other screens read. Each test then picks a reader, either
 * through the preference or through Legacy's spinners. The reader's behaviour is steered through
 * system properties, which tearDown clears.
 */
package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.awaitDialog;
import static com.beltara.mpos.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Sales with the IDTech readers, on the Sale screen and on Legacy.
 */
@RunWith(RobolectricTestRunner.class)
public class IDTechTest {

    private TestSupport.Switch paymentSwitch;

    @Before
    public void setUp() throws Exception {
        paymentSwitch = new TestSupport.Switch();
        TestSupport.pointSwitchAt(paymentSwitch.url());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        paymentSwitch.close();
        TestSupport.clearProperties();
    }

    private static void preferReader(String reader) {
        // commit writes synchronously, so the choice is in place before the next sale reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("reader", reader).commit();
    }

    @Test
    public void swipedSaleWithEitherIDTechReaderIsApproved() throws Exception {
        // The card is presented once and serves both sales in the loop.
        TestSupport.presentCard("swipe", TestSupport.TRACK1, TestSupport.TRACK2);
        for (String reader : new String[]{"Audio_IDTech", "USB_IDTech"}) {
            preferReader(reader);
            SaleReaderTest.startSale("2000");
            AlertDialog cvv = awaitDialog("Venta con tarjeta deslizada");
            ((EditText) cvv.findViewById(R.id.etCVV)).setText("321");
            cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
            assertTrue(reader + ": " + message(result), message(result).contains("APROBADA"));
            result.dismiss();
            JSONObject purchase = new JSONObject(paymentSwitch.last("purchase")[1]);
            // pe is 1 for these swiped sales and 2 for the chip read on Legacy below.
            assertEquals(1, purchase.getInt("pe"));
            // No key initialization runs in this class, so the clear track II is sent.
            assertEquals("4111111111111111=30121010000000000000", purchase.getString("msr2"));
        }
    }

    @Test
    public void withoutAnIDTechReaderTheSaleEndsWithAnError() {
        preferReader("Audio_IDTech");
        // With the reader reported as disconnected, the sale still ends in a rejected result
        // dialog rather than an exception.
        System.setProperty("reader.connected", "false");
        SaleReaderTest.startSale("100");
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("RECHAZADA"));
        assertTrue(message(result), message(result).contains("Lector no conectado"));
    }

    private static Legacy legacyWith(int device, int type) {
        Legacy legacy = Robolectric.buildActivity(Legacy.class).setup().get();
        ((Spinner) legacy.findViewById(R.id.spDispositivo)).setSelection(device);
        ((Spinner) legacy.findViewById(R.id.spTipo)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        return legacy;
    }

    @Test
    public void chipReadOnLegacyIsApprovedThroughTheSwitch() throws Exception {
        // Legacy uses its own switch address, so the HTTP proxy settings route its requests to
        // this test's switch.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(paymentSwitch.port()));
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        legacyWith(1, 0).findViewById(R.id.btn_start_transaction).performClick();

        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("APROBADA"));
        JSONObject purchase = new JSONObject(paymentSwitch.last("purchase")[1]);
        assertEquals(2, purchase.getInt("pe"));
        // Compared with zero tolerance, so the amount sent must be exactly 1.0.
        assertEquals(1.0, purchase.getDouble("am"), 0);
        // Upper-cased so the TLV checks pass whichever hex case the screen sends.
        String tlv = purchase.getString("tlv").toUpperCase();
        assertTrue(tlv, tlv.contains("5A084111111111111111"));
        assertTrue(tlv, tlv.contains("9F0206000000000100"));
        assertTrue(tlv, tlv.contains("9F1A020484"));
        assertTrue(tlv, tlv.contains("500C56495341204352454449544F"));
    }

    @Test
    public void legacyTestTypeReportsWhetherTheIDTechReaderAnswers() {
        System.setProperty("reader.connected", "true");
        // Device 2 with type 1 runs the reader test, once connected and once not, and each result
        // goes to the Legacy log tag.
        legacyWith(2, 1).findViewById(R.id.btn_start_transaction).performClick();
        System.setProperty("reader.connected", "false");
        legacyWith(2, 1).findViewById(R.id.btn_start_transaction).performClick();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Legacy")) {
            log.append(item.msg).append('\n');
        }
        // The trailing newline makes the match end right at true; the indexOf comparison requires
        // the false result to be logged after the true one.
        assertTrue(log.toString(), log.toString().contains("resultOfTest --> true\n"));
        assertTrue(log.toString(), log.toString().indexOf("resultOfTest --> false") > log.toString().indexOf("resultOfTest --> true"));
    }
}
