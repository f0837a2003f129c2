/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$1800 with the configuration, a
 * Map and a JoinPoint read from the captured array.
 */
package com.norsarel.tx.security.rolemapper.impl;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure35 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure35(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        Object[] state = (Object[])this.state;
        // The Map handed over is the same reference held in slot 1, not a copy.
        SecurityRolePermissionConfiguration.access$1800((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (Map)state[1], (JoinPoint)state[2]);
        // Null stands in for the result of a void target.
        return null;
    }
}
