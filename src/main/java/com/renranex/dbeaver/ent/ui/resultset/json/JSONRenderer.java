/*
 * Draws a tree of maps, collections and scalar values as indented, colored JSON text.
 * paintDocument loads theme colors into fields and then delegates to the base renderer. renderNode
 * starts the recursion in renderJsonNode, which draws brackets and keys and hands scalars to
 * renderText. Each call returns how many lines it used, and the caller adds that to its own line
 * counter to place the next item, so layout is worked out while drawing.
 */
package com.renranex.dbeaver.ent.ui.resultset.json;

import com.renranex.dbeaver.ent.ui.resultset.IDocumentState;
import com.renranex.dbeaver.ent.ui.resultset.TextRenderer;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetController;

public class JSONRenderer extends TextRenderer {

    /**
     * Formats Double and Float values without an exponent: pattern "0" with up to 340 fraction
     * digits turns 1.0E10 into "10000000000", 2.0 into "2" and 0.25 into "0.25".
     */
    private DecimalFormat decimalFormat;
    /**
     * These fields are null until paintDocument runs, and they are read again from the current
     * theme on every paint.
     */
    private Color colorDefault;
    private Color colorKey;
    private Color colorString;
    private Color colorValue;

    public JSONRenderer(IResultSetController controller, DBDDocument document) {
        super(controller, document);
        this.decimalFormat = new DecimalFormat("0");
        decimalFormat.setMaximumFractionDigits(340);
    }

    @Override
    public void paintDocument(@NotNull GC gc, @NotNull Canvas canvas, @NotNull Rectangle bounds, @NotNull IDocumentState state) {
        ColorRegistry colorRegistry = controller.getSite().getWorkbenchWindow()
            .getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();

        colorKey = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.keyword.foreground");
        colorString = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.string.foreground");
        colorValue = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.number.foreground");
        colorDefault = canvas.getForeground();

        super.paintDocument(gc, canvas, bounds, state);
    }

    @Override
    protected void renderNode(TextProcessor textProcessor, Object node, int x, int y) {
        renderJsonNode(textProcessor, node, x, y, 1, false, true);
    }

    /**
     * Returns the number of lines the node took, or 0 once y is outside the range, so callers stop
     * advancing. colItem marks an element of a collection, and lastItem suppresses the trailing
     * comma.
     */
    private int renderJsonNode(TextProcessor painter, Object node, int x, int y, int nodeLevel, boolean colItem, boolean lastItem) {
        if (painter.isOutOfRange(y)) {
            return 0;
        }
        if (node instanceof Map<?, ?> || node instanceof Collection<?>) {
            boolean isList = node instanceof Collection<?>;
            painter.drawText(isList ? "[" : "{", x, y, colorDefault);
            // Children sit at an absolute column of MAP_INDENT per level, not relative to x, so a
            // map that starts after a key is still indented by its depth.
            int attrX = MAP_INDENT * nodeLevel;

            int lineNum;
            if (isList) {
                Collection<?> collection = (Collection<?>) node;
                // Starting at 1 puts the first child on the line below the opening bracket.
                lineNum = collection.isEmpty() ? 0 : 1;
                for (Iterator<?> iter = collection.iterator(); iter.hasNext(); ) {
                    Object item = iter.next();
                    int attrY = y + lineNum;
                    lineNum += renderJsonNode(painter, item, attrX, attrY, nodeLevel + 1, true, !iter.hasNext());
                }
            } else {
                Map<String, Object> map = (Map<String, Object>) node;
                lineNum = map.isEmpty() ? 0 : 1;
                for (Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, Object> entry = iter.next();
                    String attrName = entry.getKey();
                    int attrY = y + lineNum;
                    painter.drawText(attrName, attrX, attrY, colorKey);
                    painter.drawText(":", attrX + attrName.length(), attrY, colorDefault);
                    // A value starts two columns after its key, past the colon and a space. For
                    // example, key "id" at column 4 puts the value at column 8.
                    lineNum += renderJsonNode(painter, entry.getValue(), attrX + attrName.length() + 2, attrY, nodeLevel + 1, false, !iter.hasNext());
                }
            }
            // With lineNum 0 the closing bracket stays on the opening line: attrX - MAP_INDENT
            // becomes x + 1, so "{" at column 6 is followed by "}" at column 7.
            if (lineNum == 0) {
                // Empty container: closing bracket goes right after the opening one
                attrX = x + MAP_INDENT + 1;
            } else {
                // Only non-empty containers that are map values at depth 2 or more get the
                // expanded marker. It goes two columns left of the parent's child column, on the
                // container's opening line.
                if (nodeLevel > 1 && !colItem) {
                    painter.drawState(NodeState.expanded, MAP_INDENT * (nodeLevel - 1) - 2, y);
                }
            }
            // A non-empty container closes at MAP_INDENT * (nodeLevel - 1), one line after its
            // last child. The increment below counts that closing line.
            painter.drawText((isList ? "]" : "}") + (lastItem ? "" : ","), attrX - MAP_INDENT, y + lineNum, colorDefault);
            lineNum++;
            return lineNum;
        } else {
            Color color;
            String valueStr;
            if (node == null || node instanceof Number || node instanceof Boolean) {
                color = colorValue;
                if (node instanceof Double || node instanceof Float) {
                    valueStr = decimalFormat.format(node);
                } else {
                    valueStr = String.valueOf(node);
                }
            } else {
                color = colorString;
                valueStr = "\"" + node + "\"";
            }
            return renderText(painter, x, y, valueStr, color, lastItem);
        }
    }

    /**
     * Draws each '\n'-separated segment on its own line at the same column and returns the line
     * count. Any trailing comma follows the last segment: a value split into "a and bc" returns 2
     * and puts the comma at x + 3 on the second line.
     */
    private int renderText(TextProcessor painter, int x, int y, String text, Color color, boolean lastItem) {
        int divPos = text.indexOf('\n');
        int lineNum = 0;
        int lastLineLen = 0;
        if (divPos == -1) {
            painter.drawText(text, x, y, color);
            lineNum = 1;
            lastLineLen = text.length();
        } else {
            int prevPos = 0;
            do {
                painter.drawText(text.substring(prevPos, divPos), x, y + lineNum, color);
                lineNum++;
                prevPos = divPos + 1;
                divPos = text.indexOf('\n', prevPos);
                if (divPos < 0) {
                    break;
                }
            } while (true);
            painter.drawText(text.substring(prevPos, text.length()), x, y + lineNum, color);
            lastLineLen = text.length() - prevPos;
            lineNum++;
        }

        if (!lastItem) {
            painter.drawText(",", x + lastLineLen, y + lineNum - 1, colorDefault);
        }

        return lineNum;
    }
}
