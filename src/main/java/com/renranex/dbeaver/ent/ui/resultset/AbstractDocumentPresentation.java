/*
 * Shows result set rows as a vertical stack of document frames painted on one scrollable canvas,
 * and opens an embedded editor on demand for the selected frame. refreshData builds one
 * DocumentFrame per model row, or a single frame for the current row in record mode.
 * updateMeasures then stacks the frames top to bottom, records each frame's top offset, and sizes
 * the scrollbars from the summed height and the widest frame. Painting, hit testing and editor
 * placement convert between canvas coordinates and these document offsets through verticalOffset
 * and horizontalOffset, which track the scrollbar selections. A mouse click picks selectedFrame
 * and syncs the controller's current row; double-click or openValueEditor remeasures that frame at
 * editing size and shifts the frames below it, and closeEditor undoes this.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDAttributeBinding;
import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.controls.resultset.AbstractPresentation;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetController;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetEditor;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetPresentation;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetSelection;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetModel;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetRow;
import org.renranex.dbeaver.ui.editors.SubEditorSite;
import org.renranex.dbeaver.ui.editors.text.BaseTextEditor;

/**
 * Abstract document presentation.
 * Renders each document as a separate paragraph.
 */
public abstract class AbstractDocumentPresentation extends AbstractPresentation implements IResultSetEditor {

    /**
     * Charset name passed to serializeDocument when a document is turned into bytes for display or
     * editing.
     */
    public static final String DEFAULT_ENCODING = "utf-8";

    private Canvas canvas;
    /**
     * Kept in model row order, and a frame's list index equals its frame number, because
     * getFrameAt and updateFrameOffsets index this list by getFrameNumber.
     */
    private List<DocumentFrame> frames = new ArrayList<>();
    // Top frame. Not always fully visible (but always partially visible)
    private DocumentFrame topFrame = null;
    /**
     * Document-space pixel offset of the viewport's top edge, kept equal to the vertical scrollbar
     * selection; frame top offsets use the same coordinates.
     */
    private int verticalOffset = 0;
    private int horizontalOffset = 0;

    /**
     * Created once against the canvas so frames can be measured outside paint events; it is
     * disposed together with the canvas.
     */
    private GC sizingGC;
    private ScrollBar vScroll;
    private ScrollBar hScroll;

    private Color colorShadow;
    private Color colorForeground;
    private Color editBorderColor;
    private Font largeFont;
    private Font smallFont;
    /**
     * Frame under the last mouse-down, or the frame for the current row after scrollToRow; it
     * alone receives mouse move and up events and hosts the editor, and it is null after a click
     * on empty space.
     */
    private DocumentFrame selectedFrame;
    private Color backgroundAdded;
    private Color backgroundDeleted;
    private Color backgroundModified;
    private Color backgroundNormal;

    public IResultSetController getController() {
        return controller;
    }

    /**
     * The canvas is double-buffered and owns both scrollbars, and every input event is forwarded
     * to a private handler. Two extra fonts are derived from the first FontData of the parent
     * font: for example, a 9-point parent gives a 13-point bold large font and an 8-point small
     * font.
     */
    @Override
    public void createPresentation(@NotNull IResultSetController controller, @NotNull Composite parent) {
        super.createPresentation(controller, parent);

        UIUtils.createHorizontalLine(parent);

        // Canvas
        this.canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED | SWT.H_SCROLL | SWT.V_SCROLL);
        this.canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

        canvas.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
        // The GC is created after the text font is set, so measuring uses the same font that
        // onPaint applies to the paint GC and sizes match what is drawn.
        this.sizingGC = new GC(canvas);

        this.colorShadow = canvas.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
        this.colorForeground = controller.getDefaultForeground();
        this.editBorderColor = canvas.getDisplay().getSystemColor(SWT.COLOR_RED);

        {
            // Fonts
            Font normalFont = parent.getFont();
            FontData[] fontData = normalFont.getFontData();
            fontData[0].setStyle(fontData[0].getStyle() | SWT.BOLD);
            fontData[0].setHeight(fontData[0].getHeight() + 4);
            this.largeFont = new Font(normalFont.getDevice(), fontData[0]);

            // The font data is fetched again so the small font starts from the parent's own style
            // and height, not from the bolded, enlarged copy.
            fontData = normalFont.getFontData();
            fontData[0].setHeight(fontData[0].getHeight() - 1);
            this.smallFont = new Font(normalFont.getDevice(), fontData[0]);
        }

