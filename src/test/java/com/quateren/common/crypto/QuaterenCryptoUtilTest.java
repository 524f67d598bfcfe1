/*
 * Runs QuaterenCryptoUtil's encrypt and decrypt pairs against the prepared key store, checking
 * that each ciphertext differs from its input and decrypts back to it. A class-level setup fetches
 * the util and key manager singletons once and inserts a global key only when none exists.
 * assertFails ties each rejected input to the exact NoticeCode carried by the thrown
 * QuaterenCryptoException, and validateKeyLabelRules walks those rejections one at a time before
 * one accepted label.
 */
package com.quateren.common.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.NoticeCode;
import com.quateren.common.key.api.KeyManager;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.common.key.impl.KeyInfo;

/** Crypto through the key store made by setup (DESede: globalkey, orgkey, masterkey; AES: aeskey). */
public class QuaterenCryptoUtilTest {
    /**
     * Includes a non-ASCII character so the round trips cover multi-byte UTF-8 input.
     */
    private static final String TEXT = "4111-1111-1111-1111 \u00e9";
    private static QuaterenCryptoUtil cu;
    private static KeyManager km;

    @BeforeClass
    public static void start() throws Exception {
        cu = QuaterenCryptoUtil.getInstance();
        km = KeyMgmt.getInstance().getKeyManager();
        if (km.getGlobalKey() == null) {
            // Registers the existing globalkey label as the global key; skipped when a global key
            // is already set.
            km.insertGlobalKey("globalkey", "SOFTWARE");
        }
    }

    private static void assertFails(NoticeCode code, ThrowingRunnable call) {
        // assertSame compares identity, so the exception must carry the very constant, not an
        // equal copy.
        assertSame(code, assertThrows(QuaterenCryptoException.class, call).getNoticeCode());
    }

    @Test
    public void globalKeyLabelRoundTrip() throws Exception {
        String enc = cu.encryptGlobalKeyLabel("globalkey");
        assertNotEquals("globalkey", enc);
        assertEquals("globalkey", cu.decryptGlobalKeyLabel(enc));
    }

    @Test
    public void plainKeyLabelRoundTripAndUnknownLabel() throws Exception {
        // storage as a caller may give it: encrypt upper-cases it, and so must decrypt
        KeyInfo key = new KeyInfo("KEYTEST_CRYPTO", "orgkey", "software");
        byte[] plain = TEXT.getBytes(UTF_8);
        byte[] cipher = cu.encryptUsingPlainKeyLabel(key, plain);
        assertFalse(Arrays.equals(plain, cipher));
        assertArrayEquals(plain, cu.decryptUsingPlainKeyLabel(key, cipher));

        // A label absent from the store fails with the same code when encrypting and when
        // decrypting.
        KeyInfo unknown = new KeyInfo("KEYTEST_CRYPTO", "nosuchlabel", "SOFTWARE");
        assertFails(CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND, () -> cu.encryptUsingPlainKeyLabel(unknown, plain));
        assertFails(CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND, () -> cu.decryptUsingPlainKeyLabel(unknown, cipher));
    }

    @Test
    public void b64GlobalKeyRoundTrip() throws Exception {
        String enc = cu.encryptB64UsingGlobalKey(TEXT);
        assertNotEquals(TEXT, enc);
        assertEquals(TEXT, cu.decryptB64UsingGlobalKey(enc));
        // The overload taking the global key explicitly must decrypt what the no-argument form
        // encrypted.
        assertEquals(TEXT, cu.decryptB64UsingGlobalKey(enc, km.getGlobalKey()));
    }

    @Test
    public void b64MasterKeyRoundTrip() throws Exception {
        String enc = cu.encryptB64UsingMasterKey(TEXT);
        assertNotEquals(TEXT, enc);
        assertEquals(TEXT, cu.decryptB64UsingMasterKey(enc));
    }

    @Test
    public void defaultStorageAndGlobalKey() throws Exception {
        assertEquals("SOFTWARE", cu.getDefaultStorage());
        // The util hands back the key manager's own global key object, not just an equal one.
        assertSame(km.getGlobalKey(), cu.getGlobalKey());
    }

    @Test
    public void validateKeyLabelRules() throws Exception {
        assertFails(CommonErrorCode.MISSING_INPUT_PARAM, () -> cu.validateKeyLabel(" ", "SOFTWARE"));
        assertFails(CommonErrorCode.MISSING_INPUT_PARAM, () -> cu.validateKeyLabel("orgkey", null));
        assertFails(CommonErrorCode.INVALID_DEVICE_STORAGE, () -> cu.validateKeyLabel("orgkey", "TAPE"));
        // Storage names are matched ignoring case: lowercase hardware reaches the hardware check
        // and fails because no device is configured.
        assertFails(CommonErrorCode.NO_HARDWARE_DEVICE_CONFIGURED, () -> cu.validateKeyLabel("orgkey", "hardware"));
        assertFails(CommonErrorCode.KEY_NOT_FOUND, () -> cu.validateKeyLabel("nosuchlabel", "SOFTWARE"));
        // aeskey exists in the store but is AES, which this check rejects; the DESede labels such
        // as orgkey pass.
        assertFails(CommonErrorCode.UNSUPPORTED_KEY_ALGORITHM_USED, () -> cu.validateKeyLabel("aeskey", "SOFTWARE"));
        cu.validateKeyLabel("orgkey", "software");
    }
}
