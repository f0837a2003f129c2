package com.norsarel.tx.security.rolemapper.impl;

/**
 * RoleMapperConstants.java
 *
 * Keys used in the role mapping configuration.
 */
public class RoleMapperConstants {
    public static final String ROLES = "roles";
    public static final String PERMISSIONS = "permissions";
    public static final String ROLE_MAPPINGS = "roleMappings";
    public static final String PUBLIC_PERMS_FILTER = "publicPermissionFilters";
}
