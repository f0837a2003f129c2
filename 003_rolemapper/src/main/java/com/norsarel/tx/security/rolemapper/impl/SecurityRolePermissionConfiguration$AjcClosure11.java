/*
 * Replays a call to SecurityRolePermissionConfiguration.access$600 from a captured argument array,
 * returning its long result boxed so it fits run's Object return type.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecurityRolePermissionConfiguration$AjcClosure11 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure11(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        // The run argument is unused; a wrong type in slot 0 or 1 fails with ClassCastException.
        Object[] state = (Object[])this.state;
        return Conversions.longObject(SecurityRolePermissionConfiguration.access$600((SecurityRolePermissionConfiguration)state[0], (JoinPoint)state[1]));
    }
}
