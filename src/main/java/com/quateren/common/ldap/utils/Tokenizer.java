package com.quateren.common.ldap.utils;

import com.quateren.common.ldap.api.LDAPErrorList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Splits a user search string into tokens. The syntax is one or more expressions
 * "attribute LIKE value" or "attribute NOT LIKE value" joined by AND or OR, e.g.
 * firstName LIKE 'Jo*' AND lastName NOT LIKE D*. Keywords are case-insensitive; a value holding
 * spaces is put in single or double quotes.
 */
public class Tokenizer {

    private static final Pattern WORD = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|[^\\s'\"]+)\\s*");
    private static final Pattern ATTRIBUTE = Pattern.compile("[A-Za-z][\\w.;-]*");

    public List<AbstractToken> getTokens(String searchString) throws ParseException {
        List<String> words = new ArrayList<String>();
        Matcher m = WORD.matcher(searchString == null ? "" : searchString);
        while (m.lookingAt()) {
            words.add(m.group(1));
            m.region(m.end(), m.regionEnd());
        }
        List<AbstractToken> tokens = new ArrayList<AbstractToken>();
        int i = 0;
        if (m.regionStart() == m.regionEnd()) {
            do {
                if (i > 0) {
                    tokens.add(new LogicalOperatorToken(words.get(i++).toUpperCase()));
                }
                boolean not = i + 1 < words.size() && "NOT".equalsIgnoreCase(words.get(i + 1));
                int n = not ? 4 : 3;
                if (i + n > words.size() || !ATTRIBUTE.matcher(words.get(i)).matches()
                        || !"LIKE".equalsIgnoreCase(words.get(i + n - 2))) {
                    i = -1;
                    break;
                }
                String value = words.get(i + n - 1);
                if (value.charAt(0) == '\'' || value.charAt(0) == '"') {
                    value = value.substring(1, value.length() - 1);
                }
                tokens.add(new Expression(words.get(i), not ? "NOT LIKE" : "LIKE", value));
                i += n;
            } while (i < words.size() && words.get(i).matches("(?i)AND|OR"));
        }
        if (i != words.size() || m.regionStart() != m.regionEnd()) {
            throw new ParseException(LDAPErrorList.SEARCH_CRITERIA_ERR, new String[] { searchString });
        }
        return tokens;
    }
}
