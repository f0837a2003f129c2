/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$1900, giving it the
 * configuration, a Set and the JoinPoint stored at construction, and yields null.
 */
package com.norsarel.tx.security.rolemapper.impl;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure37 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure37(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        Object[] state = (Object[])this.state;
        // The raw Set cast checks only that slot 1 is a Set, not its element type.
        SecurityRolePermissionConfiguration.access$1900((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (Set)state[1], (JoinPoint)state[2]);
        return null;
    }
}
