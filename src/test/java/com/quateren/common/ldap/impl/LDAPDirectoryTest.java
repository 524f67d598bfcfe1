/*
 * Tests the LDAP managers built by LDAPManagerFactory (repository, user, authentication and custom
 * operations) against an in-memory UnboundID directory that is started once for the class and shut
 * down afterwards. Each test builds an LDAPConfiguration for one named listener through config and
 * initializes a repository for the organization People. It then asserts on returned maps and
 * search results, or on the error code of the LDAPException through assertFails. Every test shares
 * the server's entries and connection counter; updateUserStatus changes adoe's status and puts the
 * old value back. Certificates are generated into temporary PKCS12 stores protected by a random
 * PIN for each run.
 */
package com.quateren.common.ldap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quateren.common.api.NoticeCode;
import com.quateren.common.ldap.api.LDAPAuthenticationManager;
import com.quateren.common.ldap.api.LDAPCallbackProcessor;
import com.quateren.common.ldap.api.LDAPCustomOperations;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.api.LDAPRepositoryManager;
import com.quateren.common.ldap.api.LDAPUserManager;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPSearchCriteria;
import com.quateren.common.ldap.model.LDAPSearchResult;
import com.quateren.common.ldap.model.LDAPUserAuthResult.LDAPAuthStatus;
import com.quateren.common.ldap.model.LDAPUserStatus;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The LDAP jobs against UnboundID's in-memory directory: under the base dc=example,dc=com, users of
 * the organization People in ou=People, one of the organization Sales in ou=Sales and a
 * groupOfNames in ou=People whose members include one user outside the base; listeners for plain
 * LDAP, LDAPS and LDAPS requiring a client certificate, all on 127.0.0.1. The access log counts
 * the connections the server accepts.
 */
public class LDAPDirectoryTest {

