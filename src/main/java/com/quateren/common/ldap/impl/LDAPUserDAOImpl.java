/*
 * Looks up, lists and updates user entries in an LDAP directory through the JNDI context held by
 * an LDAPNodeRef, and reads object-class attribute names from its schema. Every user lookup goes
 * through retrieveAllUsers, which takes a filter from getFilterString and a returning-attribute
 * list from getKeys, runs a paged subtree search, and passes each page to processResults.
 * processResults turns entries into rows of an LDAPSearchResult or hands them to a registered
 * callback. When a redirect attribute is set, group entries found by the search are replaced by
 * the entries their redirect values name, read through a second context opened without the base
 * DN. The redirect settings, group exception list and callback are instance fields set through
 * setters, and they affect every later search on the instance.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPCallbackProcessor;
import com.quateren.common.ldap.api.LDAPCommonUtil;
import com.quateren.common.ldap.api.LDAPConfigConstants;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;
import com.quateren.common.ldap.model.LDAPSearchCriteria;
import com.quateren.common.ldap.model.LDAPSearchResult;
import com.quateren.common.ldap.model.LDAPUserStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.filter.WhitespaceWildcardsFilter;

/**
 * Package-private implementation built around a single LDAPNodeRef; every search, status update
 * and close here goes through the context that node reference returns.
 */
class LDAPUserDAOImpl implements LDAPUserDAO {

    /**
     * Initial capacity of the search and result lists; past this many entries the loops grow those
     * lists by 1000 at each 1000th entry.
     */
    private final static int ARRAY_INIT_SIZE = 10000;

    static Logger log = LogManager.getLogger(LDAPUserDAOImpl.class);

    /**
     * Number of entries asked for per page through PagedResultsControl; retrieveAllUsers also
     * multiplies it by the page count when checking the search limit.
     */
    private static int PAGE_SIZE = 500;

    /**
     * Limit used when the criteria give no positive count. Since pageiterations * PAGE_SIZE is an
     * int and cannot exceed Integer.MAX_VALUE, the early return in retrieveAllUsers never triggers
     * with this default.
     */
    private static int SEARCH_MAX_LIMIT = Integer.MAX_VALUE;

    /**
     * Attribute whose values are DNs of other entries. When set, retrieveAllUsers opens a second
     * context without the base DN, skips the count limit, and collects the named entries in place
     * of groups that carry the attribute; getKeys also requests it.
     */
    private String redirectAttribute;

    /**
     * Read only in getFilterString, and only together with redirectAttribute: when both are
     * non-null the filter also matches group, groupOfNames and groupOfUniqueNames entries.
     */
    private String redirectSchema;

    /**
     * Optional consumer of processed pages; when non-null, processResults passes it each page's
     * result and then clears that result.
     */
    private LDAPCallbackProcessor callback;

    /**
     * The node reference is stored as is; no context is opened here.
     */
    public LDAPUserDAOImpl(LDAPNodeRef ref) {
        super();
        nodeRef = ref;
    }

    /**
     * Source of the shared directory context used by the searches and updates; close() closes that
     * context.
     */
    private LDAPNodeRef nodeRef;

    /**
     * Looks the user up with an exact match on userIDAttributeName from the context root, then
     * maps the numeric status column of the first row through LDAPCommonUtil.getLdapStatus. A user
     * without a status column counts as ACTIVE.
     */
    public LDAPUserStatus getUserStatus(String userIDAttributeName, String uid) throws LDAPException {

        log.trace("Enter [getUserStatus]");

        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        try {

            log.debug(" username [" + uid + "]");

            // Null attributes make getKeys request only its default attributes, and processResults
            // then copies every returned attribute into the row, so the status column is present
            // whenever the entry has it; the username-only system property narrows them to the
            // user ID attribute, and the user then counts as ACTIVE.
            LDAPSearchResult result = retrieveUser(userIDAttributeName, uid, null, null);

            log.debug("# of users returned = " + result.getReturnCount());

            // Row values line up with the attribute names, so the index found here is also the
            // index into the user row. The literal name is tried when AD_STATUS is not among the
            // columns.
            int valueIndex = result.getAttributes().indexOf(LDAPUserDAO.AD_STATUS);
            if (valueIndex == -1) {
                valueIndex = result.getAttributes().indexOf("userAccountControl");
            }

            if (valueIndex == -1) {
                return LDAPUserStatus.ACTIVE;
            }

            log.debug("DN attribute located @ " + valueIndex + " index");
            // Only the first row is read; retrieveUser has already rejected results with more than
            // one distinct row.
            List<String> user = result.getUsers().get(0);

            String value = user.get(valueIndex);
            // A non-numeric status value throws NumberFormatException here, which the catch below
            // turns into INVALID_AUTH_REQUEST.
            int statusInt = Integer.parseInt(value);
            LDAPUserStatus status = LDAPCommonUtil.getLdapStatus(statusInt);

            log.debug("USER-STATUS = " + status);

            return status;

        } catch (Exception e) {
            // Parse errors, a missing row and other runtime failures in the block all surface as
            // INVALID_AUTH_REQUEST with the cause attached.
            throw new LDAPException(LDAPErrorList.INVALID_AUTH_REQUEST, e);
        } finally {
            log.trace("Exit [getUserStatus]");
        }

    }

    /**
     * Returns the user's DN and writes the user's status name under the key "STATUS" in userAttrs.
     * The DN comes from the AD_DN column, then the SUN_DN column, and only when neither column
     * exists is it built from userIDAttributeName, uid and the configured base DN; config is read
     * only in that last case.
     */
    public String getUserDn(LDAPConfiguration config, String userIDAttributeName, String uid, Map<String, String> userAttrs)
            throws LDAPException {

        log.trace("Enter [getUserDn]");
        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        try {

            // A null map is replaced by a local one, so the status is still computed but the
            // caller cannot see it.
            if (userAttrs == null) {
                userAttrs = new HashMap<String, String>();
            }

            log.debug(" username [" + uid + "]");

            LDAPSearchResult result = retrieveUser(userIDAttributeName, uid, null, null);

            log.debug("# of users returned = " + result.getReturnCount());
            // if no DN attribute is in the search result, the DN is built from the base DN
            int valueIndex = result.getAttributes().indexOf(LDAPUserDAO.AD_DN);
            String userDN = null;

            if (valueIndex == -1) {
                valueIndex = result.getAttributes().indexOf(LDAPUserDAO.SUN_DN);
                if (valueIndex == -1) {
                    String baseDN = config.getBaseDN();
                    // For example userIDAttributeName "uid", uid "u1" and base DN
                    // "dc=example,dc=com" give "uid=u1,dc=example,dc=com". The uid value is
                    // inserted as given, without DN escaping.
                    userDN = userIDAttributeName + "=" + uid + "," + baseDN;
                }

            }

            log.debug("DN attribute located @ " + valueIndex + " index");
            List<String> user = result.getUsers().get(0);
            String value = null;

            // valueIndex is -1 only on the built-DN path, so a found column always wins over the
            // built DN.
            if (valueIndex >= 0) {
                value = user.get(valueIndex);
            } else {
                value = userDN;
            }

            log.debug("USER-DN = " + value);

            // The same two status spellings as in getUserStatus are tried, and the index is read
            // from the same first row.
            valueIndex = result.getAttributes().indexOf(LDAPUserDAO.AD_STATUS);

            // status Active by default if the status property is not found.
            if (valueIndex == -1) {
                valueIndex = result.getAttributes().indexOf("userAccountControl"); // check in case the case is changed in openLdap

            }

            if (valueIndex == -1) {
                // With no status column the user is reported as ACTIVE, matching getUserStatus.
                userAttrs.put("STATUS", LDAPUserStatus.ACTIVE.name());
            } else {

                String statusValue = user.get(valueIndex);
                // A non-numeric status throws NumberFormatException, reported as
                // INVALID_AUTH_REQUEST below; the DN is then not returned either.
                int statusInt = Integer.parseInt(statusValue);

                userAttrs.put("STATUS", LDAPCommonUtil.getLdapStatus(statusInt).name());
            }

            log.debug("USER-STATUS = " + userAttrs.get("STATUS"));

            return value;

        } catch (Exception e) {
            throw new LDAPException(LDAPErrorList.INVALID_AUTH_REQUEST, e);
        } finally {
            log.trace("Exit [getUserDn]");
        }
    }

