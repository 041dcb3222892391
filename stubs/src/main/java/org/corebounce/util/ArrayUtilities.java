/*
 * Stand-in for the host application's org.corebounce.util.ArrayUtilities (not served by any
 * registry).
 */
package org.corebounce.util;

import java.util.Objects;

public class ArrayUtilities {
    /** Whether an element of the array (null: none) equals the object. */
    public static boolean containsEquals(Object[] array, Object object) {
        if (array != null)
            for (Object element : array)
                if (Objects.equals(element, object))
                    return true;
        return false;
    }
}
