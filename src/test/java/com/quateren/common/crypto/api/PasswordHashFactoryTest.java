/*
 * Checks the two password hash forms PasswordHashFactory chooses between by the shape of a stored
 * hash: a salted PBE HMAC-SHA1 form written as Base64 salt, colon, Base64 hash, and an unsalted
 * SHA1 form with no colon. Each test generates a hash, checks its layout and verifies a right and
 * a wrong password. The last test covers the blank password and provider checks, which the PBE
 * form makes and the SHA1 form does not.
 */
package com.quateren.common.crypto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.crypto.PBEHMACSHA1Hash;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.SimpleSHA1Hash;

public class PasswordHashFactoryTest {

    @Test
    public void pbeHashIsSaltColonHashAndVerifies() throws Exception {
        // The current hash is the PBE form: split on the colon, salt and hash each decode to 20
        // bytes.
        String hash = PasswordHashFactory.getCurrentPasswordHash().generateHash("s3cret!");
        String[] parts = hash.split(":");
        assertEquals(2, parts.length);
        assertEquals(20, Base64.getDecoder().decode(parts[0]).length);
        assertEquals(20, Base64.getDecoder().decode(parts[1]).length);

        // A stored hash in salt:hash form maps back to the PBE handler.
        PasswordHash ph = PasswordHashFactory.getPasswordHash(hash);
        assertTrue(ph instanceof PBEHMACSHA1Hash);
        assertTrue(ph.verifyPassword("s3cret!", hash));
        assertFalse(ph.verifyPassword("s3cret?", hash));
        // Each call draws a new salt, so hashing the same password twice gives different strings.
        assertNotEquals("a new salt each time", hash, ph.generateHash("s3cret!"));
    }

    @Test
    public void sha1HashWithoutColonVerifies() throws Exception {
        // Any stored value without a colon, even an arbitrary word, selects the SHA1 form.
        PasswordHash ph = PasswordHashFactory.getPasswordHash("legacyhash");
        assertTrue(ph instanceof SimpleSHA1Hash);
        String hash = ph.generateHash("s3cret!");
        assertEquals(20, Base64.getDecoder().decode(hash).length);
        // Unsalted, so the same password gives the same 20-byte hash every time.
        assertEquals("no salt", hash, ph.generateHash("s3cret!"));
        assertTrue(PasswordHashFactory.getPasswordHash(hash) instanceof SimpleSHA1Hash);
        assertTrue(ph.verifyPassword("s3cret!", hash));
        assertFalse(ph.verifyPassword("s3cret?", hash));
    }

    @Test
    public void emptyPasswordOrProvider() throws Exception {
        // A null stored hash falls to the PBE form.
        PasswordHash pbe = PasswordHashFactory.getPasswordHash(null);
        assertTrue(pbe instanceof PBEHMACSHA1Hash);
        String hash = pbe.generateHash("x");
        QuaterenCryptoException e = assertThrows(QuaterenCryptoException.class, () -> pbe.generateHash(" "));
        assertEquals(CommonErrorCode.MISSING_INPUT_PARAM.getCode(), e.getErrorCode());
        // A blank password is rejected with a message naming the missing parameter, both when
        // hashing and when verifying.
        assertEquals("Missing input parameter: password", e.getMessage());
        e = assertThrows(QuaterenCryptoException.class, () -> pbe.verifyPassword("", hash));
        assertEquals(CommonErrorCode.MISSING_INPUT_PARAM.getCode(), e.getErrorCode());
        // A blank provider is rejected before any handler is chosen, with its own message.
        assertEquals("Missing input parameter: provider",
                assertThrows(QuaterenCryptoException.class, () -> PasswordHashFactory.getPasswordHash(hash, " ")).getMessage());

        // the SHA1 form has no such check: an empty password is hashed like any other, null fails
        PasswordHash sha1 = PasswordHashFactory.getPasswordHash("legacyhash");
        assertTrue(sha1.verifyPassword("", sha1.generateHash("")));
        assertFalse(sha1.verifyPassword("", sha1.generateHash("x")));
        e = assertThrows(QuaterenCryptoException.class, () -> sha1.generateHash(null));
        // A null password surfaces as a hashing error rather than a missing-parameter one.
        assertEquals(CommonErrorCode.HASHING_ERROR.getCode(), e.getErrorCode());
    }
}
