// Stand-in for the host application's large content value.
package org.renranex.dbeaver.model.data;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;

public interface DBDContent {

    DBDContentStorage getContents(VoidProgressMonitor monitor) throws DBException;
}
