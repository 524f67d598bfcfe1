/*
 * Builds JNDI LDAP contexts from an LDAPConfiguration and closes them again. Both public getters
 * go through initializeContextNode, which turns the configuration into an environment table and
 * opens an InitialLdapContext with it. The table holds the URL, the simple bind identity, a
 * referral mode read from an ini file, and optional pooling and SSL socket settings. Naming errors
 * become LDAPException codes, with a locked-account check run first so that case gets its own
 * code. One lazily created instance is shared through getInstance, and nodes it hands out go back
 * through releaseContextNode.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPConnectionManager;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;
import com.quateren.common.ldap.utils.CustomSSLSocketFactory;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LDAPConnectionManagerImpl implements LDAPConnectionManager {
    private static LDAPConnectionManagerImpl connMgr = null;
    private static final Logger log = LogManager.getLogger(LDAPConnectionManagerImpl.class);
    /**
     * Matches a whole message that contains "data", whitespace, then three or four lowercase hex
     * digits, and captures the digits. Without DOTALL, .* stops at line breaks, so a message
     * spanning several lines does not match.
     */
    private static Pattern AD_SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");
    /**
     * Compared against the captured digits read as hex: "data 775" gives 7*256 + 7*16 + 5 = 1909,
     * which equals this value.
     */
    private static final int AD_ACCOUNT_LOCKED = 1909;
    private static final String SUN_ACCOUNT_LOCKED = "ACCOUNT LOCKED";

    private LDAPConnectionManagerImpl() {
    }

    public synchronized static LDAPConnectionManagerImpl getInstance() {
        if (null == connMgr) {
            connMgr = new LDAPConnectionManagerImpl();
        }
        return connMgr;
    }

    public LDAPNodeRef getContextNode(LDAPConfiguration iConfig) throws LDAPException {
        log.trace("Enter\t[getContextNode]");
        // Pooled nodes get the JNDI connection-pool property, so closing one hands its connection
        // back to the pool instead of dropping it.
        boolean pooled = true;
        LDAPNodeRef ref = initializeContextNode(iConfig, pooled);
        log.trace("Exit\t[getContextNode]");
        return ref;
    }

    public LDAPNodeRef getUnPooledContextNode(LDAPConfiguration iConfig) throws LDAPException {
        log.trace("Enter\t[getUnPooledContextNode]");
        boolean pooled = false;
        LDAPNodeRef ref = initializeContextNode(iConfig, pooled);
        log.trace("Exit\t[getUnPooledContextNode]");
        return ref;
    }

    public void releaseContextNode(LDAPNodeRef iNodeRef) throws LDAPException {
        // Accepts null or an empty node, so callers can release in a finally block even when
        // acquiring the node failed.
        if (iNodeRef == null || iNodeRef.getContextNode() == null) {
            // nothing to release
            return;
        }

        try {
            iNodeRef.getContextNode().close();
        } catch (NamingException e) {
            log.error("Error in releasing context node:" + e.getLocalizedMessage(), e);
            // A failed close is logged and reported as CONTEXT_ERR without the cause attached.
            throw new LDAPException(LDAPErrorList.CONTEXT_ERR);
        }
    }

    private LDAPNodeRef initializeContextNode(LDAPConfiguration iConfig, boolean pooled) throws LDAPException {
        log.trace("Enter\t[initializeContextNode]");
        
        String[] mvars = {"LDAPConfiguration"};
        if (iConfig == null)
            throw new LDAPException(LDAPErrorList.CONFIG_PARAM_MISSING_ERROR, mvars);

        LDAPNodeRef ref = new LDAPNodeRef();
        try {

            log.debug("Configuring LDAPContext for config '" + iConfig + "'");
            //create LdapProperty
            Hashtable<String, String> env = initializeLdapEnvironment(iConfig, pooled);
            //create InitialDirContect
            DirContext ctx = new InitialLdapContext(env, null);
            // The node holds a context only once the InitialLdapContext constructor has connected
            // and bound.
            ref.setContextNode(ctx);
        }catch (PartialResultException e) {
            // Ignored explicitly.
            log.debug("PartialResultException encountered and ignored: [" + e.getResolvedName() + "] " + e.getRemainingName());
        } catch (NamingException e) {
            // PartialResultException is caught before this branch, and in that case the method
            // returns a node whose context was never set. For other naming errors the
            // locked-account check runs first and may throw LDAP_ACCOUNT_LOCKED; otherwise the
            // error becomes CONTEXT_ERR with the cause attached.
            handleBindException(e, iConfig);
            log.error("Error initializing context node for ldap config:"+iConfig, e);
            throw new LDAPException(LDAPErrorList.CONTEXT_ERR, e);
        } catch (Exception e) {
            log.error("Error initializing context node for ldap config:"+iConfig, e);
            throw new LDAPException(LDAPErrorList.CONTEXT_ERR, e);
        }
        
        log.trace("Exit\t[initializeContextNode]");
        return ref;
    }

    private void handleBindException(NamingException e, LDAPConfiguration iConfig) throws LDAPException {
        String errorMsg = e.getMessage();
        // A NamingException without a message cannot be checked for lock signals, so it falls
        // through to the generic error.
        if (errorMsg == null) 
            return;

        int adErrorCode = parseADSubErrorCode(errorMsg);

        // Either signal is enough: a parsed sub-code equal to AD_ACCOUNT_LOCKED, or
        // SUN_ACCOUNT_LOCKED anywhere in the upper-cased message.
        if ((adErrorCode == AD_ACCOUNT_LOCKED)||errorMsg.toUpperCase().contains(SUN_ACCOUNT_LOCKED))
        {
            log.error("The referenced account is currently locked out."+iConfig);
            throw new LDAPException(LDAPErrorList.LDAP_ACCOUNT_LOCKED, e);
        }
    }

    private int parseADSubErrorCode(String message) {
        Matcher m = AD_SUB_ERROR_CODE.matcher(message);
        // Stays -1 when the pattern does not match, and -1 can never equal AD_ACCOUNT_LOCKED.
        int subErrorCode = -1;
        try {
            if (m.matches()) {
                subErrorCode = Integer.parseInt(m.group(1), 16);
            }
        } catch (NumberFormatException e) {
            log.debug("Error in parsing message to retrieve AD Sub Error Code : " + message);
        }
        return subErrorCode;
    }


    private Hashtable<String, String> initializeLdapEnvironment(LDAPConfiguration iConfig, boolean pooled) {

        String user = iConfig.getLoginName();
        String pwd = iConfig.getLoginPassword();
        String url = iConfig.getUrl();
        String sslType = iConfig.getSslType();

        Hashtable<String, String> ldapenv = new Hashtable<String, String>();

        // Every context uses a simple bind. Callers here supply either the configuration's own
        // account or, for authentication, the user's DN as principal.
        ldapenv.put(Context.PROVIDER_URL, url);
        ldapenv.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        ldapenv.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldapenv.put(Context.SECURITY_PRINCIPAL, user);
        ldapenv.put(Context.SECURITY_CREDENTIALS, pwd);
        ldapenv.put(Context.REFERRAL, "follow");
        
        Properties prop = new Properties();
        InputStream input = null;
      
	    try {
			// The file is read on every call, so an edit takes effect on the next context. If it
			// cannot be read, the IOException is printed and referral handling stays "follow".
			input = new FileInputStream(System.getenv("QUATEREN_HOME")+"/conf/arcotcommon.ini");
			prop.load(input);
			
			//get the property value and log it
			log.debug(prop.getProperty("LDAP_REFFERAL_IGNORE_FLAG"));
		
			// "ignore" in any letter case switches the mode. Any other value, or a missing key,
			// leaves "follow".
			String referralIgnoreFlag = prop.getProperty("LDAP_REFFERAL_IGNORE_FLAG");
			// switch referral handling from follow to ignore when configured
			if((referralIgnoreFlag != null) && (referralIgnoreFlag.equalsIgnoreCase("ignore")))
			{
				ldapenv.put(Context.REFERRAL, "ignore");
			}
			
		
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally{
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


        // Only getContextNode asks for pooling; getUnPooledContextNode leaves this key out.
        if (pooled) {
            // add the connection pool properties to the environment settings.
            ldapenv.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        // If SSL is Enabled
        if (!"NONE".equals(sslType)) {
            // The SSL block runs for every sslType other than exactly "NONE", null included. Only
            // "2WAY" and "1WAY" also register certificates with the socket factory.
            String sslContextAlgorithm = null;
            try {
                IniConfiguration iniConfig = ConfigurationManager.getIniConfiguration("ssl");
                Map sslSection = iniConfig.getMap("ssl/config");
                // A missing key yields null here rather than TLS. The TLS default applies only
                // when the ini lookup throws.
                sslContextAlgorithm = (String) sslSection.get("sslContextAlgorithm");
                log.debug("sslContextAlgorithm file property: " + sslContextAlgorithm);
            } catch (Exception e) {
                sslContextAlgorithm = "TLS";
                log.warn("Defaulting SSLContext Algorithm property to " + sslContextAlgorithm);
            }

            byte rootcert[] = iConfig.getRootCert();
            byte keystore[] = iConfig.getKeyStore();
            String keystorepwd = iConfig.getKeyStorePassword();

            log.debug("Creating SSL context for ldap config:"+iConfig);
            ldapenv.put("java.naming.security.authentication", "simple");
            ldapenv.put("com.sun.jndi.ldap.connect.pool.protocol", "ssl");
            // JNDI creates sockets through this factory class, so certificates must be registered
            // with it before the context is built.
            ldapenv.put("java.naming.ldap.factory.socket", CustomSSLSocketFactory.class.getName());
            ldapenv.put("java.naming.security.protocol", "ssl");
            String ldapServerKey = iConfig.getKey();
            // Two-way SSL also passes the key store and its password for a client certificate.
            // One-way passes the root certificate with nulls for both.
            if ("2WAY".equals(sslType)) {
                log.debug("Creating 2 way SSL context for ldap config:"+iConfig);
                CustomSSLSocketFactory.addServerCertAndReload(
                        url,
                        ldapServerKey,
                        rootcert,
                        keystore,
                        keystorepwd.toCharArray(),
                        sslContextAlgorithm);
            } else if ("1WAY".equals(sslType)) {
                log.debug("Creating 1 way SSL context for ldap config:"+iConfig);
                CustomSSLSocketFactory.addServerCertAndReload(
                        url,
                        ldapServerKey,
                        rootcert,
                        null,
                        null,
                        sslContextAlgorithm);
            }
        }
        return ldapenv;
    }
}
