/*
 * Draws one result-set row's document as a framed box on the presentation's shared canvas, tracks
 * mouse text selection inside it, and hosts an inline editor for it. setRow takes the document
 * from the row, or wraps a content value into one, and creates a renderer through the
 * presentation. updateSizes must run before painting or hit-testing, because size feeds getBounds,
 * isInPosition and the editor bounds. paintFrame draws the background, border and header, then
 * hands the rest of the area to the renderer with this frame as its state. showEditor,
 * saveEditorChanges and closeEditor create, use and dispose the editor widgets, and saving writes
 * the edited value back to the row through the controller's model.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import java.io.InputStream;
import java.util.Date;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDAttributeBinding;
import org.renranex.dbeaver.model.data.DBDContent;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.model.runtime.VoidProgressMonitor;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.controls.resultset.ResultSetRow;
import org.renranex.dbeaver.utils.ContentUtils;
import org.renranex.utils.CommonUtils;

/**
 * Frame which displays a single document
 */
class DocumentFrame implements IDocumentState {

    /**
     * Pixel gap applied twice on each side, as an outer gap and then an inner padding in
     * paintFrame, which is why updateSizes adds four margins to each dimension.
     */
    private static final int FRAME_MARGIN = 5;
    /**
     * Used only in createTextPosition; together with FRAME_MARGIN it matches the two margin insets
     * paintFrame applies before the text starts.
     */
    private static final int FRAME_BORDER = 5;

    /**
     * Supplies the canvas, fonts, colors, scroll offsets, renderer and editor factories, and the
     * controller.
     */
    private final AbstractDocumentPresentation presentation;
    private int frameNumber;
    @Nullable
    private DBDDocument document;
    /**
     * Non-null only when the row's cell held a DBDContent; saveEditorChanges then writes this
     * content back instead of the document.
     */
    private DBDContent content;
    /**
     * Null whenever no document is set; sizing, painting, copying and mouse mapping each check for
     * that.
     */
    private IDocumentRenderer renderer;

    /**
     * Frame's vertical position in the unscrolled stack of frames; getBounds subtracts the
     * presentation's vertical scroll from it.
     */
    private int topOffset = 0;
    /**
     * Recomputed in updateSizes from the large font; the initial value applies only until then.
     */
    private int headerHeight = 20;
    /**
     * Whole frame size including margins and header, replaced on each updateSizes call.
     */
    private Point size = new Point(0, 0);

    private ResultSetRow row;

    /**
     * With a renderer these are character column and line indexes from createTextPosition, not
     * pixels.
     */
    private Point selectionStart, selectionEnd;
    /**
     * True only between a left-button press and the next mouse up, so moves extend the selection
     * only while dragging.
     */
    private boolean selectionActive;

    /**
     * Both editor widgets exist only between showEditor and closeEditor.
     */
    private Composite editorFrame;
    private IEditorPart editor;

    /**
     * Drives the extra edit border in paintFrame; the editMode parameter of updateSizes is
     * separate and shadows this field.
     */
    private boolean editMode;
    private Composite buttonsPanel;

