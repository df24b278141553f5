// Stand-in for the host application's document built from a content value: every call goes to
// the document that the subclass creates from the content.
package org.renranex.dbeaver.model.impl.data;

import java.io.InputStream;
import java.io.OutputStream;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;

public abstract class DBDDocumentContentProxy implements DBDDocument {

    private final DBDDocument document;

    protected DBDDocumentContentProxy(DBDContent content) throws DBException {
        this.document = createDocumentFromContent(content);
    }

    protected abstract DBDDocument createDocumentFromContent(DBDContent content) throws DBException;

    @Override
    public Object getDocumentProperty(String name) {
        return document.getDocumentProperty(name);
    }

    @Override
    public Object getRootNode() {
        return document.getRootNode();
    }

    @Override
    public void serializeDocument(VoidProgressMonitor monitor, OutputStream stream, String encoding) throws DBException {
        document.serializeDocument(monitor, stream, encoding);
    }

    @Override
    public void updateDocument(VoidProgressMonitor monitor, InputStream stream, String encoding) throws DBException {
        document.updateDocument(monitor, stream, encoding);
    }
}