    /**
     * Builds the search base for an organisation. With relative true the name starts empty, which
     * ctx.search resolves as the context's own root; otherwise it starts from the context's full
     * DN. An OU=orgDN component is then added unless orgDN is null, empty, or already a substring
     * of the context DN.
     */
    public Name searchDn(String orgDN, boolean relative) throws NamingException {
        log.trace("Enter [searchDn] : orgDN = " + orgDN + ", relative = " + relative);
        DistinguishedName name = null;

        String base = nodeRef.getContextNode().getNameInNamespace();

        // Using names relative to the Context's own root
        if (relative) {
            name = new DistinguishedName();
        } else {
            name = new DistinguishedName(base);
        }

        if (orgDN != null && !"".equals(orgDN)) {
            // A plain substring test on the DN string: with base "dc=example,dc=com", orgDN
            // "sales" adds OU=sales, but orgDN "example" adds nothing because that text already
            // occurs in the base.
            if (!base.contains(orgDN)) {
                name.add("OU", orgDN);
            }
        }

        log.trace("Exit [searchDn] : DN = " + name);
        return name;
    }

    /**
     * Lists every user matching the criteria from the context root, with a wildcard match on the
     * user ID attribute when the criteria carry no LDAP search string.
     */
    public LDAPSearchResult getAllUsers(LDAPSearchCriteria criteria, String userIDAttributeName, String[] attributes)
            throws LDAPException {

        log.trace("Enter [getAllUsers]");
        log.debug("Search crit = " + criteria);

        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        // The blank value is encoded by WhitespaceWildcardsFilter as a bare wildcard, so the user
        // ID clause matches any entry that has the attribute rather than one user.
        LDAPSearchResult users = retrieveAllUsers(userIDAttributeName, " ", attributes, criteria, true, null, null);

        log.debug("Retrived users -> " + users);
        log.trace("Exit [getAllUsers]");
        return users;
    }

    /**
     * The search runs from OU=orgDN under the context root, as searchDn gives it.
     */
    public LDAPSearchResult getAllOrgUsers(String orgDN, String userIDAttributeName, LDAPSearchCriteria criteria, String[] attributes)
            throws LDAPException {

        log.trace("Enter [getAllOrgUsers]");
        log.debug("orgDN = " + orgDN + ", Search crit = " + criteria);

        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        // Same search as getAllUsers, started from the organisation's OU under the context root.
        LDAPSearchResult users = retrieveAllUsers(userIDAttributeName, " ", attributes, criteria, true, null, orgDN);
        log.trace("Exit [getAllOrgUsers]");
        return users;
    }

    /**
     * Collects attribute names of one schema class definition: its "may" values when may is true,
     * then its "must" values when must is true, then for each "sup" superclass the names of that
     * class read from the schema and gathered the same way. Names can repeat across the class
     * chain; callers remove duplicates.
     */
    private List<String> getAttributeList(DirContext schemaCtx, Attributes allattributes, boolean must, boolean may)
            throws NamingException {
        log.trace("Enter [getAttributeList]");
        List<String> attrlist = new ArrayList<String>();

        // Null input yields null rather than an empty list.
        if (allattributes == null)
            return null;

        // buf only builds the debug log text; it does not affect the returned list.
        StringBuffer buf = new StringBuffer();
        if (may) {
            Attribute optionalAttr = allattributes.get("may");

            if (optionalAttr != null) {
                NamingEnumeration nEnum = optionalAttr.getAll();
                buf.append("[optional] ");
                while (nEnum.hasMoreElements()) {
                    String token = (String) nEnum.nextElement();
                    attrlist.add(token);
                    buf.append(token + ",");
                }
                buf.append("\n");

            }
        }

        if (must) {
            Attribute mandatoryAttr = allattributes.get("must");

            if (mandatoryAttr != null) {
                NamingEnumeration nEnum = mandatoryAttr.getAll();
                buf.append("[mandatory] ");
                while (nEnum.hasMoreElements()) {
                    String token = (String) nEnum.nextElement();
                    attrlist.add(token);
                    buf.append(token + ",");
                }
                buf.append("\n");
            }
        }
        // Superclasses are followed whatever must and may say, so inherited names are gathered
        // with the same flags.
        Attribute superclz = allattributes.get("sup");
        if (superclz != null) {
            NamingEnumeration nEnum = superclz.getAll();

            buf.append("[super]");
            while (nEnum.hasMoreElements()) {
                String token = (String) nEnum.nextElement();
                buf.append(token + "\n");
                log.debug(buf.toString());

                // Superclass definitions are read by the same "ClassDefinition/<name>" path the
                // callers use for the starting class.
                Attributes superAttrs = schemaCtx.getAttributes("ClassDefinition/" + token);

                // A superclass with no definition ends the walk there, returning the names
                // gathered so far; later superclasses in this loop are not visited.
                if (superAttrs == null)
                    return attrlist;

                // Recursion continues up the chain until a class has no "sup" attribute.
                attrlist.addAll(getAttributeList(schemaCtx, superAttrs, must, may));
            }
        }
        log.trace("Exit [getAttributeList]");
        return attrlist;
    }

    /**
     * Lists the optional ("may") attribute names, inherited ones included, of the schema class and
     * of SecurityPrincipal, removes duplicates, adds createtimestamp and modifytimestamp, and
     * returns them sorted.
     */
    public List<String> getMandatoryAttributes(String repositoryName, String schema) throws LDAPException {
        log.trace("Enter [getMandatoryAttributes] : schema = " + schema);
        List<String> alist = new ArrayList<String>();

        DirContext schemaCtx = null;
        DirContext ctx = null;
        try {

            // The environment is copied so that removing the object factory setting does not
            // change the shared node context.
            Hashtable env = (Hashtable) nodeRef.getContextNode().getEnvironment().clone();
            // "java.naming.factory.object" is Context.OBJECT_FACTORIES, so the new context is
            // created without the node's object factories.
            env.remove("java.naming.factory.object");

            // A separate context is opened for the schema read and closed in the finally block,
            // leaving the node context open.
            ctx = new InitialLdapContext(env, null);

            // The empty name asks for the directory's schema root, under which class definitions
            // sit at "ClassDefinition/<name>".
            schemaCtx = ctx.getSchema("");

            Attributes allattributes = schemaCtx.getAttributes("ClassDefinition/" + schema);

            // must false and may true: only optional attribute names are gathered.
            alist.addAll(getAttributeList(schemaCtx, allattributes, false, true));

            // Attributes of the SecurityPrincipal class, if the directory defines it
            try {
                Attributes securityAttrs = schemaCtx.getAttributes("ClassDefinition/SecurityPrincipal");
                // A directory without a SecurityPrincipal class throws NamingException here; it is
                // logged and the list keeps only the schema's own names.
                alist.addAll(getAttributeList(schemaCtx, securityAttrs, false, true));
            } catch (NamingException e) {
                log.error("SecurityPrincipal not bound in this instance of LDAP");
            }

            // remove duplicates and add the default attributes
            Set<String> s = new HashSet<String>();
            // The HashSet removes duplicates but loses order; the sort below restores a fixed
            // alphabetical order.
            s.addAll(alist);
            alist.clear();
            alist.addAll(s);
            // The two timestamps are added after de-duplication, in lowercase.
            alist.add("createtimestamp");
            alist.add("modifytimestamp");

            Collections.sort(alist);

        } catch (NamingException e) {
            // A set schemaCtx means the class lookup failed, so the schema is named. Otherwise the
            // context could not be opened and repositoryName is named.
            if (schemaCtx != null) {
                throw new LDAPException(LDAPErrorList.CONTEXT_ERR, new String[] { schema }, e);
            }
            throw new LDAPException(LDAPErrorList.CONTEXT_ERR, new String[] { repositoryName }, e);
        } catch (Exception e) {
            // Any other failure, such as a runtime error from getAttributeList, is reported as
            // INVALID_AUTH_REQUEST.
            throw new LDAPException(LDAPErrorList.INVALID_AUTH_REQUEST, e);
        } finally {
            // Both contexts are closed on every path; closeContext ignores nulls and only logs
            // close errors.
            closeContext(schemaCtx);
            closeContext(ctx);
        }

        log.trace("Exit [getMandatoryAttributes]");
        return alist;

    }

