/*
 * Exercises the settings, membership, airtime and multi-currency screens under Robolectric. setUp
 * stores a switch URL in the default shared preferences before MainActivity is built, so every
 * screen opened from it sees that host, port and path. Screens are reached through
 * SwitchTest.open, which clicks a button by its label and builds the next activity from the intent
 * that click started. Digits go through the on-screen keyboard one at a time, and results that
 * arrive later are polled with TestSupport.await.
 */
package com.beltara.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, membership, airtime and multi-currency screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the MainActivity built next and the settings screen see
        // this URL. The settings screen splits it into the host and port fields checked below.
        prefs.edit().putString("SwitchWebServicesURL", "http://10.1.2.3:8080/ExpandITGW/WebMessageProcessor?wsdl").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each character must match a keyboard button's exact text; withText finds it by a depth-first
     * search of the keyboard.
     */
    private static void press(View keyboard, String digits) {
        for (char digit : digits.toCharArray()) {
            TestSupport.withText(keyboard, String.valueOf(digit)).performClick();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window of the screen, dialogs excluded.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void preferencesShowAndSaveUserSwitchAndReaderAndCancelSavesNothing() {
        // Only the URL is stored, yet the screen shows the user "demo" and the reader "Infinite".
        Preferences settings = SwitchTest.open(main, "Configuración", Preferences.class);
        assertEquals("demo", text(settings, R.id.etUser));
        assertEquals("10.1.2.3", text(settings, R.id.etTarget));
        assertEquals("8080", text(settings, R.id.etPort));
        assertEquals("Infinite", ((Spinner) settings.findViewById(R.id.spReader)).getSelectedItem());

        ((EditText) settings.findViewById(R.id.etUser)).setText("luis");
        ((EditText) settings.findViewById(R.id.etTarget)).setText("127.0.0.1");
        ((Spinner) settings.findViewById(R.id.spReader)).setSelection(2);
        // Idling delivers the spinner's selection callback before a button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.withText(settings.getWindow().getDecorView(), "Cancelar").performClick();
        // Cancel stores none of the edits: the user stays "demo" and the reader "Infinite".
        assertEquals("demo", prefs.getString("user", null));
        assertEquals("Infinite", prefs.getString("reader", null));

        settings = SwitchTest.open(main, "Configuración", Preferences.class);
        ((EditText) settings.findViewById(R.id.etUser)).setText("luis");
        ((EditText) settings.findViewById(R.id.etTarget)).setText("caja");
        ((EditText) settings.findViewById(R.id.etPort)).setText("9090");
        ((Spinner) settings.findViewById(R.id.spReader)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.withText(settings.getWindow().getDecorView(), "Guardar").performClick();
        // Saving closes the screen.
        assertTrue(settings.isFinishing());
        assertEquals("luis", prefs.getString("user", null));
        // Spinner position 2 is saved under the "reader" key as "USB_IDTech".
        assertEquals("USB_IDTech", prefs.getString("reader", null));
        // Saving rebuilds the URL from the host and port fields around the existing path: "caja"
        // and "9090" become its authority.
        assertEquals("http://caja:9090/ExpandITGW/WebMessageProcessor?wsdl", prefs.getString("SwitchWebServicesURL", null));

        settings = SwitchTest.open(main, "Configuración", Preferences.class);
        // A new settings screen reads the host and port back out of the saved URL.
        assertEquals("caja", text(settings, R.id.etTarget));
        assertEquals("9090", text(settings, R.id.etPort));
    }

    @Test
    public void membershipVerificationShowsTheOkDialogAfterItsWait() {
        Membership membership = SwitchTest.open(main, "Membresía", Membership.class);
        membership.findViewById(R.id.btnVerify).performClick();
        // The OK dialog is recognised by containing the tvMembershipOK view, because it is found
        // by content rather than by title.
        TestSupport.await("membership result", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.tvMembershipOK) != null;
        });
        assertEquals("Membresía válida", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvMembershipOK));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The screen is rotated during the wait: the destroyed one shows nothing when it ends.
        ActivityController<Membership> rotated = Robolectric.buildActivity(Membership.class).setup();
        // The verification starts on the first instance, which recreate then destroys and
        // replaces.
        rotated.get().findViewById(R.id.btnVerify).performClick();
        rotated.recreate();
        // Eight seconds of wall clock, with the looper advancing, cover the verification's wait. A
        // task still tied to the destroyed screen would have shown its dialog by then.
        long end = System.currentTimeMillis() + 8000;
        TestSupport.await("the verification's wait", () -> System.currentTimeMillis() > end);
        // The first run's dialog was dismissed, so any showing membership dialog here would come
        // from the destroyed screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.tvMembershipOK) != null);
        }
    }

    @Test
    public void airtimeTakesThePhoneTwiceAndOffersTheOperatorsAmounts() {
        TiempoAire airtime = SwitchTest.open(main, "Tiempo Aire", TiempoAire.class);
        View keyboard = airtime.findViewById(R.id.fraKeyboard);
        // The number is entered twice, into two fields. After the second entry the screen starts
        // the amounts screen by itself.
        press(keyboard, "5512345678");
        assertEquals("5512345678", text(airtime, R.id.tvTelefono1));
        press(keyboard, "5512345678");
        assertEquals("5512345678", text(airtime, R.id.tvTelefono2));

        // getNextStartedActivity returns the intent of that start, and building from it passes
        // along its extras.
        Intent next = shadowOf(airtime).getNextStartedActivity();
        assertEquals(TiempoAireCantidades.class.getName(), next.getComponent().getClassName());
        TiempoAireCantidades amounts = Robolectric.buildActivity(TiempoAireCantidades.class, next).setup().get();
        // For this number the amounts screen names the operator and offers five amounts, from "20"
        // at position 0 to "500" at position 4.
        assertEquals("Telefonia Norte", text(amounts, R.id.tvOperator));
        assertEquals("5512345678", text(amounts, R.id.tvPhoneNumber));
        GridView grid = amounts.findViewById(R.id.gvRecharges);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("20", grid.getAdapter().getItem(0));
        assertEquals("500", grid.getAdapter().getItem(4));
        // Cash payment stays disabled until an amount is picked.
        assertFalse(amounts.findViewById(R.id.btnEfectivo).isEnabled());

        // Picking position 2 enables cash payment only; btnVipp stays disabled.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertTrue(amounts.findViewById(R.id.btnEfectivo).isEnabled());
        assertFalse(amounts.findViewById(R.id.btnVipp).isEnabled());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void multimonedasEditsTheSelectedBalanceWithinItsAvailableAndShowsTheTotal() {
        Multimonedas screen = Robolectric.buildActivity(Multimonedas.class).setup().get();
        ListView coins = screen.findViewById(android.R.id.list);
        View keyboard = screen.findViewById(R.id.fraKeyboard);
        shadowOf(Looper.getMainLooper()).idle();

        // Selects the second balance; the keyboard then edits that row.
        shadowOf(coins).performItemClick(1);
        // "10000" is taken as cents, giving $ 100.00 in the row and, with every other row still at
        // zero, in the total.
        press(keyboard, "10000");
        assertEquals("$ 100.00", text(coins.getChildAt(1), R.id.tvAmount));
        assertEquals("$ 100.00", text(screen, R.id.tvAmount));

        // A further 0 would make $ 1000.00, which is above this balance's available amount. The
        // key is refused with a toast, and both the row and the total stay at $ 100.00.
        press(keyboard, "0");
        assertEquals("La cantidad sobrepasa el disponible", ShadowToast.getTextOfLatestToast());
        assertEquals("$ 100.00", text(coins.getChildAt(1), R.id.tvAmount));
        assertEquals("$ 100.00", text(screen, R.id.tvAmount));

        // Switching to the first row and entering 12.50 makes the total the sum of the rows:
        // 100.00 + 12.50 = 112.50.
        shadowOf(coins).performItemClick(0);
        press(keyboard, "1250");
        assertEquals("$ 112.50", text(screen, R.id.tvAmount));
    }
}
