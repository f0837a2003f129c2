/*
 * Fetches role-mapping configuration text by joining a base path and a resource name into one URL
 * and reading the whole resource as UTF-8. Unless the joined path starts with "file", an OkHttp
 * GET is sent first with a 2-second connect timeout, and a 404 or 500 status stops the load. The
 * content itself is then read through a separate URLConnection, so non-file resources are
 * requested twice.
 */
package com.norsarel.tx.security.rolemapper.impl;

import com.jcabi.aspects.Loggable;
import com.norsarel.tx.security.rolemapper.api.ConfigRetrievalService;
import com.norsarel.tx.security.rolemapper.exception.ConfigRetrievalServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the Role Mapping Config by invoking an HTTP call to a Configuration Server
 */
@Loggable(value = Loggable.TRACE, prepend = true)
public class ConfigRetrievalServiceConfigServerImpl extends ConfigRetrievalService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * {@inheritDoc}
     */
    @Override
    public String retrieveConfig(String resourcePath, String resourceName) throws ConfigRetrievalServiceException {
        if (resourcePath == null) {
            throw new ConfigRetrievalServiceException("Configuration Server URL is: " + resourcePath);
        }
        // Without this check, a null name would be appended as the text "null" and give a wrong
        // URL.
        if (resourceName == null) {
            throw new ConfigRetrievalServiceException("Configuration Server URL resource is: " + resourceName);
        }

        Response res = null;
        try {
            resourcePath = new StringBuilder(resourcePath).append("/").append(resourceName).toString();

            URL urlObj = new URL(new URI(resourcePath).normalize().toString());

            // availability check with a 2 second connect timeout, skipped for file URLs
            if (!resourcePath.startsWith("file")) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(urlObj.toString()).get().build();
                res = client.newCall(request).execute();
                int status = res.code();
                // Only these two codes are rejected; others, such as 403 or 503, go on to the load
                // step.
                if (status == 500 || status == 404) {
                    // This exception and the empty-body one below are caught by the generic
                    // handler and wrapped again as "could not be loaded", with this one as the
                    // cause.
                    throw new ConfigRetrievalServiceException("Resource at URL:" + resourcePath + " was not found.");
                }
            }

            // now do the actual load
            URLConnection connection = urlObj.openConnection();
            String response;
            try (InputStream in = connection.getInputStream()) {
                response = IOUtils.toString(in, "UTF-8");
            }
            if (response.isEmpty()) {
                throw new ConfigRetrievalServiceException("Resource at URL: " + resourcePath + " was empty");
            }
            return response;
        } catch (URISyntaxException e) {
            throw new ConfigRetrievalServiceException("Configuration Server URL is not correct: " + resourcePath);
        } catch (MalformedURLException e) {
            throw new ConfigRetrievalServiceException("Configuration Server URL is malformed: " + resourcePath, e);
        } catch (IOException e) {
            throw new ConfigRetrievalServiceException("Unable to read configuration file from server at URL: " + resourcePath, e);
        } catch (Exception e) {
            throw new ConfigRetrievalServiceException("Resource at URL:" + resourcePath + " could not be loaded", e);
        } finally {
            // res stays null for file URLs or when the probe fails before a response arrives, so
            // only a real response is closed.
            if(res !=null) {
                res.close();
            }
        }
    }
}
