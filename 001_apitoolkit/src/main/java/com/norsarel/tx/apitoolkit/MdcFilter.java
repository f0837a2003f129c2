/*
 * Loads a YAML file named by mdc.filter.path into a static three-level map of path, then segment,
 * then key to text value. init fills it once after injection; the static getMappings answers from
 * it and returns empty maps until something has been loaded, or always when no property is set.
 */
package com.norsarel.tx.apitoolkit;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("mdcFilter")
public class MdcFilter {

    /**
     * The #{null} default makes the file optional: with the property absent, init loads nothing.
     */
    @Value("${mdc.filter.path:#{null}}")
    private String mdcFilterPath;

    private static HashMap<String, HashMap<String, HashMap<String, String>>> mdcFilter = new HashMap<>();

    @PostConstruct
    public void init() {
        if (mdcFilterPath != null) {
            try {
                // A missing file, unreadable file or invalid YAML raises IOException, rethrown
                // unchecked so bean creation fails; the file is read with the platform default
                // charset.
                JsonNode mdcFilterJson = ApiToolkitConstants.YAML_MAPPER.readTree(FileUtils.readFileToString(new File(mdcFilterPath)));
                // Top Level: by path
                mdcFilterJson.fields().forEachRemaining(ent -> {
                    HashMap<String, HashMap<String, String>> details = new HashMap<>();
                    // Second Level: by location (Headers/Query/PathVar/etc.)
                    ent.getValue().fields().forEachRemaining(innerEnt -> {
                        HashMap<String, String> mappings = new HashMap<>();
                        // Third Level: by mapped value
                        innerEnt.getValue().fields().forEachRemaining(mapEnt -> mappings.put(mapEnt.getKey(), mapEnt.getValue().asText()));
                        details.put(innerEnt.getKey(), mappings);
                    });
                    mdcFilter.put(ent.getKey(), details);
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Returns a fresh copy callers may modify; e.g. YAML "/orders: {headers: {X-Id: orderId}}"
     * gives {X-Id=orderId} for ("/orders", "headers") and an empty map for any other segment.
     */
    public static Map<String, String> getMappings(String path, String segment) {
        if (mdcFilter == null || mdcFilter.isEmpty() || !mdcFilter.containsKey(path)) {
            return new HashMap<>();
        }
        final HashMap<String, HashMap<String, String>> segments = mdcFilter.get(path);
        if (segments == null || segments.isEmpty() || !segments.containsKey(segment)) {
            return new HashMap<>();
        }
        final HashMap<String, String> mappings = segments.get(segment);
        if (mappings == null || mappings.isEmpty()) {
            return new HashMap<>();
        } else {
            return new HashMap<>(mappings);
        }
    }
}