    /**
     * Like getMandatoryAttributes but gathers both mandatory and optional names, and tries twice
     * to reach the schema: first with the node's provider URL, then with the base DN removed from
     * it. A missing schema class fails at once with SCHEMA_MISSING_ERR; failing to open a schema
     * context on both tries gives CONTEXT_ERR.
     */
    public List<String> getRepositoryAttributes(String repositoryName, String schema) throws LDAPException {

        log.trace("Enter [getRepositoryAttributes] : schema = " + schema);
        List<String> alist = new ArrayList<String>();
        // Turns false as soon as a schema context is open, so only a failure before that point can
        // cause a second pass.
        boolean getSchemaException = true;
        // Incremented in the loop test, so it is 1 inside the first attempt and 2 inside the
        // second; the test fails on a third pass.
        int getSchemaAttempt = 0;

        // Using a flag "getSchemaException" to distinguish between a missing schema and a failure to get the schema context.
        while (getSchemaException && getSchemaAttempt++ < 2) {
            DirContext schemaCtx = null;
            DirContext ctx = null;
            try {

                Hashtable env = (Hashtable) nodeRef.getContextNode().getEnvironment().clone();
                // remove the baseDN only if more than one attempts made
                if (getSchemaAttempt == 2) {
                    // try removing baseDN part of the context url
                    String url = (String) env.get(Context.PROVIDER_URL);
                    Pattern p = Pattern.compile("/{1,}");
                    String[] sp = p.split(url);

                    String newurl = sp[0] + "//" + sp[1];

                    log.debug("Provider URL without BaseDN " + newurl);
                    env.put(Context.PROVIDER_URL, newurl);

                }
                // The environment is logged with the credentials value masked.
                Enumeration en = env.keys();

                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    Object value = Context.SECURITY_CREDENTIALS.equals(key) ? "******" : env.get(key);
                    log.debug("LDAP Details " + key + " : " + value);
                }

                // Same object factory removal as in getMandatoryAttributes, applied to this
                // attempt's copy.
                env.remove("java.naming.factory.object");

                ctx = new InitialLdapContext(env, null);
                schemaCtx = ctx.getSchema("");
                // reset the exception flag.
                getSchemaException = false;

                // Reached only with an open schema context, so a NamingException from here on
                // means the class itself is missing.
                Attributes allattributes = schemaCtx.getAttributes("ClassDefinition/" + schema);

                // must and may both true: mandatory and optional names, inherited ones included.
                alist.addAll(getAttributeList(schemaCtx, allattributes, true, true));

                // Attributes of the SecurityPrincipal class, if the directory defines it
                try {
                    Attributes securityAttrs = schemaCtx.getAttributes("ClassDefinition/SecurityPrincipal");
                    // Only logs the schema class's own definition attributes; the
                    // SecurityPrincipal names are added afterwards.
                    NamingEnumeration<String> ids = allattributes.getIDs();
                    log.debug("Attibutes #######################");

                    for (; ids.hasMoreElements();) {
                        log.debug(">>>>>>  " + allattributes.get(ids.next()));
                    }
                    log.debug("End of Attibutes #######################");
                    alist.addAll(getAttributeList(schemaCtx, securityAttrs, true, true));
                } catch (NamingException e) {

                    // A missing SecurityPrincipal class is logged and skipped.
                    log.debug("SecurityPrincipal not bound in this instance of LDAP");
                }

                // remove duplicates and add the default attributes
                Set<String> s = new HashSet<String>();
                s.addAll(alist);
                alist.clear();
                alist.addAll(s);

                // The checks are case-sensitive: a name spelled exactly "createTimeStamp"
                // suppresses the lowercase entry, but any other spelling does not.
                if (!alist.contains("createTimeStamp")) {
                    alist.add("createtimestamp");
                }
                if (!alist.contains("modifyTimeStamp")) {
                    alist.add("modifytimestamp");
                }

                // Sorted in String order, so uppercase-led names come before lowercase-led ones.
                Collections.sort(alist);

            } catch (NamingException e) {
                log.debug("LDAP Exception getting schema attributes " + e);
                // A set schemaCtx means the context opened and the class lookup failed, so the
                // schema name is reported and no retry follows.
                if (schemaCtx != null) {
                    log.error("Schema '" + schema + "' does not exist in LDAP");
                    // set the flag in order to break security check attempt.
                    getSchemaException = false;
                    throw new LDAPException(LDAPErrorList.SCHEMA_MISSING_ERR, new String[] { schema }, e);
                }
                // The schema context failed to open on the second attempt too, so the repository
                // is reported.
                if (getSchemaAttempt >= 2) {
                    throw new LDAPException(LDAPErrorList.CONTEXT_ERR, new String[] { repositoryName }, e);
                }
                // re initialize and go for it again
                log.debug("Got exception retrieving schema context with BaseDN");
                log.debug("Trying to get schema context without BaseDN");

            } catch (Exception e) {
                // Any non-naming failure ends the loop at once.
                log.debug("LDAP Exception getting schema attributes " + e);
                // set the flag in order to break security check attempt.
                getSchemaException = false;
                throw new LDAPException(LDAPErrorList.INVALID_AUTH_REQUEST, e);
            } finally {
                // Each attempt closes its own contexts before the next one starts.
                closeContext(schemaCtx);
                closeContext(ctx);
            }
        }
        // end the while loop
        log.trace("Exit [getRepositoryAttributes]");
        // alist is filled only by a successful attempt; a failed one throws before reaching here.
        return alist;

    }

    /**
     * Sets statusAttributeName to the decimal form of status on every entry under the organisation
     * whose userIDAttributeName equals userIDValue, and returns how many entries were changed.
     */
    public int updateUserStatus(String userIDAttributeName, String userIDValue, String orgname, String statusAttributeName,
            int status) throws LDAPException {

        log.trace("Enter [updateUserStatus] : userIDAttrName = " + userIDAttributeName + ", userID = " + userIDValue
                + ", orgName = " + orgname + ", statusAttrName = " + statusAttributeName + ", status = " + status);
        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        try {
            // The relative base keeps both the search and the modify names relative to the node
            // context.
            Name name = searchDn(orgname, true);
            DirContext ctx = nodeRef.getContextNode();
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // EqualsFilter escapes filter special characters in userIDValue, so the value is
            // matched literally.
            NamingEnumeration<SearchResult> users = ctx.search(name, new EqualsFilter(userIDAttributeName, userIDValue).encode(), controls);
            int count = 0;
            // count rises after each successful modification, so it equals the number of entries
            // changed; a failure stops the loop and throws.
            for (; users.hasMore(); count++) {
                // the entry's DN relative to the context's base DN
                Name dn = new LdapName(users.next().getNameInNamespace()).getSuffix(new LdapName(ctx.getNameInNamespace()).size());
                // REPLACE_ATTRIBUTE replaces all values of the attribute with the single new one,
                // creating it if absent.
                ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(statusAttributeName, String.valueOf(status)));
            }
            log.trace("Exit [updateUserStatus]");
            return count;
        } catch (NamingException e) {
            // Search and modify failures alike are reported as INVALID_ORG_INPUT naming the
            // organisation.
            throw new LDAPException(LDAPErrorList.INVALID_ORG_INPUT, new String[] { orgname }, e);
        }
    }

    /**
     * Exact-match lookup of one user under OU=orgDN, as searchDn gives it. The count limit of 1
     * applies only without redirection. More than one row is an error only if the rows differ.
     */
    public LDAPSearchResult retrieveUser(String userIDAttributeName, String userIDValue, String orgDN, String[] attributes)
            throws LDAPException {

        log.trace("Enter [retrieveUser]");
        // Arguments for the SEARCH_RETURNED_MORE_ERR message: the method name and the expected
        // count.
        String[] vars = { "retrieveUser", "1" };

        log.debug("userIDAttrName = " + userIDAttributeName + ", userID = " + userIDValue + ", orgName = " + orgDN);
        if (userIDAttributeName == null) {
            throw new LDAPException(LDAPErrorList.USERIDENTIFIER_MISSING_ERROR);
        }

        // wildcardsearch false gives an exact EqualsFilter clause; max 1 becomes the server count
        // limit when no redirection is set.
        LDAPSearchResult result = retrieveAllUsers(userIDAttributeName, userIDValue, attributes, null, false, 1, orgDN);
        log.debug("User result  = [" + result + "]");
        if (result.getReturnCount() > 1) {
            // Several identical rows, as redirection yields when groups name the same entry, count
            // as one user.
            int count = getCountAfterFilteringDuplicates(result);

            if (count > 1) {
                log.error("Search results returned more values [retrieveUser]");
                // A result with no rows never gets here; retrieveAllUsers has already thrown
                // USER_NOT_RETRIEVED for it.
                throw new LDAPException(LDAPErrorList.SEARCH_RETURNED_MORE_ERR, vars);
            }
        }

        log.trace("Exit [retrieveUser]");

        return result;
    }

    /**
     * Counts the distinct rows of a result, comparing rows with List.equals, so two rows match
     * only if every column value matches in order. For example rows [a, b], [a, b] and [a, c]
     * count as 2. A null result gives 0, and so does a result whose user list is null.
     */
    private Integer getCountAfterFilteringDuplicates(LDAPSearchResult result) {
        int count = 0;
        if (result != null) {

            List<List<String>> filteredUsers = new ArrayList<List<String>>();
            count = result.getReturnCount();
            List<List<String>> users = result.getUsers();
            if (users != null) {
                Iterator<List<String>> iterator = users.iterator();
                while (iterator.hasNext()) {
                    List<String> userAttributes = iterator.next();
                    // contains scans the kept rows each time, so the cost grows with the square of
                    // the row count.
                    if (!filteredUsers.contains(userAttributes)) {
                        filteredUsers.add(userAttributes);
                    }
                }
            }
            return filteredUsers.size();

        }
        return count;
    }

    /**
     * Builds the search filter string. The OR filter gets the group object classes when both
     * redirect settings are set, and a user ID clause only when the criteria carry no LDAP search
     * string; a non-empty search string is then ORed in as raw text.
     */
    private String getFilterString(String userIDAttributeName, String userIDValue, LDAPSearchCriteria criteria,
            boolean wildcardsearch) {
        OrFilter of = new OrFilter();

        // if redirection is used, we will be getting groups anyway.
        // We are using it to get the groups and then identify if users are part of the group and can be skipped. Hence
        // ldap search cannot be used
        if (redirectAttribute != null && redirectSchema != null) {
            Filter groupFilter = new EqualsFilter("objectclass", "group");
            Filter groupOfNamesFilter = new EqualsFilter("objectclass", "groupOfNames");
            Filter groupOfUniqueNamesFilter = new EqualsFilter("objectclass", "groupOfUniqueNames");
            of.or(groupFilter);
            of.or(groupOfNamesFilter);
            of.or(groupOfUniqueNamesFilter);

        }

        // Without a criteria search string, match on the user ID attribute
        if (criteria == null || criteria.getLdapSearchString() == null) {
            if (wildcardsearch) {
                // Wildcard clause, used by the list methods, which pass a single space as the
                // value.
                of.or(new WhitespaceWildcardsFilter(userIDAttributeName, userIDValue));
            } else {
                // Exact clause, used by retrieveUser; EqualsFilter escapes the value.
                of.or(new EqualsFilter(userIDAttributeName, userIDValue));
            }
        }

        String filterString = of.toString();

        // A null criteria and a null search string both give "", so the string is appended only
        // when it has content.
        String criteriaString = criteria != null ? (criteria.getLdapSearchString() != null ? criteria.getLdapSearchString() : "")
                : "";

        if (!"".equals(criteriaString)) {
            // The criteria string is inserted verbatim, so it must be a complete parenthesised
            // filter: "(mail=a*)" gives "(|", the OR filter text, "(mail=a*)" and ")". An empty
            // non-null search string adds neither the user ID clause nor anything here, leaving
            // only the group clauses, if any.
            filterString = "(|" + filterString + criteriaString + ")";
        }

        log.debug("Filter String = " + filterString);
        return filterString;
    }

    /**
     * Subtree search returning the given attribute names; a null array leaves the SearchControls
     * default, which returns all attributes.
     */
    private SearchControls getSearchControls(LDAPSearchCriteria criteria, String[] attributes) {
        SearchControls controls = new SearchControls();

        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        if (attributes != null) {
            log.debug("Returning Attributes = " + attributes.length);
            controls.setReturningAttributes(attributes);
        }

        return controls;
    }

    // NOTE: Use of query filter to perform user status check in the DAO will affect the count of records performed.
    // The results may be less if status is not active.
    private void processResults(LDAPSearchCriteria criteria, LDAPSearchResult result, List<SearchResult> searchResults,
            String[] attributes) throws NamingException, LDAPException {

        // Turns one page of entries into rows: each entry becomes a map from attribute ID to one
        // string value, entries whose status the criteria exclude are left out, and the maps are
        // merged into result through convertFromMap. The input list is emptied afterwards so the
        // caller reuses it for the next page.
        log.trace("Enter [processResults]");

        log.debug("Processing Search Results returned of size '" + searchResults.size() + "'");
        // An empty page returns before touching result, so a search whose pages are all empty
        // leaves the user list null, which retrieveAllUsers reports as USER_NOT_RETRIEVED.
        if (searchResults.size() == 0)
            return;
        int count = 0;
        ArrayList<HashMap<String, String>> retlist = null;

        if (searchResults.size() > 0) {
            retlist = new ArrayList<HashMap<String, String>>();
            // retlist exists only for a non-empty page, which the early return guarantees.
            retlist.ensureCapacity(searchResults.size());
        }

        Attribute attr;
        for (SearchResult sr : searchResults) {
            log.trace("Search Result processing (" + count++ + ")");
            Attributes attrs = sr.getAttributes();
            // The SUN_DN key gets the entry's full name first; a requested or returned attribute
            // with the same ID overwrites it below, with null if requested but absent.
            HashMap<String, String> valueMap = new HashMap<String, String>();

            // Add the 'Full Name' of the object to the return attributes
            valueMap.put(LDAPUserDAO.SUN_DN, sr.getNameInNamespace());

            // process status of result based on criteria
            boolean skip = false;
            if (criteria != null) {

                // Rows are dropped by status only when the criteria name a status attribute and a
                // status list and give a positive limit. An entry without that attribute is kept. A
                // non-integer status throws NumberFormatException.
                String statusAttribute = criteria.getStatusAttribute();
                List<LDAPUserStatus> allowedStatus = criteria.getStatusList();

                int limit = criteria.getSearchLimitCount();

                // only check for status if the criteria is set
                if (statusAttribute != null && allowedStatus != null && limit > 0) {

                    attr = attrs.get(statusAttribute);

                    if (attr != null) {
                        String value = (String) attr.get();

                        int st = Integer.parseInt(value);
                        LDAPUserStatus ldapStatus = LDAPCommonUtil.getLdapStatus(st);

                        if (!allowedStatus.contains(ldapStatus)) {
                            skip = true;
                        }

                    }

                }
            }
            if (skip == false) {

                // With requested attributes each requested ID becomes a key whether present or
                // not; an absent attribute maps to null, so every row has the same keys.
                if (attributes != null) {
                    for (String attrID : attributes) {
                        attr = attrs.get(attrID);
                        if (attr != null) {
                            // Attribute.get() gives one value, so a multi-valued attribute
                            // contributes only that value.
                            String value = String.valueOf(attr.get());
                            log.debug("Attr [" + attrID + "] has Value [" + value + "]");
                            if (value == null) {
                                valueMap.put(attrID, LDAPConfigConstants.LDAP_FAULT_STRING);
                            } else {
                                valueMap.put(attrID, value);
                            }
                        } else {
                            valueMap.put(attrID, null);
                        }
                    }
                } else {
                    log.trace("Attributes not specified for search");
                    // get all attributes returned in a dynamic manner
                    NamingEnumeration<String> aids = attrs.getIDs();

                    // Without requested attributes the row holds whatever the server returned,
                    // which getKeys limits to its default list.
                    while (aids.hasMoreElements()) {
                        String id = aids.nextElement();
                        Attribute idAttr = attrs.get(id);
                        String value = String.valueOf(idAttr.get());
                        valueMap.put(id, value);
                    }
                }

                retlist.add(valueMap);
            }
        }

        // A page whose entries were all skipped still gets an empty user list here, so no
        // USER_NOT_RETRIEVED follows for it.
        if (result.getUsers() == null) {
            ArrayList<List<String>> users = new ArrayList<List<String>>(retlist.size());
            result.setUsers(users);
        }

        result.convertFromMap(retlist);
        // Clearing the caller's list empties finalResult in retrieveAllUsers, so each page's
        // entries are converted only once.
        searchResults.clear();

        if (callback != null) {
            // The callback gets the same result object for every page and processes it before
            // result.clear() runs, so rows reach the callback page by page.
            callback.init(result);
            log.debug("Callback processor initialized. Processing results");
            callback.process();

            // clearing the processed results
            log.debug("Clearing LDAP results set in callback");
            result.clear();
        }

        log.trace("Exit [processResults]");

    }

    /**
     * Builds the attribute IDs sent to the server: the caller's IDs, then AD_STATUS, AD_DN, SUN_DN
     * and "uid", then the redirect attribute if set, and "objectclass" last. For example ["mail"]
     * with redirect "member" gives [mail, AD_STATUS, AD_DN, SUN_DN, uid, member, objectclass],
     * seven slots in all.
     */
    private String[] getKeys(String[] returnAttributes) {
        int redirectIndexCount = 0;
        if (redirectAttribute != null) {
            redirectIndexCount = 1;
        }
        String objectclass = "objectclass";
        String[] attribnames;
        /*
         * if returnattributes is not null(as given in search request) then attribnames will have the attributes of returnattributes
         * followed by the default attributes. if it is null the attribnames will have only the default attributes
         */
        if (returnAttributes != null) {
            // Size is the caller's count plus the four defaults, one slot for the redirect
            // attribute if set, and one for objectclass.
            attribnames = new String[returnAttributes.length + 4 + redirectIndexCount + 1];
            int i;
            for (i = 0; i < returnAttributes.length; i++) {
                attribnames[i] = new String();
                attribnames[i] = returnAttributes[i];
                log.debug("Return Attribute:" + attribnames[i]);
            }
            attribnames[i] = LDAPUserDAO.AD_STATUS;
            attribnames[i + 1] = LDAPUserDAO.AD_DN;
            attribnames[i + 2] = LDAPUserDAO.SUN_DN;
            attribnames[i + 3] = "uid";

            // objectclass is always requested so checkForGroup can read it from every entry.
            attribnames[attribnames.length - 1] = objectclass;
            log.debug("Return Attribute for user status:" + attribnames[i]);
        } else {
            // With no caller IDs the layout is AD_STATUS, AD_DN, SUN_DN, uid, then the optional
            // redirect slot and objectclass.
            attribnames = new String[4 + redirectIndexCount + 1];
            int i = 0;
            attribnames[i] = LDAPUserDAO.AD_STATUS;
            attribnames[i + 1] = LDAPUserDAO.AD_DN;
            attribnames[i + 2] = LDAPUserDAO.SUN_DN;
            attribnames[i + 3] = "uid";
            attribnames[attribnames.length - 1] = objectclass;
        }

        // One more attribute(Group) is added for redirection.
        if (redirectIndexCount == 1) {
            // The slot before objectclass exists only when redirectAttribute is set, so it is
            // never left null.
            attribnames[attribnames.length - 2] = redirectAttribute;
        }

        return attribnames;

    }

    /**
     * Comma-separated object class names that checkForGroup does not treat as groups; split
     * without trimming and matched case-sensitively, so "a, b" holds "a" and " b".
     */
    private String custObjExceptionList;

    /**
     * Takes effect on the next search; a null redirectAttribute turns redirection off whatever
     * redirectSchema holds.
     */
    public void setRedirectParams(String redirectAttribute, String redirectSchema) {
        this.redirectAttribute = redirectAttribute;
        this.redirectSchema = redirectSchema;

    }

    public void setCustObjExceptionList(String custObjExceptionList) {
        this.custObjExceptionList = custObjExceptionList;
    }

    /**
     * To identify if users are part of the group and can be skipped.
     *
     * @param attributes
     * @return true if an objectclass value contains "group" and is not in the exception list
     * @throws NamingException
     */
    private boolean checkForGroup(Attributes attributes, List<String> custGrpExceptionList) throws NamingException {
        Attribute attrib = attributes.get("objectclass");

        if (attrib != null) {
            NamingEnumeration enums = attributes.get("objectclass").getAll();
            while (enums.hasMoreElements()) {
                String objClass = (String) enums.nextElement();
                // The "group" test ignores case, so "groupOfNames" and "posixGroup" both count,
                // while exception list entries must match the class name exactly, case included.
                if ((objClass.toLowerCase().contains("group"))
                        && (custGrpExceptionList == null || !custGrpExceptionList.contains(objClass))) {
                    log.debug("Removing Group from the search result");
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Records the entry's DN in lowercase in userentries, so DNs differing only in case are stored
     * once.
     */
    private void addEntryDn(SearchResult sr, TreeSet<String> userentries) throws NamingException {
        String entryDn = null;
        Attribute attr = null;
        try {
            // entryDN obtained here will be fully qualified
            entryDn = sr.getNameInNamespace();
        } catch (UnsupportedOperationException e) {
            // getNameInNamespace throws UnsupportedOperationException when the result carries no
            // full name; the DN is then taken from the AD_DN attribute, or else the SUN_DN
            // attribute.
            log.debug(e.getLocalizedMessage());
            // If not found fetch entryDn from the attributes
            attr = sr.getAttributes().get(LDAPUserDAO.AD_DN); // for windows
            if (attr == null) {
                attr = sr.getAttributes().get(LDAPUserDAO.SUN_DN); // for openldap
            }
            if (attr != null) {
                entryDn = (String) attr.get();
            }
        }
        // An entry with neither a full name nor a DN attribute is not recorded.
        if (entryDn != null) {
            String canonEntry = entryDn.toLowerCase();
            if (!userentries.contains(canonEntry)) {
                userentries.add(canonEntry);
            }
        }

    }

    /**
     * Runs a paged subtree search from OU=orgDN under the node context's root (the root itself for
     * a null or empty orgDN) and returns the rows built by processResults. With a redirect
     * attribute, matching groups are not returned themselves; the entries their redirect values
     * name are looked up one by one and collected instead. Failures surface as LDAPException.
     */
    private LDAPSearchResult retrieveAllUsers(String userIDAttributeName, String userIDValue, String[] attributes,
            LDAPSearchCriteria criteria, boolean wildcardsearch, Integer max, String orgDN) throws LDAPException {

        // Four stages follow: build filter and returning attributes, open the redirect context if
        // needed, page through the search expanding groups, then check that rows were produced.
        log.trace("Enter [retrieveAllUsers]");
        log.debug("userIDAttributeName = " + userIDAttributeName + ",userIDValue = " + userIDValue + ",criteria = " + criteria);

        // The filter is also used for every redirect lookup below, so a named entry is returned
        // only if it matches the filter too.
        String filterString = getFilterString(userIDAttributeName, userIDValue, criteria, wildcardsearch);

        // With this system property set to "true", only the user ID attribute is requested and
        // kept in the rows, whatever the caller asked for.
        String retrieveUserNameOnly = System.getProperty("com.quateren.ldap.migration.usernameonly");
        if (retrieveUserNameOnly != null && retrieveUserNameOnly.equalsIgnoreCase("true")) {
            // User specifc attributes are selected
            attributes = new String[] { userIDAttributeName };
        }
        // The server gets getKeys' defaults as well, while processResults still shapes rows from
        // attributes.
        String[] returnAttrs = getKeys(attributes);

        SearchControls controls = getSearchControls(criteria, returnAttrs);
        // max is non-null only from retrieveUser, which passes 1.
        if (max != null && redirectAttribute == null) {
            controls.setCountLimit(max);
        }

        // A positive count from the criteria replaces the default; zero or negative keeps it.
        long limit = LDAPUserDAOImpl.SEARCH_MAX_LIMIT;

        // determine the maximum size based on the criteria
        if (criteria != null) {
            if (criteria.getSearchLimitCount() > 0) {
                limit = criteria.getSearchLimitCount();
            }
        }

        log.debug("Search limit set to - " + limit);

        LDAPSearchResult result = new LDAPSearchResult();
        LdapContext ctx = (LdapContext) nodeRef.getContextNode();
        // Filled only when redirecting, as a copy of the node environment, so the provider URL can
        // change without touching the node context.
        Hashtable newEnv = new Hashtable();

        DirContext newctx = null;

        try {
            // Redirect values are full DNs, so they are searched on a second context whose
            // provider URL has the base DN removed. If creating it fails, the search fails with
            // CONTEXT_ERR.
            if (redirectAttribute != null) {

                // if the redirection is required, then create the context without the base dn

                newEnv.putAll(ctx.getEnvironment());

                String url = (String) newEnv.get(Context.PROVIDER_URL);
                Pattern p = Pattern.compile("/{1,}");

                String sp[] = p.split(url);
                String newurl = sp[0] + "//" + sp[1];

                log.debug(newurl);
                newEnv.put(Context.PROVIDER_URL, newurl);
                log.debug("Initializing new LDAP Context");
                newctx = new InitialLdapContext(newEnv, null);
                log.debug("New LDAP Context Initialized");

            }

        } catch (NamingException e) {
            log.error("Failed to Initialize New LDAP Context'" + e.getLocalizedMessage());
            throw new LDAPException(LDAPErrorList.CONTEXT_ERR, e);
        }

        // A null cookie asks for the first page; after each page the server's cookie replaces it,
        // and a null one ends the loop.
        byte[] cookie = null;
        // Counts pages processed, for the limit check only.
        int pageiterations = 1;

        log.debug("Redirect Attribute '" + redirectAttribute + "' & Redirect schema '" + redirectSchema + "'");
        try {

            // The first page request is non-critical, so a server without paged-results support
            // can still answer, ignoring the control.
            PagedResultsControl reqControl = new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL);
            // LdapContext request controls stay on the node context for later operations on it
            // until replaced.
            ctx.setRequestControls(new Control[] { reqControl });

            NamingEnumeration<SearchResult> answers = null;

            // Entries to be turned into rows for the current page; processResults empties it.
            ArrayList<SearchResult> finalResult = new ArrayList<SearchResult>(LDAPUserDAOImpl.ARRAY_INIT_SIZE);

            // Work queue: the page's entries first, then referenced groups or redirecting entries
            // appended during expansion.
            ArrayList<SearchResult> allresults = new ArrayList<SearchResult>(LDAPUserDAOImpl.ARRAY_INIT_SIZE);
            TreeSet<String> userentries = new TreeSet<String>();
            String custGroupObjArray[] = null;
            List<String> custGroupList = null;

            // The exception list is split once per search and shared by all group checks.
            if (custObjExceptionList != null && !custObjExceptionList.isEmpty()) {
                custGroupObjArray = custObjExceptionList.split(",");
                custGroupList = Arrays.asList(custGroupObjArray);
            }

            do {
                // Set base to the organization's DN relative to the context
                answers = ctx.search(searchDn(orgDN, true), filterString, controls);

                int idx = 0;

                // The whole page is read into the queue before any expansion starts.
                while (answers.hasMoreElements()) {
                    if (idx > ARRAY_INIT_SIZE && (idx % 1000 == 0)) {
                        allresults.ensureCapacity(allresults.size() + 1000);
                    }
                    allresults.add(answers.next());
                    idx++;
                }

                idx = 0;

                log.debug("Initial search returned '" + allresults.size() + "' results");

                // The queue is processed from its head until empty; entries appended during
                // expansion are handled in the same pass, so nested groups are expanded too.
                while (allresults.size() > 0) {

                    SearchResult sr = allresults.get(0);

                    Attributes attrs = sr.getAttributes();

                    // An entry whose redirect attribute came back with no values may hold them
                    // under an Active Directory range ID instead; findADRangeAttrAndReplace moves
                    // them into the plain attribute.
                    if (redirectAttribute != null && attrs.get(redirectAttribute) != null
                            && attrs.get(redirectAttribute).size() == 0) {
                        // Open LDAP returns the attribute name but empty values
                        // AD returns different attribute name - member;range=0-*
                        log.debug("Redirect Attribute is set but no values found. Check if it returned Range attribute instead as in AD");
                        // attrs may be replaced by attributes read again from the directory, while
                        // sr keeps the attributes it was returned with for finalResult.
                        attrs = findADRangeAttrAndReplace(attrs, newctx, sr.getNameInNamespace(), filterString, controls);

                    }

                    NamingEnumeration<String> keys = attrs.getIDs();

                    // Decided before expansion: a group entry is expanded but not itself kept.
                    boolean remove = checkForGroup(attrs, custGroupList);
                    while (keys.hasMore()) {
                        String id = keys.next();

                        // newctx is non-null whenever redirectAttribute is set, since a failure to
                        // create it throws earlier.
                        if (redirectAttribute != null && redirectAttribute.equals(id) && newctx != null) {

                            log.debug("Node contains redirection-search-attribute '" + id + "'");

                            try {

                                NamingEnumeration enums = attrs.get(id).getAll();

                                while (enums.hasMoreElements()) {

                                    String redirectionValue = enums.nextElement().toString();

                                    // Each value is used as a DN and fetched with an object-scope
                                    // search, so only that one entry is examined, with the same
                                    // returning attributes as the main search.
                                    SearchControls innercontrols = new SearchControls();
                                    innercontrols.setReturningAttributes(returnAttrs);
                                    innercontrols.setSearchScope(SearchControls.OBJECT_SCOPE);

                                    NamingEnumeration<SearchResult> res = null;

                                    // on the first failure retry once with whitespace trimmed from the DN components
                                    boolean retry = false;
                                    while (true) {

                                        try {
                                            log.debug("Searching for redirect attributes");
                                            res = newctx.search(redirectionValue, filterString, innercontrols);

                                            // A successful search clears retry so the loop ends
                                            // below.
                                            retry = false;

                                            log.debug("redirect Search Completed");

                                        } catch (NamingException e) {

                                            log.debug("Node not found '" + e.getLocalizedMessage());

                                            if (retry == false) {
                                                retry = true;
                                                // Components are split on every comma and trimmed
                                                // only when they and the next part both contain "=".
                                                // For example "cn=A , ou=B" becomes "cn=A,ou=B",
                                                // while in "cn=A\, B,ou=C" the part " B" holds no
                                                // "=" and stays as is, giving "cn=A\, B,ou=C" back.
                                                String[] dns = redirectionValue.split(",");
                                                redirectionValue = "";
                                                for (int dni = 0; dni < (dns.length - 1); dni++) {
                                                    String dn = dns[dni];
                                                    if (dn.contains("=") && dns[dni + 1].contains("=")) {
                                                        redirectionValue = redirectionValue + dn.trim() + ",";
                                                    } else {
                                                        redirectionValue = redirectionValue + dn + ",";
                                                    }

                                                }
                                                // The last component has no successor, so only its
                                                // own "=" is checked.
                                                String dn = dns[dns.length - 1];
                                                if (dn.contains("=")) {
                                                    redirectionValue = redirectionValue + dn.trim();
                                                } else {
                                                    redirectionValue = redirectionValue + dn;
                                                }
                                            } else {
                                                // The second failure gives up on this value; res
                                                // stays null, so nothing is added for it.
                                                break;
                                            }

                                        }

                                        if (retry == false) {
                                            break;
                                        }
                                    }

                                    // Only the first answer is used, and the enumeration is then
                                    // closed.
                                    if (res != null && res.hasMoreElements()) {
                                        SearchResult sres = res.nextElement();

                                        res.close();

                                        Attributes redirectNodeAttrs = sres.getAttributes();

                                        log.debug("CN = '" + sres.getName() + "'");

                                        redirectNodeAttrs.getIDs();

                                        // a referenced node that is neither redirecting nor a group is added to the final result;
                                        // otherwise it is queued to be processed like the other search results

                                        if (redirectNodeAttrs.get(redirectAttribute) == null
                                                && checkForGroup(redirectNodeAttrs, custGroupList) == false) {
                                            // Its DN also goes into userentries.
                                            finalResult.add(sres);
                                            addEntryDn(sres, userentries);
                                        } else {
                                            // When this queued entry reaches the head it is
                                            // expanded in turn, and kept only if it is not a
                                            // group.
                                            allresults.add(sres);
                                        }

                                    }

                                }

                            } catch (NamingException e) {
                                // Any other naming failure while walking the values stops
                                // expansion of the rest of this attribute's values, not the
                                // search.
                                log.warn("Unable to search node from redirect attribute '" + e.getLocalizedMessage() + "'");
                            }

                        }
                    }

                    // Closing the ID enumeration is best effort; a failure is only logged.
                    try {

                        if (keys != null) {
                            keys.close();
                        }

                    } catch (Exception ex) {

                        log.warn("Unable to close keys enumeration.");
                        log.debug(ex.getLocalizedMessage(), ex);

                    }

                    // done with the first result - remove it out of the list
                    allresults.remove(0);

                    // Past ARRAY_INIT_SIZE processed entries, every 1000th one trims the queue and
                    // reserves room in finalResult.
                    if (idx > ARRAY_INIT_SIZE && (idx % 1000 == 0)) {
                        allresults.trimToSize();
                        finalResult.ensureCapacity(finalResult.size() + 1000);
                    }

                    // Non-group entries are kept, including ones whose redirect values were also
                    // expanded.
                    if (remove == false) {
                        finalResult.add(sr);
                        addEntryDn(sr, userentries);
                    }

                    idx++;
                }

                // process the paged results
                processResults(criteria, result, finalResult, attributes);

                // check if we processed n pages return result if exceeds
                int returnCount = result.getReturnCount();

                // limit is always positive here, being the default or a positive criteria count,
                // so this block runs on every page.
                if (limit > 0) {

                    // Returns early once more pages than the limit covers have been read and the
                    // rows exceed it; rows are not cut to the limit. For example limit 600: after
                    // page 1, 600 < 500 fails; after page 2, 600 < 1000 holds, so more than 600
                    // rows returns. This return skips the USER_NOT_RETRIEVED check.
                    if ((limit < (pageiterations * PAGE_SIZE)) && (returnCount > limit)) {
                        return result;
                    }

                    log.debug("No. of PAGE records process = " + (pageiterations * PAGE_SIZE));
                    pageiterations++;
                }

                // The response controls of the last search carry the next cookie. If none come
                // back on the first page, cookie stays null and only one page is read.
                Control[] ctls = ctx.getResponseControls();
                if (ctls != null) {
                    for (int i = 0; i < ctls.length; i++) {
                        Control ctl = ctls[i];
                        if (ctl != null) {
                            if (ctl instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl pctl = (PagedResultsResponseControl) ctl;
                                cookie = pctl.getCookie();
                            } else {
                                // A control not already of the paged-results type is decoded as
                                // one from its ID and encoded value; a value that does not decode
                                // throws IOException, reported as DATA_ACCESS_ERR. The last
                                // control in the array sets the cookie.
                                PagedResultsResponseControl pctl = new PagedResultsResponseControl(ctl.getID(), true,
                                        ctl.getEncodedValue());

                                cookie = pctl.getCookie();
                            }

                        }
                    }
                }

                log.debug("Page request with PAGE SIZE [" + PAGE_SIZE + "] completed. Results returned = " + finalResult.size());

                // Later pages are requested with a critical control carrying the cookie, so a
                // server that cannot continue paging fails the search rather than ignoring the
                // control.
                ctx.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL) });

            } while (cookie != null);

            // processResults gives result a user list on the first non-empty page, so without a
            // callback a null list means every page was empty.
            if (result.getUsers() == null) {
                log.debug("NO USERS RETURNED from LDAP search");
                String[] mvars = { filterString };
                throw new LDAPException(LDAPErrorList.USER_NOT_RETRIEVED, mvars);
            }

            log.debug("Returned '" + result.getReturnCount() + "' no. of users");
            log.debug("LDAP Search result = " + result);

        } catch (IOException e) {
            // IOException comes from building or decoding paged-results controls.
            log.error("Unable to create PagedResultControl for LDAP");
            throw new LDAPException(LDAPErrorList.DATA_ACCESS_ERR, e);

        } catch (NamingException e) {

            // Search failures on the node context are reported with the filter string.
            log.error("Context error '" + e.getLocalizedMessage() + "'");
            String[] vars = { filterString };
            throw new LDAPException(LDAPErrorList.SEARCH_CTX_MISSING_ERR, vars, e);
        } catch (LDAPException e) {
            // LDAPException from processResults or the checks above passes through unchanged
            // instead of being wrapped by the catch below.
            throw e;

        } catch (Exception e) {

            log.error(e);

            // Any other failure, such as NumberFormatException from a status value, becomes
            // DATA_ACCESS_ERR.
            throw new LDAPException(LDAPErrorList.DATA_ACCESS_ERR, e);
        } finally {

            // The redirect context is closed on every exit, the early return included.
            try {
                if (newctx != null) {
                    newctx.close();
                }
            } catch (NamingException e) {
                log.debug("exception while deleting newctx '" + e.getLocalizedMessage());
            }
            log.trace("Exit [retrieveAllUsers]");
        }

        return result;
    }

    /**
     * Active Directory can return a large multi-valued attribute in chunks under an ID like
     * "member;range=0-1499", leaving the plain attribute empty. This moves a chunk's values into
     * the plain attribute. While the range does not end in "*", it reads the next chunk from the
     * same entry, entryDn on the redirect context ctx, and recurses. Only the first range
     * attribute found is handled.
     */
    private Attributes findADRangeAttrAndReplace(Attributes attrs, DirContext ctx, String entryDn, String filterString,
            SearchControls controls) throws NamingException {
        // adRangeFormat refers to a special attribute in format to get the accurate value of redirect attribute based on range,
        // as get attribute of member will not give correct result.
        String adRangeFormat = "%1$s;range=%2$s-%3$s";
        // Matches IDs such as "member;range=0-1499" case-insensitively, capturing the start and
        // end of the range; either may be "*".
        String adRangePatternString = "^" + redirectAttribute + ";range=([\\d\\*]+)-([\\d\\*]+)";
        Pattern adRangePattern = Pattern.compile(adRangePatternString, Pattern.CASE_INSENSITIVE);
        NamingEnumeration<String> keys = attrs.getIDs();
        while (keys.hasMore()) {
            String attrID = keys.next();
            // The substring test finds a candidate ID; the anchored pattern then extracts its
            // numbers.
            if (attrID.toLowerCase().contains((redirectAttribute + ";range=").toLowerCase())) {
                Attribute matchAttr = attrs.get(attrID);
                Matcher matcher = adRangePattern.matcher(attrID);
                boolean matchfound = matcher.find();
                if (!matchfound) {
                    log.error("Pattern match for redirect attribute " + redirectAttribute
                            + " range failed, while range value is found in attribute");
                } else {
                    log.debug("Range attribute " + attrID + " for redirect attribute " + redirectAttribute + " found");
                    // The range attribute is removed so only the plain attribute remains for the
                    // caller.
                    attrs.remove(matchAttr.getID());
                    NamingEnumeration<?> entry = matchAttr.getAll();
                    // The plain attribute must be present, usually empty, for values to be merged;
                    // without it the range values, already removed, are dropped and an error is
                    // logged.
                    Attribute redirectAttr = attrs.get(redirectAttribute);
                    if (redirectAttr != null) {
                        while (entry.hasMore()) {
                            redirectAttr.add(entry.next());
                        }
                        if (!matchAttr.getID().endsWith("*")) {
                            int start = Integer.parseInt(matcher.group(1));
                            int end = Integer.parseInt(matcher.group(2));
                            // With "member;range=0-1499": start 0, end 1499, diff 1499, so the
                            // next request is "member;range=1500-2999", a chunk of the same size.
                            int diff = end - start;
                            // range value not ends with *, means the value of attribute is more number of values present in
                            // multiple range, need to fetch next set of values
                            String nextRange = String.format(adRangeFormat, redirectAttribute, end + 1, end + diff + 1);
                            log.debug("Fetching for values of redirect attribute for next range " + nextRange);

                            // change the range for returning attribute list
                            ArrayList<String> returnattrs = new ArrayList<String>(Arrays.asList(controls.getReturningAttributes()));
                            if (matchAttr.getID().contains(attrID)) {
                                returnattrs.remove(attrID);
                            }
                            returnattrs.add(nextRange);
                            String[] arr = new String[returnattrs.size()];
                            arr = returnattrs.toArray(arr);
                            // controls is changed in place, so a range ID stays among its
                            // returning attributes for later searches that use the same object.
                            controls.setReturningAttributes(arr);
                            // search again with updated returning attributes to fetch the next set of redirect attribute values
                            ArrayList<SearchResult> results = new ArrayList<SearchResult>(LDAPUserDAOImpl.ARRAY_INIT_SIZE);
                            // Only this entry is read again, by an object-scope search, so the
                            // page's controls are left alone. An empty answer throws
                            // IndexOutOfBoundsException.
                            NamingEnumeration<SearchResult> ans = ctx.search(entryDn, filterString, new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, arr, false, false));
                            int idx = 0;
                            while (ans.hasMoreElements()) {
                                if (idx > LDAPUserDAOImpl.ARRAY_INIT_SIZE && idx % 1000 == 0) {
                                    results.ensureCapacity(results.size() + 1000);
                                }
                                results.add(ans.next());
                                idx++;
                            }
                            idx = 0;
                            // The first answer is this same entry, read with the next range
                            // requested.
                            SearchResult sr = results.get(0);
                            attrs = sr.getAttributes();
                            // The values merged so far are put back under the plain attribute,
                            // replacing what the new answer holds for it, so the recursion appends
                            // the next chunk to the full list.
                            attrs.put(redirectAttr);
                            // The recursion also stops when the new answer carries no range ID for
                            // the attribute.
                            attrs = findADRangeAttrAndReplace(attrs, ctx, entryDn, filterString, controls);
                        } else {
                            log.debug("All values for redirect range attribute fetched and processed");
                        }
                    } else {
                        log.error("Redirect Attribute " + redirectAttribute + " is not returned in LDAP search results, though related Range attribute is returned");
                    }
                }
                break;
            }
        }
        // After a further fetch this is the newest answer's attribute set, holding the merged
        // plain attribute.
        return attrs;
    }

    /**
     * Returns the callback set through setCallbackProcessor, or null.
     */
    public LDAPCallbackProcessor getCallback() {
        return this.callback;
    }

    /**
     * Affects all later searches; null keeps rows in the returned result instead of passing pages
     * on.
     */
    public void setCallbackProcessor(LDAPCallbackProcessor callback) {
        this.callback = callback;
    }

    /**
     * Closes a context if present; a close failure is logged and not rethrown.
     */
    private void closeContext(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                log.error("Unable to close the LDAP context,(" + ctx.toString() + "). Error: " + e.getMessage());

            }
        }
    }

    /**
     * Closes the node's shared context, the one every search and update here runs on.
     */
    public void close() {
        if (nodeRef != null) {
            DirContext ctx = nodeRef.getContextNode();
            closeContext(ctx);

        }

    }
}
