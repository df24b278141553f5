// Stand-in for the host application's general helpers.
package org.renranex.dbeaver.utils;

public class GeneralUtils {

    public static String getDefaultLineSeparator() {
        return System.lineSeparator();
    }
}
