/*
 * Drives the Sale activity under Robolectric and sets up the reader through system properties,
 * either with TestSupport.presentCard or directly. Each test checks the dialogs, toasts and header
 * drawable the screen shows. startSale builds the screen, types the amount one digit at a time on
 * the on-screen keyboard and presses the transaction button. Because reader work runs off the main
 * thread, the tests then poll the main looper with awaitDialog or await. The chip test also routes
 * the purchase through a recording TestSupport.Switch so it can inspect the JSON the app sent.
 */
package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.await;
import static com.beltara.mpos.TestSupport.awaitDialog;
import static com.beltara.mpos.TestSupport.dialog;
import static com.beltara.mpos.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sf.upos.reader.ReaderMngr;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Sales on the Sale screen with the Infinite reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleReaderTest {

    /**
     * The reader properties are JVM-wide, so without this a "reader.connected" of false or a
     * presented card would carry into the next test.
     */
    @After
    public void tearDown() {
        TestSupport.clearProperties();
    }

    /**
     * Shared with SwitchTest. The digits are taken as cents, so "1250" shows as "$ 12.50" and
     * "125000" is sent as an amount of 1250.0. It returns right after the click, before any reader
     * result exists.
     */
    static Sale startSale(String amountDigits) {
        Sale sale = Robolectric.buildActivity(Sale.class).setup().get();
        for (char digit : amountDigits.toCharArray()) {
            // withText needs a keyboard button whose text is exactly this digit.
            TestSupport.withText(sale.findViewById(R.id.fraKeyboard), String.valueOf(digit)).performClick();
        }
        sale.findViewById(R.id.btnDoTransaction).performClick();
        return sale;
    }

    @Test
    public void swipedCardAsksForCvvAndAnEmptyCvvSendsNothingAndAsksAgain() {
        // These tracks give the masked number and the expiry date that the CVV dialog must show.
        TestSupport.presentCard("swipe", TestSupport.TRACK1, TestSupport.TRACK2);
        Sale sale = startSale("1250");
        assertEquals("$ 12.50", ((EditText) sale.findViewById(R.id.etAmount)).getText().toString());

        AlertDialog cvv = awaitDialog("Venta con tarjeta deslizada");
        assertEquals("411111******1111", ((TextView) cvv.findViewById(R.id.tvCardNumber)).getText().toString());
        assertEquals("12/30", ((TextView) cvv.findViewById(R.id.tvExpirationDate)).getText().toString());
        // Confirms with the CVV field still empty.
        cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs 1.5 s of looper and real time, so any processing that did start would have shown
        // its dialog before the null checks below.
        TestSupport.settle();
        assertNull(dialog("Procesando transacción"));
        assertNull(dialog(TestSupport.RESULT_TITLE));
        assertEquals("Capture el CVV", ShadowToast.getTextOfLatestToast());
        // The same CVV dialog comes back for the same card, so the user can enter the CVV and try
        // again.
        assertEquals("411111******1111", ((TextView) awaitDialog("Venta con tarjeta deslizada").findViewById(R.id.tvCardNumber)).getText().toString());
    }

    @Test
    public void swipedChipCardMustBeInsertedAndASwipeWithoutTrack2IsRefused() {
        // Track 1 is empty and track 2 differs from TRACK2 in one digit after the expiry digits.
        // The result must refuse the swipe and ask for the card to be inserted.
        TestSupport.presentCard("swipe", "", ";4111111111111111=30122010000000000000?");
        startSale("100");
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("RECHAZADA"));
        assertTrue(message(result), message(result).contains("Tarjeta EMV, debe ser insertada en el lector"));
        // Dismissed so the awaitDialog below, which needs a showing dialog, can only match the
        // next result.
        result.dismiss();

        // The second case has track 1 present but an empty track 2, which ends in the
        // unreadable-card result.
        TestSupport.presentCard("swipe", TestSupport.TRACK1, "");
        startSale("100");
        result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("No fue posible leer la tarjeta"));
    }

    @Test
    public void withoutReaderTheSaleEndsNotConnected() {
        // Even with no reader answering, the sale must end in a result dialog instead of waiting
        // forever.
        System.setProperty("reader.connected", "false");
        startSale("100");
        AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
        assertTrue(message(result), message(result).contains("Lector no conectado"));
    }

    @Test
    public void eachReaderTaskClosesItsOwnWaitDialog() {
        System.setProperty("reader.connected", "false");
        Sale sale = Robolectric.buildActivity(Sale.class).setup().get();
        // The reader tasks queue on the activity: the status task of a plug event, then a sale.
        synchronized (sale) {
            plug(sale, 1);
            // 600 ms of looper time delivers the plug broadcast and starts its status task before
            // the sale is requested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TestSupport.withText(sale.findViewById(R.id.fraKeyboard), "5").performClick();
            sale.findViewById(R.id.btnDoTransaction).performClick();
        }
        awaitDialog(TestSupport.RESULT_TITLE);
        TestSupport.settle();
        // Once both tasks have ended, no progress dialog may still be showing. If one is left
        // open, one task closed the other's wait dialog instead of its own.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void chipCardGoesOnlineWithItsTagsAndShowsTheResult() throws Exception {
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        // try-with-resources stops the recorder and the server even when an assertion fails.
        try (TestSupport.Switch paymentSwitch = new TestSupport.Switch()) {
            TestSupport.pointSwitchAt(paymentSwitch.url());
            // "125000" is entered as 1250.00, which is the "am" checked below.
            startSale("125000");

            AlertDialog result = awaitDialog(TestSupport.RESULT_TITLE);
            assertTrue(message(result), message(result).contains("APROBADA"));
            assertTrue(message(result), message(result).contains("411111******1111"));
            // last returns {operation, request, answer}; index 1 is the JSON body the app posted.
            JSONObject purchase = new JSONObject(paymentSwitch.last("purchase")[1]);
            // For an inserted chip card the request must carry pe = 2.
            assertEquals(2, purchase.getInt("pe"));
            assertEquals(1250.0, purchase.getDouble("am"), 0);
            // The tlv string is only checked to contain these hex fragments, in any order. The
            // first one embeds the card number from TRACK2.
            String tlv = purchase.getString("tlv");
            assertTrue(tlv, tlv.contains("5A084111111111111111"));
            assertTrue(tlv, tlv.contains("5F2403301231"));
            assertTrue(tlv, tlv.contains("8407A0000000031010"));
            assertTrue(tlv, tlv.contains("9F2608"));
        }
    }

    /**
     * Returns the resource id the button's background was created from, so it can be compared with
     * R.drawable ids; the lambdas below cast it to int.
     */
    private static Object background(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * Sends a headset broadcast with a microphone present. State 1 plugs the reader in and state 0
     * removes it.
     */
    private static void plug(Sale sale, int state) {
        sale.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    @Test
    public void headerShowsTheReaderStatusOnPlugAndUnplug() {
        // No headset when the screen opens: that is no disconnection.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // These are set before the screen is built, but the screen must still start on the
        // disconnected icon because the sticky intent reports no headset.
        System.setProperty("reader.connected", "true");
        System.setProperty("reader.battery.level", "81");
        Sale sale = Robolectric.buildActivity(Sale.class).setup().get();
        Button status = sale.findViewById(R.id.btnReaderStatus);
        // Idling delivers the sticky intent to the screen's receiver; an initial "unplugged" must
        // not raise the disconnection toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.lector_desconectado, background(status));

        plug(sale, 1);
        await("reader status", () -> R.drawable.lector_ok == (int) background(status));
        // A battery level of 80 gives the discharged icon and 81 the ok icon, so the threshold
        // lies between the two.
        System.setProperty("reader.battery.level", "80");
        plug(sale, 1);
        await("discharged", () -> R.drawable.lector_descargado == (int) background(status));
        System.setProperty("reader.battery.level", "81");
        plug(sale, 1);
        await("reader status", () -> R.drawable.lector_ok == (int) background(status));
        // A reader that is plugged in but does not answer falls back to the disconnected icon.
        System.setProperty("reader.connected", "false");
        plug(sale, 1);
        await("no answer", () -> R.drawable.lector_desconectado == (int) background(status));

        // Only an unplug while the screen is open produces the disconnection toast.
        plug(sale, 0);
        await("unplug", () -> "Lector fue Desconectado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void testReportsWhetherAReaderAnswers() {
        // The screen is built first because the reader's test method reads reader.connected when
        // it is called. With a 1000 timeout and null, it returns true only while the property is
        // "true".
        Sale sale = Robolectric.buildActivity(Sale.class).setup().get();
        System.setProperty("reader.connected", "true");
        assertTrue(ReaderMngr.getReader("infinite").test(sale, 1000, null));
        System.setProperty("reader.connected", "false");
        assertFalse(ReaderMngr.getReader("infinite").test(sale, 1000, null));
    }
}
