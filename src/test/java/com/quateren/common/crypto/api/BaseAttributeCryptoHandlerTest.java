/*
 * Checks that a column handler wired in through an iBATIS configuration of the test's own encrypts
 * the chosen column on insert and decrypts it on select. SecretHandler picks the SECRET column and
 * uses global-key Base64 encryption; Builder loads that configuration, and the class setup ensures
 * a global key exists and creates the table. Each insert first sets the mapped statement and org
 * name in AttributeCryptoConfig, the static state the handler path reads, and clear resets that
 * state after every test so settings do not carry over.
 */
package com.quateren.common.crypto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.QuaterenCryptoUtil;
import com.quateren.common.database.ibatis.BaseSqlMapClientBuilder;
import com.quateren.common.key.api.KeyManager;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.util.QuaterenException;

/** A caller's column type handler (cryptotest/attributes.xml) on a table of this test's own. */
public class BaseAttributeCryptoHandlerTest {
    /**
     * Org name set for each insert; SecretHandler's cipher calls ignore the org identifier they
     * receive.
     */
    private static final String ORG = "KEYTEST_CRYPTOATTR";
    private static SqlMapClient client;

    /** Encrypts the SECRET column with the global key. */
    public static class SecretHandler extends BaseAttributeCryptoHandler {
        /**
         * Exact, case-sensitive comparison, so only a column named SECRET in upper case is chosen.
         */
        public boolean isChosenAttribute(String colName, String funcCalled) {
            return "SECRET".equals(colName);
        }

        public boolean isChosenAttribute(String colName, List<String> encList) {
            return encList.contains(colName);
        }

        /**
         * Returns false for any organization, so choosing by organization never picks a column
         * here.
         */
        public boolean isChosenAttribute(String colName, Object organization) {
            return false;
        }

        public Object getCipherText(Object obj, String orgIdentifier) throws QuaterenCryptoException {
            // Casts to String, so only string column values can pass through this handler.
            return QuaterenCryptoUtil.getInstance().encryptB64UsingGlobalKey((String) obj);
        }

        public Object getPlainText(Object obj, String orgIdentifier) throws QuaterenCryptoException {
            return QuaterenCryptoUtil.getInstance().decryptB64UsingGlobalKey((String) obj);
        }
    }

    static class Builder extends BaseSqlMapClientBuilder {
        Builder() throws QuaterenException {
            // Builds the client from the test's iBATIS configuration, which defines the cryptoTest
            // statements used below.
            super("cryptotest/ibatis.xml");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        KeyManager km = KeyMgmt.getInstance().getKeyManager();
        if (km.getGlobalKey() == null) {
            km.insertGlobalKey("globalkey", "SOFTWARE");
        }
        client = new Builder().getSqlMapClient();
        // Creates the table through a mapped statement of that configuration, once per class.
        client.update("cryptoTest.createTable");
    }

    @After
    public void clear() {
        // Restores the settings tests change: crypto required and no org name.
        AttributeCryptoConfig.setCryptoRequired(true);
        AttributeCryptoConfig.setOrgName(null);
    }

    /** Inserts a row with the statement and org set in AttributeCryptoConfig; returns its id. */
    private static String insert() throws Exception {
        // The handler path needs the insert's mapped statement set in advance; the cast to
        // SqlMapClientImpl is what allows looking it up by name.
        AttributeCryptoConfig.setMappedStatement(((SqlMapClientImpl) client).getMappedStatement("cryptoTest.insertRow"));
        AttributeCryptoConfig.setOrgName(ORG);
        Map<String, Object> row = new HashMap<String, Object>();
        // A nanosecond-based id gives each insert its own key, so tests need no cleanup between
        // them.
        row.put("id", Long.toString(System.nanoTime()));
        row.put("secret", "4111111111111111");
        row.put("note", "plain note");
        client.insert("cryptoTest.insertRow", row);
        return (String) row.get("id");
    }

    @Test
    public void chosenColumnIsStoredEncryptedAndReadPlain() throws Exception {
        String id = insert();
        // selectStored returns the raw column value; selectRow returns it after the handler has
        // decrypted it.
        Map<?, ?> stored = (Map<?, ?>) client.queryForObject("cryptoTest.selectStored", id);
        assertNotEquals("4111111111111111", stored.get("SECRET"));
        assertEquals("4111111111111111", QuaterenCryptoUtil.getInstance().decryptB64UsingGlobalKey((String) stored.get("SECRET")));
        assertEquals("plain note", stored.get("NOTE"));
        Map<?, ?> read = (Map<?, ?>) client.queryForObject("cryptoTest.selectRow", id);
        assertEquals("4111111111111111", read.get("SECRET"));
        assertEquals("plain note", read.get("NOTE"));
    }

    @Test
    public void cryptoOffLeavesValuesUntouched() throws Exception {
        // With crypto off, the insert writes the secret unencrypted.
        AttributeCryptoConfig.setCryptoRequired(false);
        String id = insert();
        assertEquals("4111111111111111", ((Map<?, ?>) client.queryForObject("cryptoTest.selectStored", id)).get("SECRET"));
        // reading decrypts whenever an org name is set (cryptoRequired is not consulted there)
        AttributeCryptoConfig.setOrgName(null);
        // Clearing the org name keeps the read from trying to decrypt a value that was stored in
        // plain text.
        assertEquals("4111111111111111", ((Map<?, ?>) client.queryForObject("cryptoTest.selectRow", id)).get("SECRET"));
    }
}
