/*
 * Tests the key manager against the transactional database. One shared instance is initialized
 * once for the class and given a global key if none exists. Each test inserts global or
 * organization keys and checks two views: what the manager holds (getKey, getOrgKeyMap,
 * getGlobalKey) and the raw ARCMNKEYS row read back through the row helpers. Stored labels must
 * differ from the plain text yet decrypt back to it, global labels with decryptGlobalKeyLabel and
 * organization labels with decryptB64UsingGlobalKey. Separate KeyManagerImpl instances act as a
 * second writer, and CacheRefresher events then check that km picks up what they wrote.
 */
package com.quateren.common.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefresher;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.crypto.QuaterenCryptoUtil;
import com.quateren.common.database.DataSourceBuilder;
import com.quateren.common.key.api.KeyManager;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.common.key.impl.KeyInfo;
import com.quateren.common.key.impl.KeyManagerImpl;

/**
 * Keys against the real database: global keys (labels under the access key) stay in the table and the
 * first of the lowest version is "the" global key for every later test class, so only the key store's
 * DESede labels are used. Organization names are unique to each run.
 */
public class KeyManagerTest {
    /**
     * Organization under which global key rows are stored; the MAX(SEQID) queries filter on it to
     * find the newest global key.
     */
    private static final String GLOBAL = "--GLOBALORGANIZATION--";
    /**
     * The current time in base 36, upper-cased, gives a prefix that differs between runs started
     * in different milliseconds; each test appends its own suffix (_A, _R, _N, ...) so its
     * organization's list holds only its own keys.
     */
    private static final String ORG = "KEYTEST" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    /**
     * Shared by every test, so keys inserted by one test stay visible to the others through this
     * instance.
     */
    private static KeyManager km;
    private static QuaterenCryptoUtil cu;

    @BeforeClass
    public static void start() throws Exception {
        // initialize runs before getKeyManager, so the manager it returns has already loaded the
        // keys from the database.
        KeyMgmt.getInstance().initialize();
        km = KeyMgmt.getInstance().getKeyManager();
        cu = QuaterenCryptoUtil.getInstance();
        // A global key is inserted only when none exists, so organization inserts in every test
        // have a key to encrypt under, and a database that already has one gets no extra row here.
        if (km.getGlobalKey() == null) {
            km.insertGlobalKey("globalkey", "SOFTWARE");
        }
    }

