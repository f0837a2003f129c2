/*
 * Replays SecurityRolePermissionConfiguration.access$700 using the configuration and JoinPoint
 * stored in the captured state array, passing its result back unchanged.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure13 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure13(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        // Slot order is fixed: 0 holds the configuration instance, 1 the JoinPoint; run's own args
        // are ignored.
        Object[] state = (Object[])this.state;
        return SecurityRolePermissionConfiguration.access$700((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (JoinPoint)state[1]);
    }
}
