package com.norsarel.tx.security.web.auth;

/**
 * The trusted security token of the task a {@link com.norsarel.tx.apitoolkit.ThinContext} runs for.
 * The context only stores and returns it, so it holds no members here.
 */
public class TxTrustedAuthToken {
}
