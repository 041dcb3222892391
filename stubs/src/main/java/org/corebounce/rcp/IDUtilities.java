/*
 * Stand-in for the host application's org.corebounce.rcp.IDUtilities (not served by any
 * registry): the plug-in id of a class, the symbolic name of the bundle that loaded it, or its
 * package name outside OSGi.
 */
package org.corebounce.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class IDUtilities {
    public static String id(Class<?> cls) {
        Bundle bundle = FrameworkUtil.getBundle(cls);
        return bundle != null ? bundle.getSymbolicName() : cls.getPackage().getName();
    }
}
