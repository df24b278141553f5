/*
 * Lays a document out as a grid of character cells and runs one abstract renderNode walk through
 * three processors: one measures the extent, one paints with selection highlighting, and one
 * copies text to a buffer. computeSize sets lineHeight and charWidth from the GC's font, so it
 * must run before painting or mouse mapping, which multiply and divide by them. Subclasses emit
 * text and node-state icons at column and line positions, and the painter converts those to
 * pixels.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.model.DBPImage;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.ui.DBeaverIcons;
import org.renranex.dbeaver.ui.UIIcon;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetController;
import org.renranex.dbeaver.utils.GeneralUtils;

/**
 * Text render - base class for text renderers.
 * Graphics are used for measurement and drawing purposes. So expect same text representation for drawing and measurement phases.
 */
public abstract class TextRenderer implements IDocumentRenderer {

    /**
     * Each state holds the icon for the action it offers: a collapsed node shows the expand icon,
     * and an empty node has no icon, so drawState draws nothing for it.
     */
    public enum NodeState {
        collapsed(UIIcon.TREE_EXPAND),
        expanded(UIIcon.TREE_COLLAPSE),
        empty(null);

        private final DBPImage image;

        NodeState(DBPImage image)
        {
            this.image = image;
        }

        public DBPImage getImage()
        {
            return image;
        }
    }

    /**
     * Appended between copied lines.
     */
    public static final String LINE_SEPARATOR = GeneralUtils.getDefaultLineSeparator();

    public static final int MAP_INDENT = 4;
    /**
     * Assumed icon height in pixels, used to center the icon vertically within a line.
     */
    public static final int STATE_IMAGE_HEIGHT = 10;

    protected final IResultSetController controller;
    protected final DBDDocument document;
    private int lineHeight;
    private int charWidth;

    protected TextRenderer(IResultSetController controller, DBDDocument document) {
        this.controller = controller;
        this.document = document;
    }

    @Override
    public Point computeSize(GC gc) {
        FontMetrics fm = gc.getFontMetrics();
        lineHeight = fm.getHeight();
        // The average char width plus 1 px sets the column step. For example, maxX 40 and maxY 9
        // with charWidth 8 and lineHeight 16 give 320 x 160, since maxY is the last line index.
        charWidth = fm.getAverageCharWidth() + 1;
        TextMeasurer measurer = new TextMeasurer();
        renderNode(measurer, document.getRootNode(), 0, 0);
        return new Point(measurer.maxX * charWidth, (measurer.maxY + 1) * lineHeight);
    }

    @Override
    public int getLineHeight() {
        return lineHeight;
    }

    @Override
    public int getCharWidth() {
        return charWidth;
    }

    @Override
    public void paintDocument(@NotNull GC gc, @NotNull Canvas canvas, @NotNull Rectangle bounds, @NotNull IDocumentState state) {
        TextProcessor textProcessor = new TextPainter(gc, bounds, canvas, state);
        renderNode(textProcessor, document.getRootNode(), 0, 0);
    }

    @Override
    public void getContents(@NotNull StringBuilder buf, @NotNull IDocumentState state, @NotNull DBDDisplayFormat format) {
        // Two passes: the first finds the leftmost column of the text that will be copied, and the
        // second writes the text indented relative to that column.
        final TextCopier textCopier = new TextCopier(buf, state);
        textCopier.measureMode = true;
        renderNode(textCopier, document.getRootNode(), 0, 0 );
        textCopier.measureMode = false;
        renderNode(textCopier, document.getRootNode(), 0, 0 );
    }

    /**
     * No-op; DocumentFrame builds its editors through the presentation instead.
     */
    @Override
    public void createEditor(@NotNull Canvas canvas, @NotNull Rectangle bounds) {

    }

    @Override
    public void dispose() {

    }

    protected abstract void renderNode(TextProcessor processor, Object node, int indent, int y);

    protected interface TextProcessor {
        boolean isOutOfRange(int y);
        void drawText(String text, int x, int y, Color color);
        void drawState(NodeState state, int x, int y);
    }

    /**
     * Records the rightmost column reached by any text and the deepest line index.
     */
    class TextMeasurer implements TextProcessor {

        private int maxY = 0;
        private int maxX = 0;

        @Override
        public boolean isOutOfRange(int y) {
            return false;
        }

        @Override
        public void drawText(String text, int x, int y, Color color) {
            // Text "abc" at column 4 pushes maxX to at least 7.
            maxX = Math.max(maxX, x + text.length());
            maxY = Math.max(maxY, y);
        }

        @Override
        public void drawState(NodeState state, int x, int y) {

        }
    }

    class TextPainter implements TextProcessor {

        private final GC gc;
        private final Rectangle bounds;
        private final int bottomY;
        private final IDocumentState state;
        private Color selectionBG;

        TextPainter(GC gc, Rectangle bounds, Canvas canvas, IDocumentState state) {
            this.gc = gc;
            this.bounds = bounds;
            // Canvas height in pixels; lines whose top falls below it are out of range.
            this.bottomY = canvas.getSize().y;
            this.state = state;
            this.selectionBG = gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION);
        }

        @Override
        public boolean isOutOfRange(int y) {
            if (bounds.y + y * lineHeight > bottomY) {
                return true;
            }
            return false;
        }

