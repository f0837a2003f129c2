/*
 * Caches a SecurityRolePermissionConfiguration built from three files fetched from one location
 * through a ConfigRetrievalService, and rebuilds it when none is held or the held one is older
 * than the TTL. getConfig calls the private load helper once per file; each call retrieves the raw
 * content and converts it into its model class, and the three results go to the configuration
 * constructor. The config field and its load time are shared state, guarded by the synchronized
 * getConfig and clearCache.
 */
package com.norsarel.tx.security.rolemapper.impl;

import com.jcabi.aspects.Loggable;
import com.norsarel.tx.security.rolemapper.api.ConfigRetrievalService;
import com.norsarel.tx.security.rolemapper.exception.ConfigRetrievalServiceException;
import com.norsarel.tx.security.rolemapper.model.PermissionConfig;
import com.norsarel.tx.security.rolemapper.model.RoleConfig;
import com.norsarel.tx.security.rolemapper.model.RoleMappingConfig;

import java.lang.invoke.MethodHandles;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecurityConfigurationCache.java
 *
 * Holds the role mapping configuration, loading it on first use and again once it is older than the TTL.
 * A failed load keeps the configuration loaded before, or an empty one that grants nothing.
 */
@Loggable(value = Loggable.TRACE, prepend = true)
public class SecurityConfigurationCache {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String configUrl;
    private final String roleMappingFileName;
    private final String roleDefinitionFileName;
    private final String permissionDefinitionFileName;
    /**
     * The age check uses a strict greater-than: with a TTL of 60_000, a configuration loaded at
     * time 0 is still served at 60_000 ms and reloaded from 60_001 ms on.
     */
    private final long cacheTTLMilliseconds;
    private final ConfigRetrievalService configRetrievalService;

    private SecurityRolePermissionConfiguration config;
    /**
     * This is set only after a successful load, so a failed reload leaves the configuration
     * counted as expired and the next call tries again.
     */
    private long loadedAtMilliseconds;

    @Builder(builderClassName = "SecurityConfigurationCacheBuilder")
    public SecurityConfigurationCache(String configUrl, String roleMappingFileName, String roleDefinitionFileName,
                                      String permissionDefinitionFileName, long cacheTTLMilliseconds,
                                      ConfigRetrievalService configRetrievalExternalService) {
        this.configUrl = configUrl;
        this.roleMappingFileName = roleMappingFileName;
        this.roleDefinitionFileName = roleDefinitionFileName;
        this.permissionDefinitionFileName = permissionDefinitionFileName;
        this.cacheTTLMilliseconds = cacheTTLMilliseconds;
        // If no service is passed, the config-server implementation is used.
        this.configRetrievalService = configRetrievalExternalService != null
                ? configRetrievalExternalService : new ConfigRetrievalServiceConfigServerImpl();
    }

    /**
     * @return the current configuration, (re)loaded when none is loaded or the loaded one has expired
     */
    public synchronized SecurityRolePermissionConfiguration getConfig() {
        if (config == null || System.currentTimeMillis() - loadedAtMilliseconds > cacheTTLMilliseconds) {
            try {
                // The arguments are evaluated left to right: permissions, then roles, then
                // mappings. The field is replaced only if all three loads succeed, so one failing
                // file never mixes new and old data.
                config = new SecurityRolePermissionConfiguration(
                        load(permissionDefinitionFileName, PermissionConfig.class),
                        load(roleDefinitionFileName, RoleConfig.class),
                        load(roleMappingFileName, RoleMappingConfig.class));
                loadedAtMilliseconds = System.currentTimeMillis();
            } catch (ConfigRetrievalServiceException e) {
                logger.error("Unable to load the role mapping configuration from {}", configUrl, e);
                // With nothing loaded before, a fresh empty configuration is returned each time
                // and is not cached. Every call then retries the load.
                if (config == null) {
                    return new SecurityRolePermissionConfiguration(null, null, null);
                }
            }
        }
        // After a failed reload this returns the earlier, expired configuration.
        return config;
    }

    /**
     * Drops the loaded configuration, so the next call to getConfig loads it again.
     */
    public synchronized void clearCache() {
        config = null;
    }

    private <T> T load(String fileName, Class<T> configClass) throws ConfigRetrievalServiceException {
        // An exception from either the retrieval or the conversion step propagates to getConfig.
        return configRetrievalService.createConfig(configRetrievalService.retrieveConfig(configUrl, fileName), configClass);
    }
}
