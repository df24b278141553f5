/*
 * Adds XML to the result set's document presentation. Documents are drawn by an XMLRenderer and
 * edited in an XMLEditor, which is fed their serialized bytes. Raw column content becomes a
 * document through XMLContentDocument, a content proxy whose factory parses the stored stream into
 * a DOM and wraps it as DBDDocumentXML.
 */
package com.renranex.dbeaver.ent.ui.resultset.xml;

import com.renranex.dbeaver.ent.ui.resultset.AbstractDocumentPresentation;
import com.renranex.dbeaver.ent.ui.resultset.IDocumentRenderer;

import java.io.InputStream;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDContentStorage;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.impl.data.DBDDocumentContentProxy;
import org.renranex.dbeaver.model.impl.data.DBDDocumentXML;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetRow;
import org.renranex.dbeaver.ui.editors.BinaryEditorInput;
import org.renranex.dbeaver.ui.editors.xml.XMLEditor;
import org.renranex.dbeaver.utils.ContentUtils;
import org.renranex.utils.xml.XMLUtils;
import org.w3c.dom.Document;

/**
 * XML document presentation
 */
public class XMLPresentation extends AbstractDocumentPresentation {

    static final Log log = Log.getLog(XMLPresentation.class);

    public XMLPresentation() {
    }

    @NotNull
    @Override
    protected IDocumentRenderer createRenderer(@NotNull Composite frame, @NotNull ResultSetRow row, @NotNull DBDDocument document) {
        return new XMLRenderer(controller, document);
    }

    @NotNull
    @Override
    protected IEditorInput createEditorInput(@NotNull DBDDocument document) {
        // The document is serialized with DEFAULT_ENCODING under the input name "#document".
        return new BinaryEditorInput("#document", convertDocumentToData(document), false, DEFAULT_ENCODING);
    }

    @NotNull
    @Override
    protected IEditorPart createEditorPart() throws DBException {
        return new XMLEditor();
    }

    /**
     * If building the proxy fails, the error is logged and null is returned instead of being
     * propagated.
     */
    @Nullable
    @Override
    public DBDDocument createDocumentFromContent(@NotNull DBDContent content) {
        try {
            return new XMLContentDocument(content);
        } catch (DBException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Adapts DBDContent to DBDDocument by supplying the parsing step to DBDDocumentContentProxy.
     */
    private static class XMLContentDocument extends DBDDocumentContentProxy {

        public XMLContentDocument(DBDContent content) throws DBException {
            super(content);
        }

        @NotNull
        @Override
        protected DBDDocument createDocumentFromContent(@NotNull DBDContent content) throws DBException {
            try {
                Document xmlDocument;
                // Content is read with VoidProgressMonitor, so no progress is reported. A null
                // storage gives an empty XML document instead of an error.
                DBDContentStorage xmlContent = content.getContents(VoidProgressMonitor.INSTANCE);
                if (xmlContent != null) {
                    InputStream contentStream = xmlContent.getContentStream();
                    try {
                        xmlDocument = XMLUtils.parseDocument(contentStream);
                    } finally {
                        ContentUtils.close(contentStream);
                    }
                } else {
                    xmlDocument = XMLUtils.createDocument();
                }
                return new DBDDocumentXML(xmlDocument);
            } catch (Exception e) {
                throw new DBException("Error creating XML document", e);
            }
        }
    }
}
