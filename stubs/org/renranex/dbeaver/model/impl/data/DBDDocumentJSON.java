// Stand-in for the host application's JSON document value: a tree of Maps, Lists and scalars,
// parsed and written with Gson.
package org.renranex.dbeaver.model.impl.data;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;

public class DBDDocumentJSON implements DBDDocument {

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    private final Map<String, Object> properties;
    private Object rootNode;

    public DBDDocumentJSON(String text, Map<String, Object> properties) {
        this.rootNode = GSON.fromJson(text, Object.class);
        this.properties = properties;
    }

    @Override
    public Object getDocumentProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Object getRootNode() {
        return rootNode;
    }

    @Override
    public void serializeDocument(VoidProgressMonitor monitor, OutputStream stream, String encoding) throws DBException {
        try {
            Writer writer = new OutputStreamWriter(stream, encoding);
            GSON.toJson(rootNode, writer);
            writer.flush();
        } catch (Exception e) {
            throw new DBException("Error serializing JSON document", e);
        }
    }

    @Override
    public void updateDocument(VoidProgressMonitor monitor, InputStream stream, String encoding) throws DBException {
        try {
            rootNode = GSON.fromJson(new InputStreamReader(stream, encoding), Object.class);
        } catch (Exception e) {
            throw new DBException("Error parsing JSON document", e);
        }
    }
}
