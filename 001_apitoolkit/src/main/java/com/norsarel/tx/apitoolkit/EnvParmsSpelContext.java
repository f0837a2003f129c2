/*
 * Holds a parameter map and an optional Spring Environment; getProperty returns null without one,
 * and getEnv returns the unmodifiable process environment.
 */
package com.norsarel.tx.apitoolkit;

import java.util.Map;

import org.springframework.core.env.Environment;

public class EnvParmsSpelContext {
    private Map<String, Object> parms;
    private Environment env;

    public EnvParmsSpelContext(Map<String, Object> parms, Environment env) {
        this.parms = parms;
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
}
