package com.norsarel.tx.security.rolemapper.exception;

/**
 * A fairly generic exception class to indicate an issue arose while retrieving/converting .json or .yaml config
 */
public class ConfigRetrievalServiceException extends Exception {
    private static final long serialVersionUID = 1485207311449779611L;

    /**
     * Constructor
     *
     * @param msg describing the exception
     */
    public ConfigRetrievalServiceException(String msg) {
        super(msg);
    }

    /**
     * Constructor
     *
     * @param msg describing the exception
     * @param e the original exception
     */
    public ConfigRetrievalServiceException(String msg, Exception e) {
        super(msg, e);
    }
}
