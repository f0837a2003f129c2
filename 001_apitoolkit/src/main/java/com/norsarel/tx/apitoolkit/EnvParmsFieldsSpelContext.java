/*
 * Bundles a parameter map, a read-only view of a field map and an optional Spring Environment
 * behind getters; the parameter map is handed out as given and stays mutable, while the field view
 * rejects writes.
 */
package com.norsarel.tx.apitoolkit;

import java.util.Collections;
import java.util.Map;

import org.springframework.core.env.Environment;

public class EnvParmsFieldsSpelContext {
    private Map<String, Object> parms;
    private Map<String, Object> fields;
    private Environment env;

    public EnvParmsFieldsSpelContext(Map<String, Object> parms, Map<String, Object> fields, Environment env) {
        this.parms = parms;
        // A null fields argument throws NullPointerException here.
        this.fields = Collections.unmodifiableMap(fields);
        this.env = env;
    }

    public String getProperty(String key) {
        return env == null ? null : env.getProperty(key);
    }

    public Map<String, String> getEnv() {
        return System.getenv();
    }

    public Map<String, Object> getParms() {
        return parms;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
