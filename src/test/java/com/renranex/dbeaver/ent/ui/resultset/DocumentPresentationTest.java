/*
 * Opens a JSON or XML document presentation in a real SWT shell through the example's open method,
 * with one result set row per sample file. It then sends synthetic mouse and key events to the
 * presentation's canvas and checks frame sizes, scroll positions, the current row, the selection,
 * copied text and edits. The helpers turn a text column and line of a frame into canvas pixels,
 * using font metrics plus the padding the tests assume: 10 px margins and a header as tall as the
 * large font plus 20. open must run before any helper, because it sets the shell, presentation,
 * canvas, controller and model fields that they all read.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.renranex.dbeaver.ent.ui.resultset.xml.XMLPresentation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.example.DocumentPresentationExample;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetPresentation.RowPosition;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetSelection;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetController;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetModel;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetRow;

/**
 * Drives the presentations as the example joins them, with mouse and key events sent to the canvas.
 */
class DocumentPresentationTest {

    /**
     * The paths are relative to the working directory. readValue turns a .json file into a JSON
     * document whose id property is the file name, and any other file, such as CATALOG, into raw
     * content.
     */
    static final String ORDER = "stubs/samples/order.json";
    static final String EMPTY = "stubs/samples/empty.json";
    static final String CATALOG = "stubs/samples/catalog.xml";
    /**
     * The text expected for order.json is 21 lines long, which the first test checks as the frame
     * height in lines, and uses four-space indents and unquoted keys.
     */
    static final String ORDER_TEXT = String.join(System.lineSeparator(),
        "{",
        "    customer:{",
        "        name:\"Ada\",",
        "        tags:[",
        "            \"new\",",
        "            \"vip\"",
        "        ],",
        "        extra:{}",
        "    },",
        "    items:[",
        "        {",
        "            sku:\"A-1\",",
        "            price:12.5",
        "        },",
        "        3",
        "    ],",
        "    rate:0.00001,",
        "    paid:true,",
        "    note:\"first line",
        "          second line\"",
        "}");

    /**
     * One display is shared by all tests; only the shell is created and disposed per test.
     */
    private final Display display = Display.getDefault();
    private Shell shell;
    private AbstractDocumentPresentation presentation;
    private Canvas canvas;
    private ResultSetController controller;
    private ResultSetModel model;
    /**
     * Incremented by the paint listener that open adds; paint() waits for this count to change.
     */
    private int paints;

    /**
     * The 200-pixel shell height makes the two-document content taller than the view, which the
     * scrolling tests rely on.
     */
    private void open(String kind, String... files) throws Exception {
        shell = new Shell(display);
        shell.setSize(500, 200);
        presentation = DocumentPresentationExample.open(shell, kind, files);
        canvas = presentation.getControl();
        // The listener is added before shell.open, so the first paint is counted too.
        canvas.addPaintListener(e -> paints++);
        controller = (ResultSetController) presentation.getController();
        model = controller.getModel();
        shell.open();
        // Waiting for the first paint lays out the frames before any test asks for frameAt.
        paint();
    }

    /**
     * Disposing an already disposed shell does nothing in SWT, so tests that dispose the shell
     * themselves still end cleanly here.
     */
    @AfterEach
    void close() {
        shell.dispose();
    }

    /** Repaints the canvas and waits for the paint, which tells the presentation the top frame. */
    private void paint() {
        int painted = paints;
        canvas.redraw();
        // The 5-second deadline stops a missing paint from hanging the test; the loop then returns
        // quietly and later assertions fail instead.
        long deadline = System.currentTimeMillis() + 5000;
        while (paints == painted && System.currentTimeMillis() < deadline) {
            if (!display.readAndDispatch()) {
                // The empty timer wakes display.sleep() within 10 ms, so the deadline is checked
                // again even when no events arrive.
                display.timerExec(10, () -> { });
                display.sleep();
            }
        }
    }

    private FontMetrics metrics() {
        // A new GC is made on each call and disposed in finally; the first test enables tracking
        // and fails if any GC outlives the shell.
        GC gc = new GC(canvas);
        try {
            return gc.getFontMetrics();
        } finally {
            gc.dispose();
        }
    }

    private int charWidth() {
        // Assumes each text column is one pixel wider than the font's average width, so an average
        // of 7 gives 8 pixels per column.
        return metrics().getAverageCharWidth() + 1;
    }

    private int headerHeight() {
        // FontData height is in points; the tests add 20 to it for the header's padding.
        return presentation.getLargeFont().getFontData()[0].getHeight() + 20;
    }

