/*
 * Replays a void call to SecurityRolePermissionConfiguration.access$1400 with the configuration,
 * an AtomicLong and a JoinPoint taken from the captured state array.
 */
package com.norsarel.tx.security.rolemapper.impl;

import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SecurityRolePermissionConfiguration$AjcClosure27 extends AroundClosure
{
    public SecurityRolePermissionConfiguration$AjcClosure27(Object[] args)
    {
        super(args);
    }
    public Object run(Object[] args)
    {
        Object[] state = (Object[])this.state;
        // The AtomicLong is passed by reference, so any change the target makes to it is seen by
        // every holder of that object.
        SecurityRolePermissionConfiguration.access$1400((com.norsarel.tx.security.rolemapper.impl.SecurityRolePermissionConfiguration)state[0], (AtomicLong)state[1], (JoinPoint)state[2]);
        return null;
    }
}
