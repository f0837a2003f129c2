/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$1700, passing the
 * configuration, a Map and the JoinPoint from the state array, and returns null.
 */
package com.norsarel.tx.security.rolemapper.impl;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure33 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure33(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        Object[] state = (Object[])this.state;
        // The Map cast is unchecked, so wrong key or value types surface only where the target
        // uses them.
        SecurityRolePermissionConfiguration.access$1700((SecurityRolePermissionConfiguration)state[0], (Map)state[1], (JoinPoint)state[2]);
        return null;
    }
}