    /** Runs the statement; a query returns its first row. */
    private static String[] row(String sql, Object arg) throws Exception {
        // Each call takes its own connection from the TRANSACTIONAL data source and closes it
        // together with the statement.
        try (Connection c = DataSourceBuilder.getInstance().getDataSource(DataSourceBuilder.DataSourceType.TRANSACTIONAL).getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Binds one parameter at position 1; each SQL passed here has exactly one placeholder.
            ps.setObject(1, arg);
            // execute returns false for an update count, as with the UPDATE in the system refresh
            // test, so null comes back and the caller ignores it.
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                // A query that finds no row fails the test here instead of returning an empty
                // array.
                assertTrue(rs.next());
                String[] r = new String[rs.getMetaData().getColumnCount()];
                // JDBC columns count from 1, hence i + 1; every column is read as text, so a SEQID
                // of 42 comes back as "42" and is parsed or compared with String.valueOf by
                // callers.
                for (int i = 0; i < r.length; i++) r[i] = rs.getString(i + 1);
                return r;
            }
        }
    }

    /** KEYLABEL, STATE, PARENTID of a key row. */
    private static String[] row(int seqId) throws Exception {
        return row("SELECT KEYLABEL, STATE, PARENTID FROM ARCMNKEYS WHERE SEQID = ?", seqId);
    }

    /**
     * The tests take the last entry of an organization's list as the key they just inserted.
     */
    private static KeyInfo last(KeyManager m, String org) {
        List<KeyInfo> keys = m.getOrgKeyMap().get(org);
        return keys.get(keys.size() - 1);
    }

    @Test
    public void insertGlobalKeyStoresLabelUnderAccessKey() throws Exception {
        // Inserted without checking, so each run adds one more global key row; the highest SEQID
        // under GLOBAL is taken to be this one.
        km.insertGlobalKey("globalkey", "SOFTWARE");
        int seqId = Integer.parseInt(row("SELECT MAX(SEQID) FROM ARCMNKEYS WHERE ORGNAME = ?", GLOBAL)[0]);
        assertEquals("globalkey", km.getKey(seqId).getKeyLabelValue());
        String stored = row(seqId)[0];
        // The stored KEYLABEL is not the plain label, but decrypting it with the global key label
        // routine yields "globalkey" again.
        assertNotEquals("globalkey", stored);
        assertEquals("globalkey", cu.decryptGlobalKeyLabel(stored));
    }

    @Test
    public void insertOrgKeyStoresLabelUnderGlobalKey() throws Exception {
        // Covers both insert forms: by label and storage strings, and by a prebuilt KeyInfo, whose
        // seqId is filled in and which getKey must return as the very same object.
        km.insertKey(ORG + "_A", "orgkey", "SOFTWARE", false);
        KeyInfo byLabel = last(km, ORG + "_A");
        KeyInfo ki = new KeyInfo(ORG + "_A", "orgkey", "SOFTWARE");
        km.insertKey(ORG + "_A", ki, false);
        assertSame(ki, km.getKey(ki.getSeqId()));
        for (KeyInfo k : new KeyInfo[] { byLabel, ki }) {
            assertEquals("orgkey", km.getKey(k.getSeqId()).getKeyLabelValue());
            String stored = row(k.getSeqId())[0];
            assertNotEquals("orgkey", stored);
            assertEquals("orgkey", cu.decryptB64UsingGlobalKey(stored));
        }
        // Because the organization name is unique to this run, exactly the two keys just inserted
        // are listed.
        assertEquals(2, km.getOrgKeyMap().get(ORG + "_A").size());
    }

    @Test
    public void referGlobalKeysPointAtCurrentGlobalKey() throws Exception {
        int globalSeq = km.getGlobalKey().getSeqId();
        // With referGlobal true a null label and storage are accepted.
        km.insertKey(ORG + "_R", null, null, true);
        KeyInfo ki = new KeyInfo(ORG + "_R", "orgkey", "SOFTWARE");
        km.insertKey(ORG + "_R", ki, true);
        // Every referring key has no label of its own, neither in memory nor in KEYLABEL, and its
        // PARENTID column holds the current global key's seqId as text.
        for (KeyInfo k : km.getOrgKeyMap().get(ORG + "_R")) {
            assertEquals(globalSeq, k.getParentId());
            assertNull(k.getKeyLabelValue());
            String[] r = row(k.getSeqId());
            assertNull(r[0]);
            assertEquals(String.valueOf(globalSeq), r[2]);
        }
    }

    @Test
    public void nullLabelWithoutReferGlobalIsRejected() {
        // A null label without referGlobal is rejected with INVALID_INPUT_PARAM, and no list is
        // created for the organization.
        QuaterenCommonException e = assertThrows(QuaterenCommonException.class,
                () -> km.insertKey(ORG + "_N", null, "SOFTWARE", false));
        assertSame(CommonErrorCode.INVALID_INPUT_PARAM, e.getNoticeCode());
        assertNull(km.getOrgKeyMap().get(ORG + "_N"));
    }

    @Test
    public void lowestVersionIsTheGlobalKey() throws Exception {
        KeyInfo current = km.getGlobalKey();
        // same label as the current global key, so organization labels stay readable for later classes
        KeyInfo lower = new KeyInfo(GLOBAL, current.getKeyLabelValue(), current.getStorage());
        // One version below the current global key; the assertSame that follows shows that the
        // lowest version wins as the global key.
        lower.setVersion(current.getVersion() - 1);
        km.insertKey(GLOBAL, lower, false);
        assertSame(lower, km.getGlobalKey());
        assertEquals(current.getKeyLabelValue(), cu.decryptGlobalKeyLabel(row(lower.getSeqId())[0]));
    }

    @Test
    public void anotherInstanceLoadsAllKeysDecrypted() throws Exception {
        km.insertKey(ORG + "_L", "orgkey", "SOFTWARE", false);
        int orgSeq = last(km, ORG + "_L").getSeqId();
        // A fresh instance loads everything from the database: the same global key and seqId,
        // organization labels already decrypted, and null for an unknown seqId such as -1.
        KeyManager other = new KeyManagerImpl();
        assertEquals(km.getGlobalKey().getSeqId(), other.getGlobalKey().getSeqId());
        assertEquals(km.getGlobalKey().getKeyLabelValue(), other.getGlobalKey().getKeyLabelValue());
        assertEquals("orgkey", other.getKey(orgSeq).getKeyLabelValue());
        assertEquals(orgSeq, last(other, ORG + "_L").getSeqId());
        assertNull(other.getKey(-1));
    }

    @Test
    public void updateKeyStatusForOrgTrimsAndUpperCases() throws Exception {
        km.insertKey(ORG + "_S", "orgkey", "SOFTWARE", false);
        km.insertKey(ORG + "_S", "orgkey", "SOFTWARE", false);
        // Both arguments are trimmed and upper-cased before use, so " keytest..._s " reaches ORG_S
        // and " inactive " is stored as INACTIVE for each of its keys, in memory and in the STATE
        // column.
        km.updateKeyStatusForOrg(" " + ORG.toLowerCase() + "_s ", " inactive ");
        for (KeyInfo k : km.getOrgKeyMap().get(ORG + "_S")) {
            assertEquals("INACTIVE", k.getState());
            assertEquals("INACTIVE", row(k.getSeqId())[1]);
        }
        // A null state is rejected with MISSING_INPUT_PARAM.
        QuaterenCommonException e = assertThrows(QuaterenCommonException.class, () -> km.updateKeyStatusForOrg(ORG, null));
        assertSame(CommonErrorCode.MISSING_INPUT_PARAM, e.getNoticeCode());
    }

    @Test
    public void updateKeyStatusForSeqIdMarksOnlyThatKeyInactive() throws Exception {
        km.insertKey(ORG + "_Q", "orgkey", "SOFTWARE", false);
        km.insertKey(ORG + "_Q", "orgkey", "SOFTWARE", false);
        List<KeyInfo> keys = km.getOrgKeyMap().get(ORG + "_Q");
        // Only the first key's seqId is passed; the second key must stay ACTIVE in memory and in
        // the table.
        km.updateKeyStatusForSeqId(keys.get(0).getSeqId());
        // The list entry read before the call changes, so the organization list and getKey share
        // the same objects.
        assertEquals("INACTIVE", keys.get(0).getState());
        assertEquals("INACTIVE", km.getKey(keys.get(0).getSeqId()).getState());
        assertEquals("INACTIVE", row(keys.get(0).getSeqId())[1]);
        assertEquals("ACTIVE", keys.get(1).getState());
        assertEquals("ACTIVE", row(keys.get(1).getSeqId())[1]);
    }

    @Test
    public void systemRefreshReloadsGlobalKeysWrittenByAnotherInstance() throws Exception {
        KeyManager other = new KeyManagerImpl();
        // The second instance writes a new global key; km has not loaded it, as the assertNull on
        // getKey shows.
        other.insertGlobalKey("globalkey", "SOFTWARE");
        int seqId = Integer.parseInt(row("SELECT MAX(SEQID) FROM ARCMNKEYS WHERE ORGNAME = ?", GLOBAL)[0]);
        assertNull(km.getKey(seqId));
        // "other" shares this JVM's CacheRefresher, which took the new counter; a separate server would
        // leave the database counter ahead of ours
        row("UPDATE ARCMNCACHESTATE SET CACHECOUNTER = CACHECOUNTER + 1 WHERE CACHENAME = ?", KeyManager.KEY_CONFIG_CACHE_MODULE);
        CacheRefreshEvent event = new CacheRefreshEvent();
        event.setType(CacheRefreshEvent.EventType.SYSTEM);
        // A SYSTEM event, together with the database counter bumped above, makes km reload its
        // keys, after which the new global key is found decrypted.
        CacheRefresher.getInstance().forcedCacheRefresh(event);
        assertEquals("globalkey", km.getKey(seqId).getKeyLabelValue());
    }

    @Test
    public void organizationRefreshReloadsListedOrganizations() throws Exception {
        km.insertKey(ORG + "_O", "orgkey", "SOFTWARE", false);
        int first = last(km, ORG + "_O").getSeqId();
        KeyManager other = new KeyManagerImpl();
        // The second instance adds another key to the same organization; km still lists only its
        // own single key until the refresh.
        other.insertKey(ORG + "_O", "orgkey", "SOFTWARE", false);
        assertEquals(1, km.getOrgKeyMap().get(ORG + "_O").size());
        CacheRefreshEvent event = new CacheRefreshEvent();
        event.setType(CacheRefreshEvent.EventType.SELECTED_ORG);
        event.setOrgs(Collections.singletonList(ORG + "_O"));
        // SELECTED_ORG reloads only the organizations listed in the event.
        CacheRefresher.getInstance().forcedCacheRefresh(event);
        assertEquals("orgkey", last(km, ORG + "_O").getKeyLabelValue());
        // getKey(seqId) and the organization's list hold the same refreshed objects
        assertSame(last(km, ORG + "_O"), km.getKey(last(km, ORG + "_O").getSeqId()));
        // A seqId taken before the refresh still reaches the reloaded objects: the first entry of
        // the refreshed list becomes INACTIVE.
        km.updateKeyStatusForSeqId(first);
        assertEquals("INACTIVE", km.getOrgKeyMap().get(ORG + "_O").get(0).getState());
    }
}
