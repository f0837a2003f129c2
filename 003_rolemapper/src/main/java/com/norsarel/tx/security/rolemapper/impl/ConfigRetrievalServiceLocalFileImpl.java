/*
 * Returns the whole text of a local file named by resourceName, ignoring resourcePath, and turns
 * any read failure into a ConfigRetrievalServiceException.
 */
package com.norsarel.tx.security.rolemapper.impl;

import com.norsarel.tx.security.rolemapper.api.ConfigRetrievalService;
import com.norsarel.tx.security.rolemapper.exception.ConfigRetrievalServiceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Reads the configuration from a local file; intended for testing ConfigRetrievalService implementations.
 */
public class ConfigRetrievalServiceLocalFileImpl extends ConfigRetrievalService {

    @Override
    public String retrieveConfig(String resourcePath, String resourceName) throws ConfigRetrievalServiceException {
        // A relative name resolves against the process working directory; try-with-resources
        // closes the stream on success and failure alike.
        try(FileInputStream is = new FileInputStream(resourceName)) {
            // Decodes with the platform default charset, so the same file may read differently on
            // machines with different defaults.
            return IOUtils.toString(new InputStreamReader(is));
        } catch(IOException e) {
            throw new ConfigRetrievalServiceException("Failed to read in the testing configuration file " + resourceName, e);
        }
    }
}
