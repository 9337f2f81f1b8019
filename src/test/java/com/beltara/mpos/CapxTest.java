/*
 * Drives the "infinite" reader through its two-event key initialization, then checks what
 * purchases put in msr2 and msr3. initializeKeys first sends init, then a response carrying the
 * reader key encrypted under a transport key, with its CRC and a KSN. After a good CRC,
 * SHAUtils.bCapx is on, and sales send tokens in msr3 while msr2 stays empty. decrypt rebuilds the
 * data key from READER_KEY and a token's KSN so the test can read the encrypted track back. bCapx
 * is static state shared with the app, so every test resets it both before and after.
 */
package com.beltara.mpos;

import static com.beltara.mpos.TestSupport.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.datecs.audioreaderemv.util.HexUtil;
import com.sf.upos.reader.HALReaderCallback;
import com.sf.upos.reader.ReaderMngr;
import com.sf.upos.reader.StatusReader;
import com.sf.upos.reader.TransactionData;
import com.sf.upos.reader.TransactionDataRequest;
import com.sf.upos.reader.TransactionDataResult;
import com.sf.utils.CryptoUtil;
import com.sf.utils.SHAUtils;
import com.sf.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key initialization of the reader, then the CapX tokens that chip and swiped sales send in place
 * of clear track II.
 */
@RunWith(RobolectricTestRunner.class)
public class CapxTest {

    /**
     * The clear 16-byte key that initializeKeys loads and that decrypt later derives data keys
     * from; both must use this same value.
     */
    private static final String READER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * Initial KSN with counter 0; the first sale after loading it runs with counter 1, which is
     * why the tokens show E00001.
     */
    private static final String KSN = "FFFF9876543210E00000";

