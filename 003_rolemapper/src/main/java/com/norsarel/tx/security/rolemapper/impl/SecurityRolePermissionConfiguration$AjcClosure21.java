/*
 * Forwards to SecurityRolePermissionConfiguration.access$1100 with the configuration and JoinPoint
 * captured at construction, returning that call's result as is.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure21 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure21(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        // The cast to Object[] relies on state being the array passed to the constructor; run's
        // args parameter plays no part.
        Object[] state = (Object[])this.state;
        return SecurityRolePermissionConfiguration.access$1100((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (JoinPoint)state[1]);
    }
}
