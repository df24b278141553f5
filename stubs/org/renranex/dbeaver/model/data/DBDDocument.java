// Stand-in for the host application's document value.
package org.renranex.dbeaver.model.data;

import java.io.InputStream;
import java.io.OutputStream;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;

public interface DBDDocument {

    Object getDocumentProperty(String name);

    Object getRootNode();

    void serializeDocument(VoidProgressMonitor monitor, OutputStream stream, String encoding) throws DBException;

    void updateDocument(VoidProgressMonitor monitor, InputStream stream, String encoding) throws DBException;
}
