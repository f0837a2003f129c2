/*
 * Bundles a filter map, a read-only view of a field map and an optional Spring Environment behind
 * getters, plus the process environment variables; getProperty yields null without an Environment.
 */
package com.norsarel.tx.apitoolkit;

import java.util.Collections;
import java.util.Map;

import org.springframework.core.env.Environment;

public class EnvFilterFieldsSpelContext {
    private Map<String, Object> filterMap;
    private Map<String, Object> fields;
    private Environment env;

    public EnvFilterFieldsSpelContext(Map<String, Object> filter, Map<String, Object> fields, Environment env) {
        this.filterMap = filter;
        // A view, not a copy: later changes to the caller's map show through, and a null map
        // throws NullPointerException.
        this.fields = Collections.unmodifiableMap(fields);
        this.env = env;
    }

    public String getProperty(String key) {
        return env == null ? null : env.getProperty(key);
    }

    public Map<String, String> getEnv() {
        return System.getenv();
    }

    public Map<String, Object> getFilterMap() {
        return filterMap;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
