// Stand-in for the host application's text editor: a JFace text viewer over a BinaryEditorInput,
// whose text Save writes back into the input.
package org.renranex.dbeaver.ui.editors.text;

import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;
import org.renranex.dbeaver.ui.editors.BinaryEditorInput;

public class BaseTextEditor extends EditorPart {

    private TextViewer textViewer;

    public TextViewer getTextViewer() {
        return textViewer;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
    }

    @Override
    public void createPartControl(Composite parent) {
        BinaryEditorInput input = (BinaryEditorInput) getEditorInput();
        textViewer = new TextViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        textViewer.setDocument(new Document(new String(input.getData(), Charset.forName(input.getCharset()))));
        textViewer.setEditable(!input.isReadOnly());
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        BinaryEditorInput input = (BinaryEditorInput) getEditorInput();
        input.setData(textViewer.getDocument().get().getBytes(Charset.forName(input.getCharset())));
    }

    @Override
    public void doSaveAs() {
    }

    /**
     * Always false in this stub, so edits never mark the part dirty, unlike the host's text
     * editor, which reports unsaved document changes.
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
        textViewer.getTextWidget().setFocus();
    }
}
