/*
 * Checks that LDAPSearchCriteria turns user search strings into LDAP filters and rejects malformed
 * ones with distinct error codes. It also checks that LDAPCommonUtil.getLdapStatus maps
 * userAccountControl numbers to a status, and that LDAPSearchResult rows round-trip through
 * convertFromMap and convertToMap.
 */
package com.quateren.common.ldap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quateren.common.ldap.api.LDAPCommonUtil;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LDAPSearchCriteriaTest {

    /**
     * Only firstName and lastName are mapped, to givenName and sn, so any other name in a search
     * string, such as title, is rejected.
     */
    private static LDAPSearchCriteria criteria() {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("firstName", "givenName");
        attrs.put("lastName", "sn");
        return new LDAPSearchCriteria(attrs, "userAccountControl");
    }

    @Test
    public void userSearchStringBecomesLdapFilter() throws LDAPException {
        LDAPSearchCriteria c = criteria();
        c.setUserSearchString("firstName LIKE 'Jo*' AND lastName LIKE 'D*'");
        // Each AND puts its right operand first.
        assertEquals("(&(sn=D*)(givenName=Jo*))", c.getLdapSearchString());

        // keywords in any case, NOT LIKE, a quoted value with a space, a bare value escaped
        c.setUserSearchString("firstName like 'Jo*' or lastName NOT like 'Van D*' And firstName LIKE J(x)");
        // Connectives group from the left, giving (a OR NOT b) AND c, and the unquoted J(x) has
        // its parentheses escaped as \28 and \29.
        assertEquals("(&(givenName=J\\28x\\29)(|(!(sn=Van D*))(givenName=Jo*)))", c.getLdapSearchString());
    }

    @Test
    public void malformedSearchStringsAreRejected() {
        String[] bad = { null, "", "  ", "firstName", "firstName LIKE", "firstName = 'x'", "firstName NOT 'x'",
                "firstName LIKE 'x' AND", "AND firstName LIKE 'x'", "firstName LIKE 'x' lastName LIKE 'y'",
                "firstName LIKE 'x' AND OR lastName LIKE 'y'", "firstName LIKE 'x", "'firstName' LIKE x" };
        for (String s : bad) {
            // The input is the assertion message, so a failure names the string that got through.
            LDAPException e = assertThrows(s, LDAPException.class, () -> criteria().setUserSearchString(s));
            assertEquals(s, LDAPErrorList.SEARCH_CRITERIA_ERR.getCode(), e.getErrorCode());
        }
        // A well-formed string with an unmapped name gets its own error code, not the syntax one.
        LDAPException e = assertThrows(LDAPException.class, () -> criteria().setUserSearchString("title LIKE 'x'"));
        assertEquals(LDAPErrorList.SEARCH_ATTRS_INVALID.getCode(), e.getErrorCode());
    }

    @Test
    public void userAccountControlGivesStatus() {
        assertEquals(LDAPUserStatus.ACTIVE, LDAPCommonUtil.getLdapStatus(512));
        assertEquals(LDAPUserStatus.INACTIVE, LDAPCommonUtil.getLdapStatus(514));
        assertEquals(LDAPUserStatus.INACTIVE, LDAPCommonUtil.getLdapStatus(66050));
        // 515 must stay ACTIVE while 514 and 66050 are INACTIVE.
        assertEquals(LDAPUserStatus.ACTIVE, LDAPCommonUtil.getLdapStatus(515));
    }

    @Test
    public void searchResultRowsFollowTheColumns() {
        HashMap<String, String> jdoe = new HashMap<String, String>();
        jdoe.put("uid", "jdoe");
        jdoe.put("givenName", "John");
        jdoe.put("mail", "jdoe@example.com");
        HashMap<String, String> adoe = new HashMap<String, String>();
        adoe.put("uid", "adoe");
        adoe.put("givenName", "Anna");
        List<HashMap<String, String>> rows = new LDAPSearchResult().convertFromMap(Arrays.asList(jdoe, adoe)).convertToMap();
        // adoe has no mail
        adoe.put("mail", null);
        assertEquals(Arrays.asList(jdoe, adoe), rows);
    }
}