    private TestSupport.Switch paymentSwitch;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SHAUtils.bCapx = false;
        paymentSwitch = new TestSupport.Switch();
        TestSupport.pointSwitchAt(paymentSwitch.url());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        SHAUtils.bCapx = false;
        paymentSwitch.close();
        TestSupport.clearProperties();
    }

    /**
     * The callback only records the map passed to onFinishedInit. The map is read as soon as
     * keysinitialize returns, so the reader must report before returning, or an empty map comes
     * back.
     */
    private Map<String, String> keysinitialize(Map<String, String> values) {
        final Map<String, String> answer = new HashMap<>();
        HALReaderCallback host = new HALReaderCallback() {
            public void onStatusReader(StatusReader status) { }
            public void onSwipedCard(TransactionData transactionData) { }
            public TransactionDataResult onBrokenTransaction(String cardPan) { return null; }
            public void onFinishedTransaction(TransactionDataResult trResult) { }
            public void onFinishedInit(Map<String, String> keysKSNValue) { answer.putAll(keysKSNValue); }
            public void onTestResult(boolean isConnected) { }
        };
        ReaderMngr.getReader("infinite").keysinitialize(main, new TransactionDataRequest(), values, host);
        return answer;
    }

    /** Init, then the host's answer: the reader key wrapped under the transport key, its CRC and KSN. */
    private void initializeKeys(boolean rightCrc) throws Exception {
        System.setProperty("reader.connected", "true");
        Map<String, String> init = new HashMap<>();
        init.put("event", "init");
        Map<String, String> request = keysinitialize(init);
        assertEquals("0012345", request.get("serial"));
        assertEquals("00000534601440012345", request.get("Response"));

        // Bytes 0-15 of this table serve as the key and bytes 16-25 as the KSN for
        // calculateDataKey, in the same argument order decrypt uses: KSN first, key second.
        byte[] material = HexUtil.hexStringToByteArray(StringUtils.TAG_MTT_DUKPT, ' ');
        byte[] transportKey = CryptoUtil.calculateDataKey(java.util.Arrays.copyOfRange(material, 16, 26),
                java.util.Arrays.copyOfRange(material, 0, 16));
        // READER_KEY is exactly one 16-byte AES block, so NoPadding works and the wrapped key
        // comes out as 32 hex digits.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(transportKey, "AES"), new IvParameterSpec(new byte[16]));
        CRC32 crc = new CRC32();
        // The CRC is taken over the clear key bytes, not over the encrypted data sent beside it.
        crc.update(HexUtil.hexStringToByteArray(READER_KEY, ' '));

        Map<String, String> response = new HashMap<>();
        response.put("event", "response");
        response.put("data", HexUtil.byteArrayToHexString(aes.doFinal(HexUtil.hexStringToByteArray(READER_KEY, ' '))));
        // Eight uppercase hex digits; a wrong CRC is the right value plus one, so for example
        // 0000ABCD becomes 0000ABCE.
        response.put("crc", String.format("%08X", rightCrc ? crc.getValue() : crc.getValue() + 1));
        response.put("ksn", KSN);
        // The reader answers OK even for a wrong CRC; a bad CRC shows only in later sales, which
        // keep sending clear track II.
        assertEquals("OK", keysinitialize(response).get("Response"));
    }

    private JSONObject chipSale() throws Exception {
        TestSupport.presentCard("chip", TestSupport.TRACK1, TestSupport.TRACK2);
        SaleReaderTest.startSale("1250");
        awaitDialog(TestSupport.RESULT_TITLE).dismiss();
        // Element 1 of an exchange is the request body; element 2 is the switch's reply.
        return new JSONObject(paymentSwitch.last("purchase")[1]);
    }

    /** Decrypts an EZ value with the DUKPT data key of its KSN. */
    private static String decrypt(String ksn, String ez) throws Exception {
        // The data key comes from the token's KSN and the loaded key; its 16 bytes become K1|K2|K1
        // for two-key triple DES in CBC mode.
        byte[] key = CryptoUtil.calculateDataKey(HexUtil.hexStringToByteArray(ksn, ' '), HexUtil.hexStringToByteArray(READER_KEY, ' '));
        byte[] tripleKey = new byte[24];
        System.arraycopy(key, 0, tripleKey, 0, 16);
        System.arraycopy(key, 0, tripleKey, 16, 8);
        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"), new IvParameterSpec(new byte[8]));
        return HexUtil.byteArrayToHexString(des.doFinal(HexUtil.hexStringToByteArray(ez, ' ')));
    }

    @Test
    public void afterKeyInitializationAChipSaleSendsEzAndEsTokensAndNoTrackII() throws Exception {
        initializeKeys(true);
        assertTrue(SHAUtils.bCapx);
        JSONObject purchase = chipSale();

        assertEquals("", purchase.getString("msr2"));
        String tokens = purchase.getString("msr3");
        // Each token starts with a 10-character header such as "! EZ00098 ", whose five digits
        // give the body length: 10+98 for EZ plus 10+60 for ES makes 178.
        assertEquals(10 + 98 + 10 + 60, tokens.length());
        assertTrue(tokens, tokens.startsWith("! EZ00098 FFFF9876543210E00001" + "1000000" + "00" + "105" + "37" + "0000"));
        // Header 10, KSN 20, then fields of 7, 2, 3, 2 and 4 characters put the encrypted track at
        // 48-95: 48 hex digits, or three DES blocks.
        String ez = tokens.substring(48, 96);
        // This is the 37-character track II with = turned into D and padded with F to 48 digits;
        // the 37 in the header matches that length.
        assertEquals("4111111111111111D30121010000000000000FFFFFFFFFFF", decrypt("FFFF9876543210E00001", ez));
        // The PAN's last four digits come right after the encrypted track; the EZ body then runs
        // on to 108, where ES starts.
        assertEquals("1111", tokens.substring(96, 100));
        assertTrue(tokens, tokens.substring(108).startsWith("! ES00060 CAPX SF 1.0"));
        assertTrue(tokens, tokens.contains("     IDTSF0012345020"));

        // Another reader, whose key was never loaded, gets no tokens and sends no track II either.
        System.setProperty("reader.serial", "AR-0099999");
        purchase = chipSale();
        assertEquals("", purchase.getString("msr2"));
        assertEquals("", purchase.getString("msr3"));
    }

    @Test
    public void beforeInitializationOrAfterABadCrcNoTokensAreSent() throws Exception {
        // No initialization has run, so bCapx is still false from setUp and the clear track II
        // goes in msr2.
        JSONObject purchase = chipSale();
        assertEquals("", purchase.getString("msr3"));
        assertEquals("4111111111111111=30121010000000000000", purchase.getString("msr2"));

        initializeKeys(false);
        purchase = chipSale();
        assertEquals("", purchase.getString("msr3"));
        assertEquals("4111111111111111=30121010000000000000", purchase.getString("msr2"));
    }

    @Test
    public void afterKeyInitializationASwipedSaleSendsEyEzAndEsTokens() throws Exception {
        initializeKeys(true);
        TestSupport.presentCard("swipe", TestSupport.TRACK1, TestSupport.TRACK2);
        SaleReaderTest.startSale("1250");
        AlertDialog cvv = awaitDialog("Venta con tarjeta deslizada");
        ((EditText) cvv.findViewById(R.id.etCVV)).setText("123");
        cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(TestSupport.RESULT_TITLE);

        JSONObject purchase = new JSONObject(paymentSwitch.last("purchase")[1]);
        assertEquals("", purchase.getString("msr2"));
        String tokens = purchase.getString("msr3");
        // EY's header and 172-character body come first, so EZ starts at 182 and ES at 182 + 108 =
        // 290, for a total of 360.
        assertEquals(10 + 172 + 10 + 98 + 10 + 60, tokens.length());
        assertTrue(tokens, tokens.startsWith("! EY00172 5100"));
        String ez = tokens.substring(182);
        assertTrue(ez, ez.startsWith("! EZ00098 FFFF9876543210E00001" + "0000000" + "00" + "190" + "37" + "1" + "30" + "1"));
        // For a swipe the entered CVV 123 follows the track, so only 8 F are needed to pad it to
        // 48 digits.
        assertEquals("4111111111111111D30121010000000000000123FFFFFFFF", decrypt("FFFF9876543210E00001", ez.substring(48, 96)));
        assertTrue(tokens, tokens.substring(290).startsWith("! ES00060 "));
    }

    @Test
    public void dukptDataKeyFollowsTheX924TransactionKey() throws Exception {
        // ANSI X9.24 example: this initial key and KSN counter 1 give transaction key
        // 042666B49184CFA368DE9628D0397BC9; the data key is its data variant encrypted under itself.
        byte[] variant = HexUtil.hexStringToByteArray("042666B4917BCFA368DE9628D0C67BC9", ' ');
        byte[] tripleKey = new byte[24];
        // K1|K2|K1 again; in ECB mode the 16-byte variant is two blocks, so the expected data key
        // is the variant encrypted under itself.
        System.arraycopy(variant, 0, tripleKey, 0, 16);
        System.arraycopy(variant, 0, tripleKey, 16, 8);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"));
        assertEquals(HexUtil.byteArrayToHexString(des.doFinal(variant)), HexUtil.byteArrayToHexString(CryptoUtil.calculateDataKey(
                HexUtil.hexStringToByteArray("FFFF9876543210E00001", ' '), HexUtil.hexStringToByteArray("6AC292FAA1315B4D858AB3A3D7D5933A", ' '))));
    }
}
