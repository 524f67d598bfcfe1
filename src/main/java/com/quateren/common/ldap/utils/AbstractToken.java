package com.quateren.common.ldap.utils;

/*
 * One token of a user search string, as Tokenizer returns them: an Expression or a
 * LogicalOperatorToken.
 */
public abstract class AbstractToken {
}
