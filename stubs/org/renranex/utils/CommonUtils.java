// Stand-in for the host application's common helpers.
package org.renranex.utils;

public class CommonUtils {

    public static String toString(Object object) {
        return object == null ? "" : object.toString();
    }
}
