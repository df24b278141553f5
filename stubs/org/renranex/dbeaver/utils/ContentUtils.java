// Stand-in for the host application's content helpers.
package org.renranex.dbeaver.utils;

import java.io.Closeable;
import java.io.IOException;

public class ContentUtils {

    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do: the stream was read already
        }
    }
}
