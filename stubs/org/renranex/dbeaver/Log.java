// Stand-in for the host application's log: hands on to java.util.logging.
package org.renranex.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(Logger.getLogger(forClass.getName()));
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
        } else {
            logger.log(Level.SEVERE, String.valueOf(message));
        }
    }
}