    /** The frame shown at this height of the view. */
    private DocumentFrame frameAt(int y) {
        // x = 20 lies inside the frames' left area, and frames are stacked vertically, so only y
        // picks the frame.
        return presentation.getFrameAt(20, y);
    }

    /** Sends a mouse event at a text column and line of a frame. */
    private void mouse(int type, DocumentFrame frame, int column, int line) {
        int lineHeight = metrics().getHeight();
        Event event = new Event();
        event.button = 1;
        // Aims at the middle of the character after the 10 px margin; with 8 px columns, column 4
        // gives 10 + 32 + 4 = 46.
        event.x = 10 + column * charWidth() + charWidth() / 2;
        // Converts the frame's content offset into view coordinates by subtracting the scroll
        // offset, then adds the top padding, the header and half a line to hit the middle of the
        // line.
        event.y = frame.getTopOffset() - presentation.getVerticalOffset() + 10 + headerHeight()
            + line * lineHeight + lineHeight / 2;
        canvas.notifyListeners(type, event);
    }

    private void drag(DocumentFrame frame, int fromColumn, int fromLine, int toColumn, int toLine) {
        // A drag is exactly one press, one move and one release. A click is a drag of zero length,
        // after which copy returns the whole document.
        mouse(SWT.MouseDown, frame, fromColumn, fromLine);
        mouse(SWT.MouseMove, frame, toColumn, toLine);
        mouse(SWT.MouseUp, frame, toColumn, toLine);
    }

    private void click(DocumentFrame frame) {
        drag(frame, 0, 0, 0, 0);
    }

    private void key(int keyCode) {
        Event event = new Event();
        // Only keyCode is set, with no character, so only navigation keys are exercised.
        event.keyCode = keyCode;
        canvas.notifyListeners(SWT.KeyDown, event);
    }

    private String copy(boolean copyHeader) {
        // Only the header flag varies; the other arguments are always false, false, a tab
        // delimiter and the UI format.
        return presentation.copySelectionToString(copyHeader, false, false, "\t", DBDDisplayFormat.UI);
    }

