/*
 * Spring component exposing Environment property lookups and process environment variables;
 * getProperty returns null when no Environment was injected, as for an instance built with new.
 */
package com.norsarel.tx.apitoolkit;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EnvOnlySpelContext {
    @Autowired
    private Environment env;

    public String getProperty(String key) {
        return env == null ? null : env.getProperty(key);
    }

    public Map<String, String> getEnv() {
        return System.getenv();
    }

}
