package com.quateren.common.ldap.utils;

/*
 * A condition of a user search string: attribute, operator ("LIKE" or "NOT LIKE") and the value
 * without its quotes, e.g. firstName LIKE 'Jo*'.
 */
public class Expression extends AbstractToken {

    private final String attribute;
    private final String operator;
    private final String value;

    public Expression(String attribute, String operator, String value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return attribute + " " + operator + " '" + value + "'";
    }
}
