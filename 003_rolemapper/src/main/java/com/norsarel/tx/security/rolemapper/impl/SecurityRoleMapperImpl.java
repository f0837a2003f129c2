/*
 * Resolves external role names to internal roles, then to permission names, and answers whether a
 * required permission is granted. Every lookup reads its tables from a SecurityConfigurationCache
 * built in the constructor from the location, file names, TTL and retrieval service. mapRoles
 * feeds enumeratePermissions, which feeds both the public-pattern filter and the grant check.
 * isPermissionGranted also accepts grants ending in '*' as prefix grants. The shared cache can be
 * swapped through setConfigCache or emptied through clearRoleCache.
 */
package com.norsarel.tx.security.rolemapper.impl;

import com.jcabi.aspects.Loggable;
import com.norsarel.tx.security.rolemapper.api.ConfigRetrievalService;
import com.norsarel.tx.security.rolemapper.api.SecurityRoleMapper;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Loggable(value = Loggable.TRACE, prepend = true)
public class SecurityRoleMapperImpl implements SecurityRoleMapper {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Lombok generates a builder class named SecurityRoleMapperImplBuilder over these parameters,
     * and each value is handed on unchanged to the cache builder.
     */
    @Builder(builderClassName = "SecurityRoleMapperImplBuilder")
    public SecurityRoleMapperImpl(String configUrl, String roleMappingFileName, String roleDefinitionFileName, 
                                  String permissionDefinitionFileName, long cacheTTLMilliseconds, 
                                  ConfigRetrievalService externalConfigRetrievalImpl) {
        configCache = SecurityConfigurationCache.builder().configUrl(configUrl)
                                                .roleMappingFileName(roleMappingFileName)
                                                .roleDefinitionFileName(roleDefinitionFileName)
                                                .permissionDefinitionFileName(permissionDefinitionFileName)
                                                .cacheTTLMilliseconds(cacheTTLMilliseconds)
                                                .configRetrievalExternalService(externalConfigRetrievalImpl)
                                                .build();
    }

    /**
     * @see SecurityRoleMapper#mapRoles(java.util.List)
     */
    @Override
    public Set<String> mapRoles(List<String> externalRoleNames) {
        final Set<String> internalRoleSet = new HashSet<>();
        // The configuration is fetched once, so every lookup in the loop reads the same object.
        final SecurityRolePermissionConfiguration configuration = configCache.getConfig();

        // A null list gives an empty set, and roles with no mapping are skipped. The HashSet
        // merges duplicates, so A->{r1} and B->{r1,r2} together give {r1,r2}.
        if (externalRoleNames != null) {
            for (String externalRole : externalRoleNames) {
                Set<String> internalRoles = configuration.getRoleNameMappings().get(externalRole);

                if (internalRoles != null && !internalRoles.isEmpty()) {
                    internalRoleSet.addAll(internalRoles);
                }
            }
        }
        return internalRoleSet;
    }

    /**
     * @see SecurityRoleMapper#enumeratePermissions(java.util.Set)
     */
    @Override
    public Set<String> enumeratePermissions(Set<String> internalRoles) {
        final Set<String> permissionSet = new HashSet<>();
        // As in mapRoles, a null role set gives an empty result and the roles' permission sets are
        // merged without duplicates.
        final SecurityRolePermissionConfiguration configuration = configCache.getConfig();
        
        if (internalRoles != null) {
            for (String internalRole : internalRoles) {
                Set<String> permissions = configuration.getRoleNamePermissionNames().get(internalRole);

                if (permissions != null && !permissions.isEmpty()) {
                    permissionSet.addAll(permissions);
                }
            }
        }
        return permissionSet;
    }

    /**
     * @see SecurityRoleMapper#enumeratePublicPermissions(java.util.Set)
     */
    @Override
    public Set<String> enumeratePublicPermissions(Set<String> internalRoles) {
        final Set<Pattern> permFilterPatterns = configCache.getConfig().getPublicPermissionFilters();
        final Set<String> publicPerms = new HashSet<>();
        // Permissions are collected before the patterns are checked because the unfiltered set is
        // the result whenever no filter pattern is configured.
        final Set<String> permissions = this.enumeratePermissions(internalRoles);

        if(permFilterPatterns.isEmpty()) {
            return permissions;
        }
        permissions.forEach(permission-> {
            for (Pattern pattern : permFilterPatterns) {
            try {
                final Matcher matcher = pattern.matcher(permission);
                // matches() needs the whole permission to fit the pattern, so the pattern pub.*
                // accepts pub.read but not app.pub.read. The break stops at the first matching
                // pattern, so each permission is added at most once.
                if (matcher.matches()) {
                        publicPerms.add(permission);
                        break; // add permission and break from loop to continue with the next permission
                }
            } catch (RuntimeException ex) {
                // A RuntimeException from one pattern is only logged, and the loop goes on to try
                // the remaining patterns for the same permission.
                logger.error("Failed while creating matcher for permission: {}", permission, ex);
            }
        }
        });
        return publicPerms;
    }

    /**
     * @see SecurityRoleMapper#isPermissionGranted(String, java.util.Set)
     */
    @Override
    public boolean isPermissionGranted(String requiredPerm, Set<String> permSet) {
        // A null required permission or a null set always gives false.
        if (requiredPerm != null && permSet != null) {
            //
            // First check if the set contains the required permission - e.g. (app.foo.getExample)
            //
            if (permSet.contains(requiredPerm)) {
                return true;
            }

            //
            // Loop through all of the permissions checking to see if
            // any contain a '*' character.
            //
            for (String perm : permSet) {
                char lastChar = perm.charAt(perm.length() - 1);
                if (lastChar == '*') {
                    //
                    // It has a * - get the stuff that comes before the *
                    //
                    String permission = StringUtils.chop(perm);

                    //
                    // The user has the permission if the required permission
                    // starts with our permission string - e.g, the required
                    // permission is 'app.foo.getExample' and our permission
                    // is granted a 'app.foo.get*'
                    //
                    if (requiredPerm.startsWith(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @see SecurityRoleMapper#isPermissionGrantedByRoles(String, java.util.List)
     */
    @Override
    public boolean isPermissionGrantedByRoles(String requiredPerm, List<String> externalRoleNames) {
        // Each step calls configCache.getConfig() again. A null permission or a null role list
        // gives false without reading the configuration.
        if (requiredPerm != null && externalRoleNames != null) {
            final Set<String> internalRoles = this.mapRoles(externalRoleNames);
            final Set<String> permSet = this.enumeratePermissions(internalRoles);
            return isPermissionGranted(requiredPerm, permSet);
        }
        return false;
    }

    /**
     * Calls made after this one read their configuration from the new cache.
     */
    public void setConfigCache(SecurityConfigurationCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public void clearRoleCache() {
        // Only delegates to the cache. The mapping methods reach the configuration through
        // configCache.getConfig() on their next call.
        configCache.clearCache();
    }

    /**
     * The field is package-private and not final so that setConfigCache and code in the same
     * package can replace it.
     */
    SecurityConfigurationCache configCache;
}
