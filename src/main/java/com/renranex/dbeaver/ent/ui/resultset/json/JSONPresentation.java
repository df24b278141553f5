/*
 * Adds JSON to the result set's document presentation. Each row's document is drawn by a
 * JSONRenderer. For editing, the document is turned into bytes by convertDocumentToData, wrapped
 * in a BinaryEditorInput and opened in a JSONTextEditor.
 */
package com.renranex.dbeaver.ent.ui.resultset.json;

import com.renranex.dbeaver.ent.ui.editors.json.JSONTextEditor;
import com.renranex.dbeaver.ent.ui.resultset.AbstractDocumentPresentation;
import com.renranex.dbeaver.ent.ui.resultset.IDocumentRenderer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetRow;
import org.renranex.dbeaver.ui.editors.BinaryEditorInput;

/**
 * JSON document presentation
 */
public class JSONPresentation extends AbstractDocumentPresentation {

    public JSONPresentation() {
    }

    /**
     * Frame and row are not used here. The renderer only gets the controller, which it later asks
     * for theme colors, and the document.
     */
    @NotNull
    @Override
    protected IDocumentRenderer createRenderer(@NotNull Composite frame, @NotNull ResultSetRow row, @NotNull DBDDocument document) {
        return new JSONRenderer(getController(), document);
    }

    /**
     * The document is serialized with the inherited DEFAULT_ENCODING and given the input name
     * "#document".
     */
    @NotNull
    @Override
    protected IEditorInput createEditorInput(@NotNull DBDDocument document) {
        return new BinaryEditorInput("#document", convertDocumentToData(document), false, DEFAULT_ENCODING);
    }

    @NotNull
    @Override
    protected IEditorPart createEditorPart() throws DBException {
        return new JSONTextEditor();
    }

    @Nullable
    @Override
    public DBDDocument createDocumentFromContent(@NotNull DBDContent content) {
        return null;
    }
}
