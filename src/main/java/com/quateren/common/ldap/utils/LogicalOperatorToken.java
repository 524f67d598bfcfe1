package com.quateren.common.ldap.utils;

/*
 * The operator joining two expressions of a user search string: "AND" or "OR".
 */
public class LogicalOperatorToken extends AbstractToken {

    private final String operator;

    public LogicalOperatorToken(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return operator;
    }
}
