/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$300 taking ten values: the
 * configuration, a PermissionConfig, a RoleConfig, a RoleMappingConfig, four Maps, a Set and the
 * JoinPoint, all unpacked in order from the captured state array.
 */
package com.norsarel.tx.security.rolemapper.impl;

import com.norsarel.tx.security.rolemapper.model.PermissionConfig;
import com.norsarel.tx.security.rolemapper.model.RoleConfig;
import com.norsarel.tx.security.rolemapper.model.RoleMappingConfig;

import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure5 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure5(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        Object[] state = (Object[])this.state;
        // Only position tells the four Maps in slots 4 to 7 apart, since they share one cast; they
        // must be stored in the order access$300 declares.
        SecurityRolePermissionConfiguration.access$300((SecurityRolePermissionConfiguration)state[0], (PermissionConfig)state[1], (RoleConfig)state[2], (RoleMappingConfig)state[3], (Map)state[4], (Map)state[5], (Map)state[6], (Map)state[7], (Set)state[8], (JoinPoint)state[9]);
        return null;
    }
}
