// Stand-in for the host application's content value that holds raw bytes.
package org.renranex.dbeaver.model.impl.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDContentStorage;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;

public class ContentBytes implements DBDContent, DBDContentStorage {

    private final byte[] data;

    public ContentBytes(byte[] data) {
        this.data = data;
    }

    @Override
    public DBDContentStorage getContents(VoidProgressMonitor monitor) {
        return this;
    }

    @Override
    public InputStream getContentStream() {
        return new ByteArrayInputStream(data);
    }
}
