package com.norsarel.tx.security.rolemapper.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * This class represents the internal (logical) roles of the resource server and
 * the permissions each of them holds.<br>
 * <br>
 * A permission name may end in "*", granting every permission that starts with
 * what comes before it, e.g. "app.account.get*".
 */
@Data
public class RoleConfig {

    /** Permission names held by each logical role */
    private Map<String, List<String>> roles;
}
