package com.norsarel.tx.security.rolemapper.api;

import java.util.List;
import java.util.Set;

/**
 * SecurityRoleMapper.java
 *
 * This must be implemented for each Application Entity Service.
 *
 */
public interface SecurityRoleMapper {

    /**
     * Converts a list of External Roles to Internal Roles (Permissions)
     *
     * @param externalRoles
     * @return enumerated list of roles
     */
    Set<String> mapRoles(List<String> externalRoles);

    /**
     * Enumerate the Actions Held by the Internal Roles
     *
     * @param roles
     * @return enumerated list of actions
     */
    Set<String> enumeratePermissions(Set<String> roles);

    /**
     * Enumerate the Actions of list of Public Permissions allowed to be seen in UI
     *
     * @param perms
     * @return enumerated list of public permissions
     */
    Set<String> enumeratePublicPermissions(Set<String> perms);

    /**
     * Tests whether a specific Action is part of the Grant List
     *
     * @param permission
     * @param grantedPermissions
     * @return true or false
     */
    boolean isPermissionGranted(String permission, Set<String> grantedPermissions);

    /**
     * A composite call to test whether a permission is included in the roles mapped from external roles.
     *
     * @param permission
     * @param roles
     * @return true or false
     */
    boolean isPermissionGrantedByRoles(String permission, List<String> roles);

    /**
     * Clears The Role Cache of All Values
     */
    void clearRoleCache();
}