    /**
     * Searches depth-first in child order and returns the first match, or null when no control of
     * that type exists.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses a button of the editor's panel. */
    private void press(String buttonText) {
        // Looks only two levels deep, at the canvas's children and their children, so a button
        // nested deeper would raise the AssertionError.
        for (Control panel : canvas.getChildren()) {
            for (Control child : panel instanceof Composite ? ((Composite) panel).getChildren() : new Control[0]) {
                if (child instanceof Button && ((Button) child).getText().equals(buttonText)) {
                    child.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        throw new AssertionError("No button " + buttonText);
    }

    /**
     * Tracking is enabled before open, so every GC made by the presentation or the helpers is
     * recorded in the device data.
     */
    @Test
    void showsEveryJsonDocumentInItsOwnMeasuredFrame() throws Exception {
        display.setTracking(true);
        open("json", ORDER, EMPTY);
        int lineHeight = metrics().getHeight();
        DocumentFrame first = frameAt(10);
        // The second frame begins right below the first, so a y just past the first frame's height
        // lands in it.
        DocumentFrame second = frameAt(first.getSize().y + 10);

        assertSame(model.getRow(0), first.getRow());
        assertSame(model.getRow(1), second.getRow());
        // 21 lines, plus 10 px of padding above and below, plus the header.
        assertEquals(21 * lineHeight + 20 + headerHeight(), first.getSize().y);
        // The empty document is shown as the single line "{}".
        assertEquals(lineHeight + 20 + headerHeight(), second.getSize().y);
        // The scroll range is exactly the sum of the frame heights, with no gaps between frames.
        assertEquals(first.getSize().y + second.getSize().y, canvas.getVerticalBar().getMaximum());

        click(first);
        assertEquals(ORDER_TEXT, copy(false));
        click(second);
        assertEquals("{}", copy(false));

        shell.dispose();
        assertTrue(Arrays.stream(display.getDeviceData().objects).noneMatch(GC.class::isInstance));
        display.setTracking(false);
    }

    @Test
    void showsXmlBuiltFromRawContent() throws Exception {
        open("xml", CATALOG);
        // The XML is shown as three lines, and this middle one sets the frame width: its length
        // times the column width plus 20.
        String widest = "<book id=\"1\" lang=\"en\"><title>Dune</title><stock/></book>";
        DocumentFrame frame = frameAt(10);
        click(frame);
        assertEquals(String.join(System.lineSeparator(),
            "<catalog name=\"Books &amp; more\">", widest, "</catalog>"), copy(false));
        assertEquals(widest.length() * charWidth() + 20, frame.getSize().x);
    }

    @Test
    void keysScrollAndStopAtTheEnds() throws Exception {
        open("json", ORDER, EMPTY);
        ScrollBar bar = canvas.getVerticalBar();
        // The largest selection the bar allows.
        int end = bar.getMaximum() - bar.getThumb();

        // ARROW_UP at the top leaves the selection at 0.
        key(SWT.ARROW_UP);
        assertEquals(0, bar.getSelection());
        key(SWT.ARROW_DOWN);
        // One ARROW_DOWN scrolls 32 pixels.
        assertEquals(32, bar.getSelection());
        key(SWT.PAGE_DOWN);
        assertEquals(32 + bar.getPageIncrement(), bar.getSelection());
        key(SWT.END);
        assertEquals(end, bar.getSelection());
        // PAGE_DOWN at the end cannot go past the end.
        key(SWT.PAGE_DOWN);
        assertEquals(end, bar.getSelection());
        key(SWT.PAGE_UP);
        // The presentation's offset follows the bar: PAGE_UP from the end gives end minus the page
        // increment.
        assertEquals(end - bar.getPageIncrement(), presentation.getVerticalOffset());
        key(SWT.HOME);
        assertEquals(0, presentation.getVerticalOffset());

        key(SWT.END);
        // Growing the shell from 200 to 260 pixels while at the end keeps the bar at its new end
        // and the offset in step with it.
        shell.setSize(500, 260);
        assertEquals(bar.getMaximum() - bar.getThumb(), bar.getSelection());
        assertEquals(bar.getSelection(), presentation.getVerticalOffset());
    }

    @Test
    void clickMakesTheRowCurrentAndDragSelectsText() throws Exception {
        open("json", ORDER, EMPTY);
        DocumentFrame first = frameAt(10);
        // Clicking the second frame makes row 1 current, so the drag below must switch back to row
        // 0.
        click(frameAt(first.getSize().y + 10));
        assertSame(model.getRow(1), controller.getCurrentRow());

        // The selection start and end are text columns (4 and 12), and the selection holds only
        // the dragged frame's row.
        drag(first, 4, 1, 12, 1);
        assertSame(model.getRow(0), controller.getCurrentRow());
        assertEquals(4, first.getSelectionStart().x);
        assertEquals(12, first.getSelectionEnd().x);
        IResultSetSelection selection = (IResultSetSelection) presentation.getSelection();
        assertEquals(List.of(model.getRow(0)), new ArrayList<>(selection.getSelectedRows()));
    }

    @Test
    void copiesTheSelectedPartOrTheWholeDocumentWithItsId() throws Exception {
        open("json", ORDER);
        DocumentFrame frame = frameAt(10);
        // From column 5 of "    customer:{" to column 10 of "        name:..."; the end column is
        // excluded.
        String selected = "ustomer:{" + System.lineSeparator() + "    na";
        drag(frame, 5, 1, 10, 2);
        assertEquals(selected, copy(false));
        // Dragging backwards gives the same text, so the start and end are put in order before
        // copying.
        drag(frame, 10, 2, 5, 1);
        assertEquals(selected, copy(false));

        click(frame);
        // With the header, the document's id comes first, followed by a bare "\n" rather than the
        // line separator.
        assertEquals("order.json\n" + ORDER_TEXT, copy(true));
    }

    @Test
    void editorSavesIntoTheDocumentAndCellAndCancelLeavesThem() throws Exception {
        open("json", ORDER, EMPTY);
        ResultSetRow row = model.getRow(0);
        // Column 0 holds the DBDDocumentJSON that readValue built for order.json.
        DBDDocument document = (DBDDocument) row.getValues()[0];
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        document.serializeDocument(VoidProgressMonitor.INSTANCE, serialized, "utf-8");

        // Kept so the test can check that Cancel leaves the same root node in place.
        Object root = document.getRootNode();

        DocumentFrame first = frameAt(10);
        click(first);
        // The frame showed another row's raw content before this row's document
        model.addRow(DocumentPresentationExample.readValue(Path.of(CATALOG)));
        // Shows the catalog's raw content in the frame first, then this row's document again,
        // before the editor opens.
        first.setRow(model.getDocumentAttribute(), model.getRow(2));
        first.setRow(model.getDocumentAttribute(), row);
        // A double-click on the frame opens the editor in place; the second frame keeps showing
        // row 1.
        mouse(SWT.MouseDoubleClick, first, 0, 0);
        assertSame(model.getRow(1), frameAt(first.getSize().y + 10).getRow());
        StyledText text = find(canvas, StyledText.class);
        // The editor starts with the document's own serialization, not the text the frame
        // displays.
        assertEquals(serialized.toString("utf-8"), text.getText());
        text.setText("{\"a\": 1}");
        press("Cancel");
        assertSame(model.getRow(1), frameAt(first.getSize().y + 10).getRow());
        // Cancel removes the editor's StyledText, leaves the root node unchanged and records no
        // change on the row.
        assertNull(find(canvas, StyledText.class));
        assertSame(root, document.getRootNode());
        assertNull(row.changes);

        // openValueEditor(true) opens the same editor without a mouse event, for the current row.
        presentation.openValueEditor(true);
        find(canvas, StyledText.class).setText("{\"a\": [1, 2]}");
        press("Save");
        assertSame(document, row.getValues()[0]);
        // The same document object is updated in place; Gson parses numbers as Double, so 1 and 2
        // become 1.0 and 2.0.
        assertEquals(Map.of("a", List.of(1.0, 2.0)), document.getRootNode());
        // The row's changes are keyed only by the document column.
        assertEquals(List.of(model.getDocumentAttribute()), new ArrayList<>(row.changes.keySet()));
    }

    @Test
    void recordModeScrollingToRowsAndAppendingRows() throws Exception {
        open("json", ORDER, EMPTY);
        // In record mode only the current row is shown, so the scroll range is one frame high.
        controller.setRecordMode(true);
        presentation.refreshData(true, false);
        paint();
        DocumentFrame only = frameAt(10);
        assertSame(model.getRow(0), only.getRow());
        assertEquals(only.getSize().y, canvas.getVerticalBar().getMaximum());

        controller.setRecordMode(false);
        presentation.refreshData(true, false);
        paint();
        DocumentFrame first = frameAt(10);
        // NEXT makes row 1 current and scrolls until less than one view height of the first frame
        // is left above it.
        presentation.scrollToRow(RowPosition.NEXT);
        assertSame(model.getRow(1), controller.getCurrentRow());
        int offset = presentation.getVerticalOffset();
        assertTrue(offset > 0 && first.getSize().y - offset < canvas.getClientArea().height);
        presentation.scrollToRow(RowPosition.FIRST);
        assertSame(model.getRow(0), controller.getCurrentRow());
        assertEquals(0, presentation.getVerticalOffset());

        int height = canvas.getVerticalBar().getMaximum();
        // The appended row comes from empty.json, so it is as tall as the second frame, whose
        // height the check below adds.
        model.addRow(DocumentPresentationExample.readValue(Path.of(EMPTY)));
        // This refresh reuses the existing frames, so the first frame is the same object
        // afterwards.
        presentation.refreshData(false, true);
        paint();
        assertSame(first, frameAt(10));
        assertEquals(height + frameAt(first.getSize().y + 10).getSize().y, canvas.getVerticalBar().getMaximum());
    }

    @Test
    void framesWithoutDocumentOrSelectionCopyNothing(@TempDir Path dir) throws Exception {
        // Collects the records that XMLPresentation logs through java.util.logging.
        List<LogRecord> errors = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { errors.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger logger = Logger.getLogger(XMLPresentation.class.getName());
        logger.addHandler(handler);
        try {
            // Malformed XML, so the first frame has no document to show.
            Path broken = Files.writeString(dir.resolve("broken.xml"), "<a><b></a>");
            open("xml", broken.toString(), CATALOG);
            // Copy gives null before any click, because nothing is selected yet.
            assertNull(copy(false));
            DocumentFrame frame = frameAt(10);
            click(frame);
            assertNull(copy(false));
            // Clicking the broken frame copies nothing and logs exactly one error.
            assertEquals(1, errors.size());
            click(frameAt(frame.getSize().y + 10));
            assertNotNull(copy(false));
        } finally {
            logger.removeHandler(handler);
        }
        // Disposed before the second open, which replaces every field that the helpers use.
        shell.dispose();

        // Raw XML content shown by the JSON presentation also gives a frame whose copy is null.
        open("json", CATALOG);
        click(frameAt(10));
        assertNull(copy(false));
    }
}
