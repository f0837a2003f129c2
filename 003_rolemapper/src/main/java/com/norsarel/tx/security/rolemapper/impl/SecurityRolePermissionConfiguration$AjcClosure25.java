/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$1300, rebuilding its primitive
 * long argument from the captured state array.
 */
package com.norsarel.tx.security.rolemapper.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecurityRolePermissionConfiguration$AjcClosure25 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure25(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        // Slots hold the configuration, a boxed long, then the JoinPoint in slot 2.
        Object[] state = (Object[])this.state;
        // Conversions.longValue unboxes slot 1, so a Long 42 arrives as the primitive 42.
        SecurityRolePermissionConfiguration.access$1300((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], Conversions.longValue(state[1]), (JoinPoint)state[2]);
        // The target returns nothing, so null satisfies run's Object return type.
        return null;
    }
}
