// Stand-in for the host application's progress monitor that reports nothing.
package org.renranex.dbeaver.model.runtime;

public class VoidProgressMonitor {

    public static final VoidProgressMonitor INSTANCE = new VoidProgressMonitor();
}