        @Override
        public void drawText(String text, int x, int y, Color color) {
            // Lines more than one line height above the top of the canvas are skipped.
            if (bounds.y + y * lineHeight < -lineHeight) {
                return;
            }
            if (color != null) {
                gc.setForeground(color);
            }
            // Highlighting applies only in the focused frame; other frames draw all their text
            // plainly.
            if (state.isSelected()) {
                Point selectionStart = state.getSelectionStart();
                Point selectionEnd = state.getSelectionEnd();
                if (selectionStart != null && selectionEnd != null && selectionEnd != selectionStart) {
                    // Orders the two points by line and then by column, so startPos comes first in
                    // reading order whichever way the user dragged.
                    Point startPos = selectionStart.y < selectionEnd.y || (selectionStart.y == selectionEnd.y && selectionStart.x < selectionEnd.x) ? selectionStart : selectionEnd;
                    Point endPos = startPos == selectionStart ? selectionEnd : selectionStart;

                    final int textLength = text.length();
                    if ((y > startPos.y || (y == startPos.y && (startPos.x < x || x + textLength > startPos.x))) &&
                        (y < endPos.y || (y == endPos.y && x < endPos.x)))
                    {
                        String head = null, tail = null;
                        if (y == startPos.y && x < startPos.x && x + textLength > startPos.x) {
                            head = text.substring(0, startPos.x - x);
                        }
                        if (y == endPos.y && x < endPos.x & x + textLength > endPos.x) {
                            tail = text.substring(endPos.x - x);
                        }
                        if (head != null || tail != null) {
                            int textStart = head == null ? 0 : head.length();
                            int textEnd = tail == null ? textLength : textLength - tail.length();
                            text = text.substring(textStart, textEnd);
                        }
                        if (head != null && !head.isEmpty()) {
                            gc.drawText(head, bounds.x + x * charWidth, bounds.y + y * lineHeight, SWT.DRAW_TRANSPARENT);
                            x += head.length();
                        }
                        // The highlighted part is drawn without the transparent flag so the
                        // selection color fills behind it; DocumentFrame resets the background
                        // afterwards.
                        gc.setBackground(selectionBG);
                        gc.drawText(text, bounds.x + x * charWidth, bounds.y + y * lineHeight);
                        x += text.length();
                        if (tail != null && !tail.isEmpty()) {
                            gc.drawText(tail, bounds.x + x * charWidth, bounds.y + y * lineHeight, SWT.DRAW_TRANSPARENT);
                        }
                        return;
                    }
                }
            }
            // Unselected text is drawn transparently over the frame's background color.
            gc.drawText(text, bounds.x + x * charWidth, bounds.y + y * lineHeight, SWT.DRAW_TRANSPARENT);
        }


        @Override
        public void drawState(NodeState state, int x, int y) {
            if (state.getImage() != null) {
                if (bounds.y + y * lineHeight < -lineHeight) {
                    return;
                }
                // Centers the icon in the line; a 16 px line gives a 3 px top offset.
                gc.drawImage(DBeaverIcons.getImage(state.getImage()), bounds.x + x * charWidth, bounds.y + y * lineHeight + (lineHeight - STATE_IMAGE_HEIGHT) / 2);
            }
        }
    }

    /**
     * Builds the copied text from the selected cells, or from all cells when nothing is selected.
     */
    class TextCopier implements TextProcessor {
        @NotNull
        private final IDocumentState state;
        @NotNull
        private final StringBuilder content;
        private int prevY = -1;
        private int prevX = -1;
        /**
         * Leftmost column of copied text, found by the measure pass; -1 until text is seen.
         */
        private int minX = -1;

        private boolean measureMode = false;

        TextCopier(@NotNull StringBuilder content, @NotNull IDocumentState state) {
            this.content = content;
            this.state = state;
        }

        @Override
        public boolean isOutOfRange(int y) {
            return false;
        }

        @Override
        public void drawText(String text, int x, int y, Color color) {
            final Point selectionStart = state.getSelectionStart();
            final Point selectionEnd = state.getSelectionEnd();
            // An empty selection, or one whose start equals its end, copies the whole document.
            if (selectionStart != null && selectionEnd != null && !selectionEnd.equals(selectionStart)) {
                Point startPos = selectionStart.y < selectionEnd.y || (selectionStart.y == selectionEnd.y && selectionStart.x < selectionEnd.x) ? selectionStart : selectionEnd;
                Point endPos = startPos == selectionStart ? selectionEnd : selectionStart;

                final int textLength = text.length();
                if ((y > startPos.y || (y == startPos.y && (startPos.x < x || x + textLength > startPos.x))) &&
                    (y < endPos.y || (y == endPos.y && x < endPos.x)))
                {
                    // Only the first and last lines of the selection are cut to the selected
                    // columns. For example, selection start column 5 with text at column 2 skips
                    // the first 3 characters.
                    int textStart = 0, textEnd = textLength;
                    if (y == startPos.y && x < startPos.x && x + textLength > startPos.x) {
                        textStart = startPos.x - x;
                    }
                    if (y == endPos.y && x < endPos.x & x + textLength > endPos.x) {
                        textEnd = endPos.x - x;
                    }
                    printText(text, textStart, textEnd, x, y);
                }
            } else {
                printText(text, 0, text.length(), x, y);
            }
        }

        @Override
        public void drawState(NodeState state, int x, int y) {

        }

        /**
         * In measure mode it only lowers minX; otherwise it writes the text.
         */
        private void printText(String text, int textStart, int textEnd, int x, int y) {
            if (measureMode) {
                minX = minX == -1 ? x : Math.min(minX, x);
            } else {
                // Adds one separator for each line passed since the previous output, so skipped
                // lines stay as empty lines.
                if (prevY != -1 && y > prevY) {
                    for (int i = prevY; i < y; i++) {
                        content.append(LINE_SEPARATOR);
                    }
                }
                if (y > prevY) {
                    // The first piece on each new line is padded with spaces from minX to its
                    // column. For example, minX 4 and a column of 8 give 4 spaces, which keeps the
                    // relative indentation.
                    for (int i = minX; i < x; i++) {
                        content.append(' ');
                    }
                }

                content.append(text, textStart, textEnd);
                prevY = y;
            }
        }

    }

}