    DocumentFrame(AbstractDocumentPresentation presentation, int frameNumber) {
        this.presentation = presentation;
        this.frameNumber = frameNumber;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public ResultSetRow getRow() {
        return row;
    }

    @Override
    public boolean isSelected() {
        // Identity comparison: the frame counts as selected only when its row object is the
        // controller's current row.
        if (presentation.getController().getCurrentRow() == row) {
            return true;
        }
        return false;
    }

    /**
     * Setting the same non-null document instance again returns early, keeping the renderer and
     * the stored row; a null document always falls through and disposes any renderer.
     */
    void setDocument(ResultSetRow row, DBDDocument document) {
        if (document != null && document == this.document) {
            // Re-set the same
            return;
        }
        if (renderer != null) {
            renderer.dispose();
        }
        this.row = row;
        this.document = document;
        if (document != null) {
            // The renderer is built on the presentation's canvas for this row and document.
            renderer = presentation.createRenderer(presentation.getControl(), row, document);
        } else {
            renderer = null;
        }
    }

    public void dispose() {
        if (renderer != null) {
            renderer.dispose();
        }
        // Clearing the document means the next setDocument call never matches the same-instance
        // check, so a new renderer is created.
        document = null;
    }

    public void setRow(DBDAttributeBinding docAttr, ResultSetRow row) {
        Object[] values = row.getValues();
        // The attribute's ordinal position indexes the row's value array directly, so it must lie
        // within that array.
        Object docValue = values[docAttr.getOrdinalPosition()];
        // Content kept for a row shown before must not be saved into this one.
        content = null;
        if (docValue instanceof DBDDocument) {
            setDocument(row, (DBDDocument)docValue);
        } else if (docValue instanceof DBDContent) {
            content = (DBDContent)docValue;
            // The content is wrapped into a document for rendering, while the field keeps the
            // original so a save writes it back.
            DBDDocument document = presentation.createDocumentFromContent(content);
            setDocument(row, document);
        } else {
            setDocument(row, null);
        }
    }

    public void updateSizes(GC gc, boolean editMode) {
        // Height comes from the first FontData of the large font. For example, a height of 10
        // gives a 30 px header.
        headerHeight = presentation.getLargeFont().getFontData()[0].getHeight() + 20;
        // With a 30 px header and no renderer, size starts as (0, 30) and ends as (20, 80): 20 for
        // the four margins, plus the 30 px header added again.
        if (renderer == null) {
            size = new Point(0, headerHeight);
        } else {
            size = renderer.computeSize(gc);
        }
        size.x += FRAME_MARGIN * 4;
        size.y += FRAME_MARGIN * 4 + headerHeight;

        if (editMode) {
            Rectangle clientArea = presentation.getControl().getClientArea();
            // In edit mode the height is clamped to the visible client area so the embedded editor
            // fits on screen.
            if (size.y > clientArea.height) {
                size.y = clientArea.height;
            }
        }
    }

    public Composite getEditorFrame() {
        return editorFrame;
    }

    public void updateEditorBounds()
    {
        // buttonsPanel is created together with editorFrame in showEditor, so it is non-null
        // whenever this check passes.
        if (editorFrame == null) {
            return;
        }
        Rectangle clientArea = presentation.getControl().getClientArea();
        Rectangle bounds = getBounds(clientArea);

        Point buttonsSize = buttonsPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The buttons sit at the frame's top-right corner, just inside the outer margin.
        buttonsPanel.setBounds(
            bounds.x + bounds.width - buttonsSize.x - FRAME_MARGIN - 2,
            bounds.y + FRAME_MARGIN + 2,
            buttonsSize.x,
            buttonsSize.y);

        // The editor is inset 9 px left and right and 7 px top and bottom, with the header kept
        // above it. For example, frame bounds (0, 100, 400, 200) with a 30 px header give editor
        // bounds (9, 137, 382, 156).
        bounds.x += 9;
        bounds.y += 7 + headerHeight;
        bounds.height -= 14 + headerHeight;
        bounds.width -= 18;
        editorFrame.setBounds(bounds);
        // On the first call from showEditor the editor is not created yet, so layout is skipped.
        if (editor != null) {
            editorFrame.layout(true, true);
            buttonsPanel.layout();
        }
    }

    @Override
    public Point getSize() {
        return size;
    }


    @Override
    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    @Override
    public Point getSelectionStart() {
        return selectionStart;
    }

    @Override
    public Point getSelectionEnd() {
        return selectionEnd;
    }

    @Override
    public boolean isSelectionActive() {
        return selectionActive;
    }

    /**
     * Hit-testing only checks the vertical span of the frame minus its margins; any x position
     * from the frame margin onward counts as inside.
     */
    public boolean isInPosition(int posX, int posY) {
        // posY is compared against topOffset without the vertical scroll, so it is taken in
        // unscrolled layout coordinates.
        if (posY >= topOffset + FRAME_MARGIN
            && posY <= topOffset + size.y - FRAME_MARGIN
            && posX >= FRAME_MARGIN) {
            return true;
        }
        return false;
    }

    @NotNull
    public Rectangle getBounds(Rectangle clientArea) {
        // The frame is at least as wide as the visible client area. x and y are shifted by the
        // scroll offsets; for example, topOffset 300 with a vertical offset of 250 gives y = 50.
        int frameWidth = Math.max(size.x, clientArea.width);
        return new Rectangle(
            -presentation.getHorizontalOffset(),
            topOffset - presentation.getVerticalOffset(),
            Math.max(frameWidth, size.x),
            size.y);
    }

    public void paintFrame(GC gc, Canvas canvas, Rectangle bounds) {
        // The caller's rectangle is modified in place while the margins, header and renderer area
        // are carved out of it.
        bounds.x += FRAME_MARGIN;
        bounds.y += FRAME_MARGIN;
        bounds.height -= FRAME_MARGIN * 2;
        bounds.width -= FRAME_MARGIN * 2;

        {
            Color bg = presentation.getBackgroundNormal();
            // Background priority: an added row, then a removed row, then a row whose changes
            // include the current attribute.
            if (row.getState() == ResultSetRow.STATE_ADDED) {
                bg = presentation.getBackgroundAdded();
            } else if (row.getState() == ResultSetRow.STATE_REMOVED) {
                bg = presentation.getBackgroundDeleted();
            } else if (row.changes != null && row.changes.containsKey(presentation.getCurrentAttribute())) {
                bg = presentation.getBackgroundModified();
            }
            gc.setBackground(bg);
        }
        gc.fillRectangle(bounds);

        // Frame stroke
        gc.setForeground(presentation.getColorShadow());
        gc.drawRectangle(bounds);
        // Strokes are nested: the shadow outline, a 1 px inset outline when focused, and a 2 px
        // inset outline in edit mode.
        if (isSelected()) {
            // Focused frame
            gc.setForeground(presentation.getColorForeground());
            gc.drawRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
        }
        if (editMode) {
            // Edit mode border
            gc.setForeground(presentation.getEditBorderColor());
            gc.drawRectangle(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
        }
        // The second inset is not taken from the width, so the text area keeps the right-hand
        // padding.
        bounds.x += FRAME_MARGIN;
        bounds.y += FRAME_MARGIN;
        bounds.height -= FRAME_MARGIN * 2;

        // Draw header
        if (bounds.y + headerHeight >= 0) {
            String documentId = getDocumentId();
            gc.setForeground(presentation.getColorForeground());
            gc.setFont(presentation.getLargeFont());
            // The visual number is zero-based, so row 2 without an id shows "[3] Document".
            String docId = "[" + (row.getVisualNumber() + 1) + "] " + documentId;
            Point docIdSize = gc.stringExtent(docId);
            gc.drawText(docId, bounds.x + FRAME_MARGIN, bounds.y);

            gc.setForeground(presentation.getColorShadow());
            gc.setFont(presentation.getSmallFont());
            if (document != null) {
                // The createTime property must be a Date or null, or the cast throws.
                Date createTime = (Date) document.getDocumentProperty("createTime");
                if (createTime != null) {
                    gc.drawText(createTime.toString(), bounds.x + FRAME_MARGIN + docIdSize.x + 20, bounds.y);
                }
            }
            gc.drawLine(bounds.x + FRAME_MARGIN, bounds.y + headerHeight - 5, bounds.width / 2 - FRAME_MARGIN, bounds.y + headerHeight - 5);
        }

        // The renderer receives only the area below the header.
        bounds.y += headerHeight;
        bounds.height -= headerHeight;

        // Run renderer
        gc.setForeground(presentation.getColorForeground());
        gc.setFont(canvas.getFont());
        if (renderer != null) {
            renderer.paintDocument(gc, canvas, bounds, this);
        }

        // The background is reset to the canvas color because selection painting sets it to the
        // highlight color.
        gc.setBackground(canvas.getBackground());
    }

    private String getDocumentId() {
        Object documentId = document == null ? null : document.getDocumentProperty("id");
        // Falls back to the "Document" label when there is no document or no id property.
        if (documentId == null) {
            return "Document";
        } else {
            return CommonUtils.toString(documentId);
        }
    }

    public String convertToString(boolean copyHeader, DBDDisplayFormat format) {
        // Without a renderer nothing can be copied, and null is returned instead of an empty
        // string.
        if (renderer != null) {
            StringBuilder buf = new StringBuilder(128);
            if (copyHeader) {
                buf.append(getDocumentId()).append("\n");
            }
            renderer.getContents(buf, this, format);
            return buf.toString();
        } else {
            return null;
        }
    }

    public void onMouseMove(MouseEvent e) {
        if (selectionActive) {
            selectionEnd = createTextPosition(e);
            presentation.getControl().redraw();
        }
    }

    public void onMouseDown(MouseEvent e) {
        // Only the left button starts or changes a selection.
        if (e.button != 1) {
            // Not left
            return;
        }
        final boolean shift = (e.stateMask & SWT.MOD2) != 0;

        // Shift-click moves only the end and keeps the existing anchor; a plain click collapses
        // the selection to a caret at the click point.
        if (shift && selectionStart != null) {
            selectionEnd = createTextPosition(e);
        } else {
            selectionStart = createTextPosition(e);
            selectionEnd = selectionStart;
        }
        selectionActive = true;
        presentation.getControl().redraw();
    }

    public void onMouseUp(MouseEvent e) {
        boolean shift = (e.stateMask & SWT.MOD2) != 0;
        // Releasing with shift held also moves the end to the release point.
        if (shift) {
            selectionEnd = createTextPosition(e);
        }
        selectionActive = false;
    }

    private Point createTextPosition(MouseEvent e) {
        // Without a renderer there are no character metrics, so the raw pixel coordinates are
        // stored.
        if (renderer == null) {
            return new Point(e.x, e.y);
        }
        // Subtracts the two insets and the header, then divides by the cell size, truncating
        // toward zero. For example, with charWidth 8, lineHeight 16, no scroll, topOffset 100 and
        // a 30 px header, a click at (58, 150) maps to (6, 0).
        return new Point(
            (e.x + presentation.getHorizontalOffset() - FRAME_MARGIN - FRAME_BORDER) / renderer.getCharWidth(),
            (e.y + (presentation.getVerticalOffset() - topOffset) - FRAME_MARGIN - FRAME_BORDER - headerHeight) / renderer.getLineHeight());
    }

    public void showEditor()
    throws DBException
    {
        // A second call only refocuses the editor that is already open.
        if (editor != null) {
            editor.setFocus();
            return;
        }

        Canvas parent = presentation.getControl();

        // Create panel
        buttonsPanel = new Composite(parent, SWT.TRANSPARENT);
        buttonsPanel.setLayout(new RowLayout());

        Button saveButton = new Button(buttonsPanel, SWT.PUSH);
        saveButton.setText("Save");
        saveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Save writes back first, then closeEditor disposes the editor and both panels.
                saveEditorChanges();
                presentation.closeEditor();
            }
        });

