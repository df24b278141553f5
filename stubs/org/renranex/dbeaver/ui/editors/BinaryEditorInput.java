// Stand-in for the host application's editor input over a byte array held in memory; it is its
// own storage.
package org.renranex.dbeaver.ui.editors;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class BinaryEditorInput implements IEditorInput, IStorage {

    private final String name;
    private byte[] data;
    private final boolean readOnly;
    private final String charset;

    public BinaryEditorInput(String name, byte[] data, boolean readOnly, String charset) {
        this.name = name;
        this.data = data;
        this.readOnly = readOnly;
        this.charset = charset;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public InputStream getContents() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public IPath getFullPath() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
