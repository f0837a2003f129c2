package com.norsarel.tx.security.rolemapper.model;

import java.util.List;

import lombok.Data;

/**
 * This class represents the permissions defined by the application, and the
 * filters selecting those of them that may be shown in a UI.
 */
@Data
public class PermissionConfig {

    /** Permission names of the application */
    private List<String> permissions;

    /** Regular expressions matching the permissions that may be shown in a UI */
    private List<String> publicPermissionFilters;
}
