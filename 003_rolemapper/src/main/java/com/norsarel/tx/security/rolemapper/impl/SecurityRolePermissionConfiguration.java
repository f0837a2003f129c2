package com.norsarel.tx.security.rolemapper.impl;

import com.norsarel.tx.security.rolemapper.model.PermissionConfig;
import com.norsarel.tx.security.rolemapper.model.RoleConfig;
import com.norsarel.tx.security.rolemapper.model.RoleMappingConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * SecurityRolePermissionConfiguration.java
 *
 * The role mapping configuration in the form SecurityRoleMapperImpl reads it: external roles to
 * internal roles, internal roles to permission names, and the public permission filters.
 * A null list stands for a key that was duplicated in the configuration and is excluded.
 */
@Data
public class SecurityRolePermissionConfiguration {

    /** External (physical) role to internal (logical) roles */
    private final Map<String, Set<String>> roleNameMappings = new HashMap<>();

    /** Internal role to permission names */
    private final Map<String, Set<String>> roleNamePermissionNames = new HashMap<>();

    /** Patterns of the permissions that may be shown in a UI */
    private final Set<Pattern> publicPermissionFilters = new HashSet<>();

    public SecurityRolePermissionConfiguration(PermissionConfig permissionConfig, RoleConfig roleConfig,
                                               RoleMappingConfig roleMappingConfig) {
        if (roleMappingConfig != null && roleMappingConfig.getRoleMappings() != null) {
            roleMappingConfig.getRoleMappings().forEach((internalRole, externalRoles) -> {
                if (externalRoles != null) {
                    externalRoles.forEach(externalRole -> roleNameMappings
                            .computeIfAbsent(externalRole, key -> new HashSet<>()).add(internalRole));
                }
            });
        }
        if (roleConfig != null && roleConfig.getRoles() != null) {
            roleConfig.getRoles().forEach((internalRole, permissions) -> {
                if (permissions != null) {
                    roleNamePermissionNames.put(internalRole, new HashSet<>(permissions));
                }
            });
        }
        if (permissionConfig != null && permissionConfig.getPublicPermissionFilters() != null) {
            for (String filter : permissionConfig.getPublicPermissionFilters()) {
                publicPermissionFilters.add(Pattern.compile(filter));
            }
        }
    }
}
