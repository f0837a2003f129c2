package com.norsarel.tx.security.rolemapper.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * This class represents role mappings between logical roles and physical roles
 * of the resource server. Physical roles in this context are user roles from a
 * user realm associated with the resource server.<br>
 * <br>
 * For instance, if "admin" and "user" are roles from the user realm of the
 * API, one can define a list of physical roles for the logical role "ADMIN".
 */
@Data
public class RoleMappingConfig {

    /** Role mappings between logical roles and physical roles */
    private Map<String, List<String>> roleMappings;
}