    /**
     * Base DN for the server and each configuration; config also puts it in the URL path.
     */
    private static final String BASE = "dc=example,dc=com";
    /**
     * Bound with MANAGER_PW as an extra credential on the server; every configuration logs in as
     * this entry unless a test overrides the login.
     */
    private static final String MANAGER = "cn=Directory Manager";
    private static final String MANAGER_PW = "manager-pw";
    /**
     * Attributes requested from retrieve and search calls: uid is what uids collects, and
     * userAccountControl carries the account status the tests check.
     */
    private static final String[] ATTRS = { "uid", "givenName", "sn", "userAccountControl" };
    private static InMemoryDirectoryServer server;
    /**
     * Random for each run; it protects both the server and the client key stores, and the two-way
     * test passes it as the client key store password.
     */
    private static final String PIN = UUID.randomUUID().toString();
    private static File serverKeyStore;
    /**
     * Atomic because the access log handler increments it on the server's threads while the test
     * thread reads it.
     */
    private static final AtomicInteger CONNECTS = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        // A second base DN lets the server hold dc=partner,dc=org, where the user outside BASE
        // lives.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE, "dc=partner,dc=org");
        cfg.addAdditionalBindCredentials(MANAGER, MANAGER_PW);
        // The standard schema is extended with an integer, single-valued userAccountControl
        // attribute and an auxiliary class that may carry it; addUser gives each user that class
        // and attribute.
        cfg.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("dn: cn=schema",
                "objectClass: top", "objectClass: subschema",
                "attributeTypes: ( 1.2.840.113556.1.4.8 NAME 'userAccountControl' EQUALITY integerMatch "
                        + "SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
                "objectClasses: ( 1.3.6.1.4.1.32473.1.1 NAME 'accountControl' SUP top AUXILIARY MAY userAccountControl )"))));
        serverKeyStore = keyStore("CN=127.0.0.1");
        // The server trusts any client certificate, so on ldaps2 a client is only asked to present
        // one.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(serverKeyStore, PIN.toCharArray(), "PKCS12", null),
                new TrustAllTrustManager());
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets each listener take a free port, read back with getListenPort; ldaps2 passes
        // true for both requesting and requiring a client certificate.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", lo, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, ssl.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps2", lo, 0, ssl.createSSLServerSocketFactory(), null, true, true));
        cfg.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                // Only access log records for accepted connections are counted; customOperations
                // compares the count before and after its loop.
                if (record.getMessage().contains(" CONNECT ")) {
                    CONNECTS.incrementAndGet();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        server = new InMemoryDirectoryServer(cfg);
        // Parents are added before their children: the base entries, then the organizational
        // units, then users and the group.
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: dc=partner,dc=org", "objectClass: domain", "dc: partner");
        server.add("dn: ou=People," + BASE, "objectClass: organizationalUnit", "ou: People");
        server.add("dn: ou=Sales," + BASE, "objectClass: organizationalUnit", "ou: Sales");
        // jdean gets 514 where the others get 512; the tests expect 514 to read as INACTIVE and
        // 512 as active.
        addUser("uid=jdoe,ou=People," + BASE, "John", "Doe", 512);
        addUser("uid=adoe,ou=People," + BASE, "Anna", "Doe", 512);
        addUser("uid=jdean,ou=People," + BASE, "Jo", "Dean", 514);
        addUser("uid=jsmith,ou=People," + BASE, "Joan", "Smith", 512);
        addUser("uid=jdale,ou=Sales," + BASE, "Jo", "Dale", 512);
        addUser("uid=pvisitor,dc=partner,dc=org", "Joe", "Dunn", 512);
        // The group lists jdoe and pvisitor, so following member values reaches an entry outside
        // BASE.
        server.add("dn: cn=staff,ou=People," + BASE, "objectClass: groupOfNames", "cn: staff",
                "member: uid=jdoe,ou=People," + BASE, "member: uid=pvisitor,dc=partner,dc=org");
        // Listening starts only after every entry is added, so no client sees a partial tree.
        server.startListening();
    }

    /** A PKCS12 key store in a new temporary folder with a self-signed certificate for 127.0.0.1. */
    private static File keyStore(String subject) throws Exception {
        File file = new File(Files.createTempDirectory("ldaptest").toFile(), "keystore.p12");
        // Files registered with deleteOnExit are removed in reverse order of registration, so the
        // key store, registered second, goes before its folder.
        file.getParentFile().deleteOnExit();
        file.deleteOnExit();
        // The certificate tool runs in this process and must report SUCCESS; the alias "cert" is
        // what certificate reads back.
        assertEquals(ResultCode.SUCCESS, ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate",
                "--keystore", file.getPath(), "--keystore-password", PIN, "--keystore-type", "PKCS12", "--alias", "cert",
                "--subject-dn", subject, "--subject-alternative-name-ip-address", "127.0.0.1"));
        return file;
    }

    private static void addUser(String dn, String givenName, String sn, int uac) throws Exception {
        // Takes the text between "uid=" and the first comma, e.g.
        // "uid=jdoe,ou=People,dc=example,dc=com" gives "jdoe", whose password becomes "jdoe-pw".
        String uid = dn.substring(4, dn.indexOf(','));
        server.add("dn: " + dn, "objectClass: inetOrgPerson", "objectClass: accountControl", "uid: " + uid,
                "cn: " + givenName + " " + sn, "givenName: " + givenName, "sn: " + sn, "userPassword: " + uid + "-pw",
                "userAccountControl: " + uac);
    }

    @AfterClass
    public static void stopServer() {
        // true also closes connections that are still open, such as pooled ones.
        server.shutDown(true);
    }

    private static LDAPConfiguration config(String listener, String sslType) {
        LDAPConfiguration c = new LDAPConfiguration();
        c.setUrl("ldap://127.0.0.1:" + server.getListenPort(listener) + "/" + BASE);
        c.setBaseDN(BASE);
        c.setLoginName(MANAGER);
        c.setLoginPassword(MANAGER_PW);
        // Matches the object class addUser gives each user.
        c.setSchemaName("inetOrgPerson");
        c.setSslType(sslType);
        return c;
    }

    private static LDAPRepositoryManager repository(LDAPConfiguration config) throws LDAPException {
        LDAPRepositoryManager repo = LDAPManagerFactory.produceLDAPRepositoryManager();
        // Bound to the organization People, the name that the user calls in the tests pass.
        repo.initialize("People", config);
        return repo;
    }

    private static LDAPUserManager users(LDAPConfiguration config, LDAPCallbackProcessor callback) throws LDAPException {
        LDAPUserManager um = LDAPManagerFactory.produceLDAPUserManager();
        // The callback may be null, in which case search rows stay in the returned result.
        um.initialize(repository(config), callback);
        return um;
    }

    /** Returns the exception's message. */
    private static String assertFails(NoticeCode code, ThrowingRunnable call) {
        // The exception's error code must equal the notice code's code; the message is returned so
        // callers can check its text, as authenticateUser does.
        LDAPException e = assertThrows(LDAPException.class, call);
        assertEquals(code.getCode(), e.getErrorCode());
        return e.getMessage();
    }

    private static Set<String> uids(List<? extends Map<String, String>> rows) {
        Set<String> uids = new HashSet<String>();
        for (Map<String, String> row : rows) {
            // A row without a uid adds null to the set.
            uids.add(row.get("uid"));
        }
        return uids;
    }

    private static LDAPSearchCriteria criteria(String search) throws LDAPException {
        // Search strings use the names firstName and lastName, which map to givenName and sn;
        // userAccountControl is named as the status attribute.
        Map<String, String> map = new HashMap<String, String>();
        map.put("firstName", "givenName");
        map.put("lastName", "sn");
        LDAPSearchCriteria c = new LDAPSearchCriteria(map, "userAccountControl");
        c.setUserSearchString(search);
        return c;
    }

    @Test
    public void repositoryListsSchemaAttributes() throws Exception {
        LDAPRepositoryManager repo = LDAPManagerFactory.produceLDAPRepositoryManager();
        // Before initialize the repository reports LDAP_NODE_NOT_CONFIGURED_ERR instead of reading
        // the schema.
        assertFails(LDAPErrorList.LDAP_NODE_NOT_CONFIGURED_ERR, repo::getRepositoryAttributes);
        repo.initialize("People", config("ldap", "NONE"));
        List<String> attrs = repo.getRepositoryAttributes();
        // The list includes the operational createtimestamp, spelled in lower case, besides the
        // inetOrgPerson attributes.
        assertTrue(attrs.toString(), attrs.containsAll(Arrays.asList("uid", "givenName", "sn", "cn", "createtimestamp")));
        List<String> groupAttrs = repo.getAttributes("groupOfNames");
        assertTrue(groupAttrs.contains("member"));
        assertFalse(groupAttrs.contains("givenName"));
        // An object class the schema lacks gives SCHEMA_MISSING_ERR.
        assertFails(LDAPErrorList.SCHEMA_MISSING_ERR, () -> repo.getAttributes("noSuchClass"));
    }

    @Test
    public void retrieveUser() throws Exception {
        // A user manager that was never initialized fails with LDAP_REPO_NOT_CONFIGURED_ERR.
        assertFails(LDAPErrorList.LDAP_REPO_NOT_CONFIGURED_ERR,
                () -> LDAPManagerFactory.produceLDAPUserManager().retrieveUser("People", "uid", "jdoe", ATTRS));
        LDAPUserManager um = users(config("ldap", "NONE"), null);
        Map<String, String> user = um.retrieveUser("People", "uid", "jdoe", ATTRS);
        assertEquals("John", user.get("givenName"));
        // entrydn is returned even though ATTRS does not ask for it.
        assertEquals("uid=jdoe,ou=People," + BASE, user.get("entrydn"));
        assertFails(LDAPErrorList.USER_NOT_FOUND, () -> um.retrieveUser("People", "uid", "nobody", ATTRS));
        // jdale belongs to Sales
        assertFails(LDAPErrorList.USER_NOT_FOUND, () -> um.retrieveUser("People", "uid", "jdale", ATTRS));
    }

    @Test
    public void searchUsers() throws Exception {
        LDAPUserManager um = users(config("ldap", "NONE"), null);
        // People's users only, though Sales' jdale matches too
        LDAPSearchCriteria c = criteria("firstName LIKE 'Jo*' AND lastName LIKE 'D*'");
        assertEquals(new HashSet<String>(Arrays.asList("jdoe", "jdean")), uids(um.searchUsers("People", "uid", c, ATTRS).convertToMap()));

        // the status list applies with a search limit; jdean's 514 is INACTIVE
        c.setStatusList(Arrays.asList(LDAPUserStatus.ACTIVE));
        c.setSearchLimitCount(10);
        assertEquals(new HashSet<String>(Arrays.asList("jdoe")), uids(um.searchUsers("People", "uid", c, ATTRS).convertToMap()));

        c = criteria("firstName LIKE 'J*' AND lastName NOT LIKE 'D*'");
        // Of the users under BASE whose first name starts with J, only jsmith has a surname not
        // starting with D.
        assertEquals(new HashSet<String>(Arrays.asList("jsmith")), uids(um.searchUsers("People", "uid", c, ATTRS).convertToMap()));

        // a search limit without a status list drops no status
        c = criteria("firstName LIKE 'Jo*' AND lastName LIKE 'D*'");
        c.setSearchLimitCount(10);
        // Same criteria as the first search: jdean still appears, so a limit alone filters on no
        // status.
        assertEquals(new HashSet<String>(Arrays.asList("jdoe", "jdean")), uids(um.searchUsers("People", "uid", c, ATTRS).convertToMap()));
    }

    @Test
    public void redirectAttributeExpandsGroups() throws Exception {
        LDAPConfiguration config = config("ldap", "NONE");
        // With a redirect attribute and schema, matching groupOfNames entries are followed through
        // their member values to the users they list.
        config.setRedirectAttribute("member");
        config.setRedirectSchema("groupOfNames");
        LDAPSearchResult result = users(config, null).searchUsers("People", "uid",
                criteria("firstName LIKE 'Jo*' AND lastName LIKE 'D*'"), ATTRS);
        // pvisitor lies outside the base and is reached only as a member of cn=staff, which is not returned
        assertEquals(new HashSet<String>(Arrays.asList("jdoe", "jdean", "pvisitor")), uids(result.convertToMap()));
    }

    @Test
    public void callbackReceivesRows() throws Exception {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // The search calls init with its result and then process, so rows gathers whatever the
        // result holds at that point.
        LDAPCallbackProcessor callback = new LDAPCallbackProcessor() {
            private LDAPSearchResult result;

            public void init(LDAPSearchResult result) {
                this.result = result;
            }

            public void process() {
                rows.addAll(result.convertToMap());
            }
        };
        LDAPSearchResult result = users(config("ldap", "NONE"), callback).searchUsers("People", "uid",
                criteria("lastName LIKE 'Doe'"), ATTRS);
        assertEquals(new HashSet<String>(Arrays.asList("jdoe", "adoe")), uids(rows));
        // With a callback set, the users are handed to it and the returned result keeps none.
        assertTrue(result.getUsers().isEmpty());
    }

    @Test
    public void updateUserStatus() throws Exception {
        LDAPConfiguration config = config("ldap", "NONE");
        LDAPUserManager um = users(config, null);
        // 514 makes adoe fail authentication with her right password; she is then set back to 512
        // for the other tests.
        um.updateUserStatus("People", "uid", "adoe", "userAccountControl", 514);
        assertEquals("514", um.retrieveUser("People", "uid", "adoe", ATTRS).get("userAccountControl"));
        assertEquals(LDAPAuthStatus.FAILURE,
                LDAPManagerFactory.produceLDAPAuthenticationManager().authenticateUser(config, "uid", "adoe", "adoe-pw").getResult());
        um.updateUserStatus("People", "uid", "adoe", "userAccountControl", 512);
        assertEquals("512", um.retrieveUser("People", "uid", "adoe", ATTRS).get("userAccountControl"));

        // The DAO returns the number of entries it changed: 1 for adoe, 0 for an unknown uid, and
        // INVALID_ORG_INPUT for an organization that is not configured.
        LDAPUserDAO dao = LDAPUserDAOFactory.getUserDAO(repository(config).getLDAPNodeReference());
        assertEquals(1, dao.updateUserStatus("uid", "adoe", "People", "userAccountControl", 512));
        assertEquals(0, dao.updateUserStatus("uid", "nobody", "People", "userAccountControl", 512));
        assertFails(LDAPErrorList.INVALID_ORG_INPUT, () -> dao.updateUserStatus("uid", "adoe", "Nowhere", "userAccountControl", 512));
        // the directory names the attribute userAccountControl
        assertEquals(LDAPUserStatus.INACTIVE, dao.getUserStatus("uid", "jdean"));
    }

    @Test
    public void authenticateUser() throws Exception {
        LDAPAuthenticationManager auth = LDAPManagerFactory.produceLDAPAuthenticationManager();
        LDAPConfiguration config = config("ldap", "NONE");
        assertEquals(LDAPAuthStatus.SUCCESS, auth.authenticateUser(config, "uid", "jdoe", "jdoe-pw").getResult());
        // A wrong password fails with CONTEXT_ERR, and its message has its placeholder filled in.
        assertFalse(assertFails(LDAPErrorList.CONTEXT_ERR, () -> auth.authenticateUser(config, "uid", "jdoe", "wrong")).contains("{0}"));
        // An unknown user is rejected with INVALID_AUTH_REQUEST.
        assertFails(LDAPErrorList.INVALID_AUTH_REQUEST, () -> auth.authenticateUser(config, "uid", "nobody", "x"));
        // Empty and null passwords give a FAILURE result instead of an exception.
        assertEquals(LDAPAuthStatus.FAILURE, auth.authenticateUser(config, "uid", "jdoe", "").getResult());
        assertEquals(LDAPAuthStatus.FAILURE, auth.authenticateUser(config, "uid", "jdoe", null).getResult());
        // jdean's password is right, but the user is still refused because of status 514.
        assertEquals(LDAPAuthStatus.FAILURE, auth.authenticateUser(config, "uid", "jdean", "jdean-pw").getResult());
    }

    @Test
    public void sslConnections() throws Exception {
        // The client store's certificate also serves as a root that does not match the server, for
        // the failing one-way attempt.
        File client = keyStore("CN=ldap client");
        LDAPConfiguration oneWay = config("ldaps", "1WAY");
        oneWay.setKey("ldaptest");
        oneWay.setRootCert(certificate(client));
        // With a root certificate that did not sign the server's, the connection fails with
        // CONTEXT_ERR.
        assertFails(LDAPErrorList.CONTEXT_ERR, () -> repository(oneWay));
        oneWay.setRootCert(certificate(serverKeyStore));
        assertEquals("John", users(oneWay, null).retrieveUser("People", "uid", "jdoe", ATTRS).get("givenName"));

        LDAPConfiguration twoWay = config("ldaps2", "2WAY");
        twoWay.setKey("ldaptest");
        twoWay.setRootCert(certificate(serverKeyStore));
        // A one-way connection to ldaps2 presents no client certificate, which that listener
        // requires.
        assertFails(LDAPErrorList.CONTEXT_ERR, () -> repository(config("ldaps2", "1WAY")));
        // Supplying the client's PKCS12 bytes and PIN lets the two-way connection succeed.
        twoWay.setKeyStore(Files.readAllBytes(client.toPath()));
        twoWay.setKeyStorePassword(PIN);
        assertEquals("John", users(twoWay, null).retrieveUser("People", "uid", "jdoe", ATTRS).get("givenName"));
    }

    private static byte[] certificate(File keyStore) throws Exception {
        // Reads the alias "cert" that keyStore wrote, as DER bytes.
        return KeyStore.getInstance(keyStore, PIN.toCharArray()).getCertificate("cert").getEncoded();
    }

    @Test
    public void customOperations() throws Exception {
        LDAPCustomOperations ops = LDAPManagerFactory.produceLDAPCustomOperationClass();
        // A null configuration is rejected with CONFIG_PARAM_MISSING_ERROR.
        assertFails(LDAPErrorList.CONFIG_PARAM_MISSING_ERROR, () -> ops.initialize("People", null));
        ops.initialize("People", config("ldap", "NONE"));
        List<String> attrs = Arrays.asList("uid", "sn");
        // The list given in is returned as the very same object.
        assertSame(attrs, ops.filterRepositoryAttributes(attrs));

        // initialize gives back the pooled connection it opens, so the next one takes it again
        LDAPConfiguration own = config("ldap", "NONE");
        own.setLoginName("uid=jsmith,ou=People," + BASE);
        own.setLoginPassword("jsmith-pw");
        // Counting starts from the current total, so connections opened by earlier tests do not
        // affect the expected increase of one.
        int connects = CONNECTS.get();
        for (int i = 0; i < 3; i++) {
            LDAPManagerFactory.produceLDAPCustomOperationClass().initialize("People", own);
        }
        assertEquals(connects + 1, CONNECTS.get());
    }

    @Test
    public void referralFlagFromCommonIni() throws Exception {
        // Reads the referral mode from the JNDI environment of the repository's context; config
        // sets none, so "ignore" comes from outside the LDAPConfiguration built here.
        Object referral = repository(config("ldap", "NONE")).getLDAPNodeReference().getContextNode().getEnvironment().get(Context.REFERRAL);
        assertEquals("ignore", referral);
    }
}