        // Both bars start visible, but updateMeasures later hides the horizontal one whenever the
        // widest frame fits the page.
        vScroll = canvas.getVerticalBar();
        vScroll.setVisible(true);
        hScroll = canvas.getHorizontalBar();
        hScroll.setVisible(true);

        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });
        canvas.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                onMouseMove(e);
            }
        });
        canvas.addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {
                onMouseDoubleClick(e);
            }

            public void mouseDown(MouseEvent e) {
                onMouseDown(e);
            }

            public void mouseUp(MouseEvent e) {
                onMouseUp(e);
            }
        });
        canvas.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                onKeyPressed(e);
            }

            public void keyReleased(KeyEvent e) {
                onKeyReleased(e);
            }
        });
        vScroll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onVerticalScroll();
            }
        });
        hScroll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onHorizontalScroll();
            }
        });
        // A resize changes the page height and width that feed the scrollbar thumbs, so frames are
        // remeasured before the redraw.
        canvas.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                updateMeasures();
                canvas.redraw();
            }
        });
        canvas.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                onFocusGain(e);
            }
        });

        registerContextMenu();
        trackPresentationControl();

        UIUtils.enableHostEditorKeyBindingsSupport(controller.getSite(), canvas);

        // Only the sizing GC and the two fonts created here are disposed. System colors belong to
        // the display, and theme colors belong to the registry.
        canvas.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                UIUtils.dispose(sizingGC);
                UIUtils.dispose(largeFont);
                UIUtils.dispose(smallFont);
            }
        });

        // Runs last, so the state colors are available before the first data refresh paints any
        // frame.
        applyThemeSettings(controller);
    }

    /**
     * The added, deleted and modified backgrounds come from the current workbench theme's color
     * registry by key; the normal background is the controller's default.
     */
    private void applyThemeSettings(@NotNull IResultSetController controller)
    {
        IThemeManager themeManager = controller.getSite().getWorkbenchWindow().getWorkbench().getThemeManager();
        ITheme currentTheme = themeManager.getCurrentTheme();
        backgroundAdded = currentTheme.getColorRegistry().get("org.renranex.dbeaver.sql.resultset.color.cell.new.background");
        backgroundDeleted = currentTheme.getColorRegistry().get("org.renranex.dbeaver.sql.resultset.color.cell.deleted.background");
        backgroundModified = currentTheme.getColorRegistry().get("org.renranex.dbeaver.sql.resultset.color.cell.modified.background");
        this.backgroundNormal = controller.getDefaultBackground();
    }

    /**
     * Up and down move by the scrollbar increment (32 pixels from updateMeasures), page keys move
     * by the page height, and Home and End jump to the limits. For example, from selection 10, up
     * gives max(0, -22) = 0. Left and right are consumed with no effect, and every move is applied
     * through onVerticalScroll.
     */
    private void onKeyPressed(KeyEvent e)
    {
        switch (e.keyCode) {
            case SWT.ARROW_UP:
                vScroll.setSelection(Math.max(0, vScroll.getSelection() - vScroll.getIncrement()));
                onVerticalScroll();
                break;
            case SWT.ARROW_DOWN:
                vScroll.setSelection(Math.min(vScroll.getMaximum(), vScroll.getSelection() + vScroll.getIncrement()));
                onVerticalScroll();
                break;
            case SWT.ARROW_LEFT:
            case SWT.ARROW_RIGHT:
                break;
            case SWT.PAGE_UP:
                vScroll.setSelection(Math.max(0, vScroll.getSelection() - vScroll.getPageIncrement()));
                onVerticalScroll();
                break;
            case SWT.PAGE_DOWN:
                vScroll.setSelection(Math.min(vScroll.getMaximum(), vScroll.getSelection() + vScroll.getPageIncrement()));
                onVerticalScroll();
                break;
            case SWT.HOME:
                vScroll.setSelection(0);
                onVerticalScroll();
                break;
            case SWT.END:
                vScroll.setSelection(vScroll.getMaximum());
                onVerticalScroll();
                break;
        }
    }

    private void onKeyReleased(KeyEvent e)
    {

    }

    /**
     * Returns early when the offset is unchanged, which avoids a redraw. The open editor is a real
     * control rather than painted content, so its bounds have to follow the new offset.
     */
    private void onVerticalScroll()
    {
        if (verticalOffset == vScroll.getSelection()) {
            return;
        }
        verticalOffset = vScroll.getSelection();
        if (selectedFrame != null) {
            selectedFrame.updateEditorBounds();
        }
        canvas.redraw();
    }

    private void onHorizontalScroll()
    {
        if (horizontalOffset == hScroll.getSelection()) {
            return;
        }
        horizontalOffset = hScroll.getSelection();
        // Scroll screen - do NOT update measures
        if (selectedFrame != null) {
            selectedFrame.updateEditorBounds();
        }
        canvas.redraw();
    }

    /**
     * Depends on frames being ordered by increasing top offset. For example, with offset 200, page
     * height 100 and frames spanning 0–100, 100–350 and 350–430, the first frame is skipped, the
     * second becomes topFrame, and the loop stops at the third because 350 − 200 > 100.
     */
    private void onPaint(PaintEvent e)
    {
        Rectangle clientArea = canvas.getClientArea();
        int pageHeight = clientArea.height;

        // Matches the font the sizing GC was created with, so painted text fits the measured frame
        // sizes.
        e.gc.setFont(canvas.getFont());

        topFrame = null;
        for (DocumentFrame frame : frames) {
            if (frame.getTopOffset() + frame.getSize().y < verticalOffset) {
                // Out of screen - skip to the next frame
                continue;
            }
            if (frame.getTopOffset() - verticalOffset > pageHeight) {
                // This frame is out of screen - all other frames are also not visible
                break;
            }
            if (topFrame == null) {
                // Found top frame. Usually it is partially visible
                topFrame = frame;
            }
            Rectangle bounds = frame.getBounds(clientArea);
            frame.paintFrame(e.gc, canvas, bounds);
        }
    }

    private void onMouseMove(MouseEvent e)
    {
        if (selectedFrame != null) {
            selectedFrame.onMouseMove(e);
        }
    }

    /**
     * The editor closes only when the click lands on a different frame, so a click inside the
     * frame being edited keeps it open. The close runs before selectedFrame is reassigned so that
     * it acts on the old frame. The controller's row is changed only when it differs, which avoids
     * redundant edit control updates and redraws.
     */
    private void onMouseDown(MouseEvent e)
    {
        if ((canvas.getStyle() & SWT.NO_FOCUS) != SWT.NO_FOCUS) {
            canvas.forceFocus();
        }
        DocumentFrame newSelection = getFrameAt(e.x, e.y);
        if (newSelection != selectedFrame) {
            closeEditor();
        }
        selectedFrame = newSelection;
        if (selectedFrame != null) {
            if (controller.getCurrentRow() != selectedFrame.getRow()) {
                controller.setCurrentRow(selectedFrame.getRow());
                controller.updateEditControls();
                canvas.redraw();
            }
            selectedFrame.onMouseDown(e);
        }
    }

    private void onMouseUp(MouseEvent e)
    {
        if (selectedFrame != null) {
            selectedFrame.onMouseUp(e);
        }
    }

    /**
     * Acts on the frame chosen by the mouse-down that precedes every double-click.
     */
    private void onMouseDoubleClick(MouseEvent e)
    {
        showEditor();
    }

    private void onFocusGain(FocusEvent e)
    {

    }

    public Color getBackgroundNormal() {
        return backgroundNormal;
    }

    public Color getBackgroundModified() {
        return backgroundModified;
    }

    public Color getBackgroundDeleted() {
        return backgroundDeleted;
    }

    public Color getBackgroundAdded() {
        return backgroundAdded;
    }

    /////////////////////////////////////////////////////////
    // Frames & movements

    public void showFrame(@NotNull DocumentFrame frame)
    {
        // Scrolls only when the frame's top edge lies above the viewport or below its bottom, and
        // then brings that top edge to the top of the view. A frame whose top is visible but whose
        // bottom is cut off stays where it is.
        if (frame.getTopOffset() < verticalOffset || frame.getTopOffset() > verticalOffset + canvas.getClientArea().height) {
            vScroll.setSelection(frame.getTopOffset());
            onVerticalScroll();
        }
    }

    @Nullable
    public DocumentFrame findSelectedFrame()
    {
        // Rows are matched by identity against the controller's current row, with a linear scan;
        // without a current row there is no selected frame.
        ResultSetRow currentRow = controller.getCurrentRow();
        if (currentRow == null) {
            return null;
        }
        for (DocumentFrame frame : frames) {
            if (frame.getRow() == currentRow) {
                return frame;
            }
        }
        return null;
    }

    @Nullable
    public DocumentFrame getFrameAt(int x, int y)
    {
        // topFrame is set only by painting, so before the first paint no frame can be hit. Only y
        // is shifted into document coordinates, and the scan starts at topFrame's frame number
        // because earlier frames lie above the view.
        if (topFrame == null) {
            // No any view
            return null;
        }
        y += verticalOffset;
        for (int i = topFrame.getFrameNumber(); i < frames.size(); i++) {
            DocumentFrame frame = frames.get(i);
            if (frame.isInPosition(x, y)) {
                return frame;
            }
        }
        return null;
    }

    public int getVerticalOffset()
    {
        return verticalOffset;
    }

    public int getHorizontalOffset()
    {
        return horizontalOffset;
    }

    /**
     * Outside record mode, a full refresh rebuilds every frame, while append only adds frames for
     * new rows. For example, 50 existing frames and a model now holding 80 rows creates frames 50
     * through 79. Record mode always shows one frame, numbered 0, for the current row, and resets
     * the scroll offsets. Either way the layout is remeasured afterwards.
     */
    private void initFrames(boolean append)
    {
        if (!controller.isRecordMode()) {
            int firstRow = 0;
            if (!append) {
                clearFrames();
            } else {
                firstRow = frames.size();
            }
            ResultSetModel model = controller.getModel();
            int frameCount = model.getRowCount();

            for (int i = firstRow; i < frameCount; i++) {
                DocumentFrame frame = new DocumentFrame(this, i);
                frame.setRow(model.getDocumentAttribute(), model.getRow(i));
                frames.add(frame);
            }
        } else {
            clearFrames();
            clearMetaData();
            DocumentFrame frame = new DocumentFrame(this, 0);
            frame.setRow(controller.getModel().getDocumentAttribute(), controller.getCurrentRow());
            frames.add(frame);
        }

        updateMeasures();
    }

    /**
     * Restacks all frames from offset zero in list order, measures each one at its non-editing
     * size, and takes the total height and the largest width for the scrollbars.
     */
    private void updateMeasures() {
        Rectangle clientArea = canvas.getClientArea();
        int pageHeight = clientArea.height;
        int pageWidth = clientArea.width;

        int totalHeight = 0;
        int maxWidth = 0;
        for (DocumentFrame frame : frames) {
            frame.setTopOffset(totalHeight);

            frame.updateSizes(sizingGC, false);

            Point frameSize = frame.getSize();
            totalHeight += frameSize.y;
            maxWidth = Math.max(maxWidth, frameSize.x);
        }
        // The scroll position is kept, range 0..totalHeight, thumb and page step equal to the
        // visible height, and a line step of 32 pixels. For example, frames 100, 250 and 80 pixels
        // high give a maximum of 430; a 300-pixel page then scrolls through the remaining 130.
        vScroll.setValues(verticalOffset, 0, totalHeight, pageHeight, 32, pageHeight);
        hScroll.setValues(horizontalOffset, 0, maxWidth, pageWidth, 32, pageWidth);
        // The scrollbars clamp the position to the new range, and the offsets follow them.
        verticalOffset = vScroll.getSelection();
        horizontalOffset = hScroll.getSelection();

        // Only the horizontal bar is hidden when its content fits: for example, a widest frame of
        // 600 pixels on an 800-pixel page hides it, while the vertical bar stays visible.
        hScroll.setVisible(maxWidth > pageWidth);
    }

    /**
     * Calls dispose on each frame before the list is emptied.
     */
    private void clearFrames() {
        for (DocumentFrame frame : frames) {
            frame.dispose();
        }
        frames.clear();
    }

    /////////////////////////////////////////////////////////
    // IResultSetPresentation

    @Override
    public Canvas getControl()
    {
        return canvas;
    }

    @Override
    public void refreshData(boolean refreshMetadata, boolean append)
    {
        // Painting is suspended while the frames are rebuilt and measured, and the finally block
        // re-enables it even if building fails.
        canvas.setRedraw(false);
        try {
            initFrames(append);
        } finally {
            canvas.setRedraw(true);
        }
    }

    @Override
    public void formatData(boolean refreshData)
    {
        // Nothing to do
    }

    /**
     * Only the offsets are reset here; the scrollbars pick up the zero position the next time
     * updateMeasures passes verticalOffset to setValues.
     */
    @Override
    public void clearMetaData()
    {
        topFrame = null;
        verticalOffset = 0;
        horizontalOffset = 0;
    }

    @Override
    public void updateValueView()
    {

    }

    @Override
    public void changeMode(boolean recordMode)
    {

    }

    /**
     * The editor closes while selectedFrame still points at the old frame. After the superclass
     * handles the position, the selection is re-derived from the controller's current row and
     * scrolled into view.
     */
    @Override
    public void scrollToRow(@NotNull IResultSetPresentation.RowPosition position)
    {
        closeEditor();

        super.scrollToRow(position);
        selectedFrame = findSelectedFrame();
        if (selectedFrame != null) {
            showFrame(selectedFrame);
        }
    }

    @Nullable
    @Override
    public DBDAttributeBinding getCurrentAttribute()
    {
        // Each row is rendered as one whole document, so the current attribute is always the
        // model's document attribute, whatever frame is selected.
        return controller.getModel().getDocumentAttribute();
    }

    /**
     * Copies only the selected frame; the header flag and display format are the only arguments
     * that reach its conversion, and there is no result without a selection.
     */
    @Nullable
    @Override
    public String copySelectionToString(boolean copyHeader, boolean copyRowNumbers, boolean cut, String delimiter, DBDDisplayFormat format)
    {
        if (selectedFrame != null) {
            return selectedFrame.convertToString(copyHeader, format);
        } else {
            return null;
        }
    }


    public Color getColorShadow()
    {
        return colorShadow;
    }

    public Color getColorForeground()
    {
        return colorForeground;
    }

    public Color getEditBorderColor()
    {
        return editBorderColor;
    }

    public Font getLargeFont() {
        return largeFont;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    /////////////////////////////////////////////////////////
    // Operations

    protected IEditorPart createEditor(Composite frame, DBDDocument document) throws DBException {
        // Follows the Eclipse part lifecycle: init with a sub-site wrapping the controller's site,
        // then createPartControl. If init fails, the part is disposed and the failure is wrapped
        // in a DBException. Text editors also get host key bindings, hidden idle scrollbars, and
        // Escape to close the editor. The frame is laid out before focus moves to the editor.
        IEditorSite site = new SubEditorSite(controller.getSite());
        IEditorInput input = createEditorInput(document);
        IEditorPart editor = createEditorPart();

        try {
            editor.init(site, input);
        } catch (PartInitException e) {
            editor.dispose();
            throw new DBException("Can't initialize document editor", e);
        }

        editor.createPartControl(frame);
        if (editor instanceof BaseTextEditor) {
            StyledText textWidget = ((BaseTextEditor) editor).getTextViewer().getTextWidget();
            UIUtils.enableHostEditorKeyBindingsSupport(controller.getSite(), textWidget);
            textWidget.setAlwaysShowScrollBars(false);
            textWidget.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    switch (e.keyCode) {
                        case SWT.ESC:
                            closeEditor();
                            break;
                    }
                }
            });
        }
        frame.layout();
        editor.setFocus();
        return editor;
    }

    /**
     * Grows the selected frame to its editing size and shifts the frames below it. If the frame is
     * then not wholly visible, the frame is scrolled to the top: for example, top 500 and height
     * 400 in a 500-pixel view at offset 300 ends at 900, past 800, so the offset becomes 500. If
     * opening fails, closeEditor restores the normal size before the error dialog appears.
     */
    void showEditor()
    {
        if (selectedFrame != null) {
            try {

                selectedFrame.updateSizes(sizingGC, true);
                updateFrameOffsets(selectedFrame);

                Rectangle clientArea = getControl().getClientArea();
                if (selectedFrame.getTopOffset() < verticalOffset || selectedFrame.getTopOffset() + selectedFrame.getSize().y > verticalOffset + clientArea.height) {

                    verticalOffset = selectedFrame.getTopOffset();
                    vScroll.setSelection(verticalOffset);
                }

                selectedFrame.showEditor();
            } catch (DBException ex) {
                closeEditor();
                UIUtils.showErrorDialog(canvas.getShell(), "Editor error", "Can't open document editor", ex);
            }
        }
    }

    /**
     * Does nothing when no frame is selected.
     */
    void closeEditor()
    {
        if (selectedFrame != null) {
            selectedFrame.closeEditor();
            // After the editor closes, this frame is remeasured in its non-editing size, and the
            // frames below it move to follow.
            selectedFrame.updateSizes(sizingGC, false);
            updateFrameOffsets(selectedFrame);
            canvas.redraw();
        }
    }

    /**
     * Moves the frames after a remeasured frame, so that each still starts where the previous one
     * ends.
     */
    private void updateFrameOffsets(@NotNull DocumentFrame frame)
    {
        // For example, a frame at 100 that has grown to 400 pixels moves the next frame to 500,
        // and the frame after that to 500 plus the next frame's height.
        int topOffset = frame.getTopOffset() + frame.getSize().y;
        for (int i = frame.getFrameNumber() + 1; i < frames.size(); i++) {
            frames.get(i).setTopOffset(topOffset);
            topOffset += frames.get(i).getSize().y;
        }
    }

    /**
     * Serializes into memory with DEFAULT_ENCODING. Any failure is returned as the error message
     * and stack trace in bytes instead of being thrown, so callers always get displayable content;
     * that error text uses the platform default charset.
     */
    protected byte[] convertDocumentToData(DBDDocument document) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.serializeDocument(VoidProgressMonitor.INSTANCE, baos, DEFAULT_ENCODING);

            return baos.toByteArray();
        } catch (Exception e) {
            StringWriter buf = new StringWriter();
            e.printStackTrace(new PrintWriter(buf, true));
            return ("Error transforming document: " + buf.toString()).getBytes();
        }
    }

    /**
     * The inline flag plays no part. With a selection, the editor is opened and the frame's editor
     * container is returned; otherwise there is no control.
     */
    @Nullable
    @Override
    public Control openValueEditor(boolean inline)
    {
        if (selectedFrame != null) {
            showEditor();
            return selectedFrame.getEditorFrame();
        }
        return null;
    }

    @Override
    public void pasteFromClipboard()
    {
        // Nothing to do
    }

    /**
     * An empty structured selection stands for no selected frame; otherwise the selection wraps
     * the selected frame.
     */
    @Override
    public ISelection getSelection() {
        if (selectedFrame == null) {
            return new StructuredSelection();
        }
        return new DocumentSelection();
    }

    /**
     * Only a DocumentFrame as the first element changes the selection; anything else leaves it
     * untouched. No redraw, row change or editor close follows.
     */
    @Override
    public void setSelection(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object firstElement = ((IStructuredSelection) selection).getFirstElement();
            if (firstElement instanceof DocumentFrame) {
                selectedFrame = ((DocumentFrame) firstElement);
            }
        }
    }

    /////////////////////////////////////////////////////////
    // Abstract methods

    @NotNull
    protected abstract IDocumentRenderer createRenderer(@NotNull Composite parent, @NotNull ResultSetRow row, @NotNull DBDDocument document);

    /**
     * Called from createEditor before the editor part is created, to give the part its input.
     */
    @NotNull
    protected abstract IEditorInput createEditorInput(@NotNull DBDDocument document);

    /**
     * The returned part is initialized by createEditor, which disposes it if init fails.
     */
    @NotNull
    protected abstract IEditorPart createEditorPart() throws DBException;

    @Nullable
    public abstract DBDDocument createDocumentFromContent(@NotNull DBDContent content);

    /**
     * The frame is captured as the selection element when the selection is built, but
     * getSelectedRows reads selectedFrame at call time, so it reports the frame that is selected
     * then.
     */
    private class DocumentSelection extends StructuredSelection implements IResultSetSelection
    {
        public DocumentSelection() {
            super(selectedFrame);
        }

        @Override
        public IResultSetController getController() {
            return controller;
        }

        @Override
        public Collection<ResultSetRow> getSelectedRows() {
            return Collections.singleton(selectedFrame.getRow());
        }
    }

}
