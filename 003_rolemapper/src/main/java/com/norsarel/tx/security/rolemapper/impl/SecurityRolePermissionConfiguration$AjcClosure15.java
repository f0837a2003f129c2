/*
 * Passes the configuration and JoinPoint held in its state array to
 * SecurityRolePermissionConfiguration.access$800 and returns whatever that call returns.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure15 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure15(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        // Uses the array stored at construction instead of run's args, so slots 0 and 1 must
        // already hold the right types.
        Object[] state = (Object[])this.state;
        return SecurityRolePermissionConfiguration.access$800((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (JoinPoint)state[1]);
    }
}
