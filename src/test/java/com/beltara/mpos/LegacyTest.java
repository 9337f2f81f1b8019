package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.await;
import static com.beltara.mpos.TestSupport.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
        await("configuration log", () -> log().contains("# Finish"));
        assertTrue(log(), log().contains("Reset parameters\n  Result: Operacion exitosa\n  State: Sin parametros EMV"));
        assertTrue(log(), log().contains("  Result: Operacion exitosa\n  State: Parametros EMV cargados\n  Received: 354"));
        assertTrue(log(), log().contains("9f1a, 0484"));

        ViewSwitcher switcher = legacy.findViewById(R.id.content_switcher);
        TextView title = legacy.findViewById(R.id.txt_log_title);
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

    @Test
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
        sign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertNull(paymentSwitch.last("sign"));

        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        sign = awaitDialog("Firma del voucher");
        ((EditText) sign.findViewById(R.id.etEmail)).setText("cliente@correo.example");
        sign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await("signature", () -> paymentSwitch.last("sign") != null);
        JSONObject request = new JSONObject(paymentSwitch.last("sign")[1]);
        assertEquals("cliente@correo.example", request.getString("em"));
        assertEquals("000001", request.getString("an"));
        assertEquals("000000000001", request.getString("ext"));
        assertEquals(0, new JSONObject(paymentSwitch.last("sign")[2]).getInt("rc"));
    }

    private JSONObject register(String user) throws Exception {
        int before = paymentSwitch.exchanges.size();
        shadowOf(legacy).clickMenuItem(Actions.OPT_REGISTER);
        AlertDialog form = awaitDialog("Registro");
        ((EditText) form.findViewById(R.id.etUser)).setText(user);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("registration", () -> paymentSwitch.exchanges.size() > before);
        return new JSONObject(paymentSwitch.last("register")[2]);
    }

    @Test
    public void registerSignsUpAUserOnce() throws Exception {
        assertEquals(0, register("cajero1").getInt("rc"));
        JSONObject repeated = register("cajero1");
        assertEquals(-1, repeated.getInt("rc"));
        assertEquals("El usuario cajero1 ya esta registrado", repeated.getString("ds"));
    }
}
