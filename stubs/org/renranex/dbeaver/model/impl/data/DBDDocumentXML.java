// Stand-in for the host application's XML document value: a DOM document.
package org.renranex.dbeaver.model.impl.data;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;
import org.renranex.utils.xml.XMLUtils;
import org.w3c.dom.Document;

public class DBDDocumentXML implements DBDDocument {

    private Document document;

    public DBDDocumentXML(Document document) {
        this.document = document;
    }

    @Override
    public Object getDocumentProperty(String name) {
        return null;
    }

    @Override
    public Object getRootNode() {
        return document.getDocumentElement();
    }

    @Override
    public void serializeDocument(VoidProgressMonitor monitor, OutputStream stream, String encoding) throws DBException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.transform(new DOMSource(document), new StreamResult(stream));
        } catch (Exception e) {
            throw new DBException("Error serializing XML document", e);
        }
    }

    @Override
    public void updateDocument(VoidProgressMonitor monitor, InputStream stream, String encoding) throws DBException {
        try {
            document = XMLUtils.parseDocument(stream);
        } catch (Exception e) {
            throw new DBException("Error parsing XML document", e);
        }
    }
}