        Button cancelButton = new Button(buttonsPanel, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Cancel discards the edits by disposing the editor without saving.
                presentation.closeEditor();
                presentation.getControl().redraw();
            }
        });

        editorFrame = new Composite(parent, SWT.NONE);
        editorFrame.setLayout(new FillLayout());
        // Called before the editor exists, so it only positions the widgets; layout happens on
        // later calls.
        updateEditorBounds();

        // Set before the editor is created, so that closeEditor also disposes the panels when
        // creation fails.
        editMode = true;
        editor = presentation.createEditor(editorFrame, document);
        // Lock all actions related to text editor
        presentation.getController().lockActionsByControl(editorFrame);
        presentation.getController().updateEditControls();
    }

    private void saveEditorChanges()
    {
        // Save changes
        editor.doSave(new NullProgressMonitor());
        if (document != null) {
            try {
                IEditorInput editorInput = editor.getEditorInput();
                IStorage inputStorage = editorInput.getAdapter(IStorage.class);
                if (inputStorage == null) {
                    throw new DBException("Can't obtain storage from editor input " + editorInput);
                }
                // Copy content from in memory editor storage
                InputStream editorStream = inputStorage.getContents();
                try {
                    // The document is rebuilt from the storage stream using the presentation's
                    // default encoding, and the stream is closed even if this fails.
                    document.updateDocument(VoidProgressMonitor.INSTANCE, editorStream, AbstractDocumentPresentation.DEFAULT_ENCODING);
                } finally {
                    ContentUtils.close(editorStream);
                }
                DBDAttributeBinding docAttr = presentation.getCurrentAttribute();
                if (docAttr == null) {
                    throw new DBException("No document attribute");
                }
                Object newValue;
                // The row gets back the same kind of value it held: the content when setRow found
                // one, otherwise the document.
                if (content == null) {
                    newValue = document;
                } else {
                    newValue = content;
                }
                presentation.getController().getModel().updateCellValue(docAttr, row, newValue, true);
            } catch (Exception e) {
                UIUtils.showErrorDialog(
                    presentation.getControl().getShell(),
                    "Document save",
                    "Error saving document",
                    e);
            }
        }
    }

    public void closeEditor() {
        // The null checks cover an editor whose creation failed after the panels were made;
        // outside edit mode only the flag reset and the redraw happen.
        if (editMode) {
            if (editor != null) {
                editor.dispose();
                editor = null;
            }
            if (editorFrame != null) {
                editorFrame.dispose();
                editorFrame = null;
            }
            if (buttonsPanel != null) {
                buttonsPanel.dispose();
                buttonsPanel = null;
            }
            presentation.getController().updateEditControls();
        }
        editMode = false;
        presentation.getControl().redraw();
    }

}
