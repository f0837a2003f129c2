/*
 * Replays a call to SecurityRolePermissionConfiguration.access$100 from a captured argument array
 * and boxes its boolean result as a Boolean.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecurityRolePermissionConfiguration$AjcClosure1 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure1(Object[] args)
    {
        // AroundClosure keeps this array as its state, which run reads back later.
        super(args);
    }
    public Object run(Object[] args)
    {
        // Reads the constructor's array, not args; slot 0 must be the configuration and slot 1 the
        // JoinPoint.
        Object[] state = (Object[])this.state;
        return Conversions.booleanObject(SecurityRolePermissionConfiguration.access$100((SecurityRolePermissionConfiguration)state[0], (JoinPoint)state[1]));
    }
}
