// Stand-in for the host application's start: it does the host's part and no more. It builds a
// result set with one row per file named on the command line, hands it to a JSON or XML document
// presentation in a window, and runs until the window is closed.
// Arguments: json|xml FILE...  A .json file becomes a JSON document; any other file becomes a raw
// content value, which the presentation turns into a document itself.
package org.renranex.dbeaver.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import com.renranex.dbeaver.ent.ui.resultset.AbstractDocumentPresentation;
import com.renranex.dbeaver.ent.ui.resultset.json.JSONPresentation;
import com.renranex.dbeaver.ent.ui.resultset.xml.XMLPresentation;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.renranex.dbeaver.model.data.DBDAttributeBinding;
import org.renranex.dbeaver.model.impl.data.ContentBytes;
import org.renranex.dbeaver.model.impl.data.DBDDocumentJSON;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetController;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetModel;

public class DocumentPresentationExample {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: json|xml FILE...");
            System.exit(2);
        }
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Documents");
        shell.setSize(900, 700);
        open(shell, args[0], Arrays.copyOfRange(args, 1, args.length));
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    public static AbstractDocumentPresentation open(Shell shell, String kind, String... files) throws IOException {
        ResultSetModel model = new ResultSetModel(new DBDAttributeBinding(0));
        for (String file : files) {
            model.addRow(readValue(Path.of(file)));
        }
        ResultSetController controller = new ResultSetController(shell.getDisplay(), model);
        controller.setCurrentRow(model.getRow(0));

        shell.setLayout(new GridLayout());
        AbstractDocumentPresentation presentation = kind.equals("xml") ? new XMLPresentation() : new JSONPresentation();
        presentation.createPresentation(controller, shell);
        presentation.refreshData(true, false);
        shell.layout();
        return presentation;
    }

    public static Object readValue(Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        if (!file.toString().endsWith(".json")) {
            return new ContentBytes(data);
        }
        Map<String, Object> properties = Map.of(
            "id", file.getFileName().toString(),
            "createTime", new Date(Files.getLastModifiedTime(file).toMillis()));
        return new DBDDocumentJSON(new String(data, StandardCharsets.UTF_8), properties);
    }
}
