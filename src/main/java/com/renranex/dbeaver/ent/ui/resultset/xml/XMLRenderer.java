/*
 * Draws a DOM element tree as colored XML markup. paintDocument loads theme colors into fields and
 * delegates to the base renderer. renderNode sets the x and y cursor fields and starts renderTag,
 * which walks the element's attributes, child elements and text nodes. All drawing methods share
 * that cursor: each moves x forward by what it drew. Only newlines inside text move y down, so
 * markup whose text has no line breaks stays on one line.
 */
package com.renranex.dbeaver.ent.ui.resultset.xml;

import com.renranex.dbeaver.ent.ui.resultset.IDocumentState;
import com.renranex.dbeaver.ent.ui.resultset.TextRenderer;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.data.DBDDocument;
import org.renranex.dbeaver.ui.controls.resultset.IResultSetController;
import org.renranex.utils.CommonUtils;
import org.renranex.utils.xml.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLRenderer extends TextRenderer {

    static final Log log = Log.getLog(XMLRenderer.class);

    private Color colorDefault;
    private Color colorTag;
    private Color colorAttributeName;
    private Color colorAttributeValue;

    /**
     * This column and line cursor is shared by the recursive calls, and renderNode must reset it
     * before each tree.
     */
    private int x;
    private int y;

    public XMLRenderer(IResultSetController controller, DBDDocument document) {
        super(controller, document);
    }

    @Override
    public void paintDocument(@NotNull GC gc, @NotNull Canvas canvas, @NotNull Rectangle bounds, @NotNull IDocumentState state) {
        ColorRegistry colorRegistry = controller.getSite().getWorkbenchWindow()
            .getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();

        colorTag = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.keyword.foreground");
        colorAttributeName = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.datatype.foreground");
        colorAttributeValue = colorRegistry.get("org.renranex.dbeaver.sql.editor.color.string.foreground");
        colorDefault = canvas.getForeground();

        super.paintDocument(gc, canvas, bounds, state);
    }

    @Override
    protected void renderNode(TextProcessor textProcessor, Object node, int x, int y) {
        this.x = x;
        this.y = y;

        Element element = (Element) node;

        renderTag(textProcessor, element, 1);
    }

    private void renderTag(TextProcessor painter, Element node, int nodeLevel) {
        // Once the cursor line is out of range the whole subtree is skipped and the cursor is left
        // unchanged.
        if (painter.isOutOfRange(y)) {
            return;
        }
        String tagName = node.getTagName();
        painter.drawText("<" + tagName, x, y, colorTag);
        boolean hasChildren = false;
        x += tagName.length() + 1;

        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            Object value = attr.getValue();
            String name = attr.getName();
            painter.drawText(" " + name + "=", x, y, colorAttributeName);
            // The name adds its length plus the leading space and '='. The value then adds its
            // escaped length plus two quotes: id="7" moves x by 4 and then 3.
            x += name.length() + 2;

            String attrValue = XMLUtils.escapeXml(CommonUtils.toString(value));
            painter.drawText("\"" + attrValue + "\"", x, y, colorAttributeValue);
            x += attrValue.length() + 2;
        }

        for (Node item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
            // The start tag gets its '>' only before the first child; an element with no children
            // is closed with "/>" below.
            if (!hasChildren) {
                painter.drawText(">", x, y, colorTag);
                x++;
            }
            hasChildren = true;
            if (item instanceof Element) {
                renderTag(painter, (Element) item, nodeLevel + 1);
            } else if (item instanceof Text) {
                String text = ((Text)item).getWholeText();
                renderText(painter, text, colorDefault);
            }
        }

        if (!hasChildren) {
            painter.drawText("/>", x, y, colorTag);
            x += 2;
        } else {
            painter.drawText("</" + tagName + ">", x, y, colorTag);
            x += tagName.length() + 3;
        }
    }

    /**
     * Draws text at the cursor. Each newline moves y down one line and restarts x at column 0, and
     * x ends just after the last segment: "ab", a newline, then "cde" leaves the cursor on the
     * next line at column 3.
     */
    private void renderText(TextProcessor painter, String text, Color color) {
        int divPos = text.indexOf('\n');
        if (divPos == -1) {
            painter.drawText(text, x, y, color);
            x += text.length();
        } else {
            int prevPos = 0;
            do {
                painter.drawText(text.substring(prevPos, divPos), x, y, color);
                y++;
                x = 0;
                prevPos = divPos + 1;
                divPos = text.indexOf('\n', prevPos);
                if (divPos < 0) {
                    break;
                }
            } while (true);
            painter.drawText(text.substring(prevPos, text.length()), x, y, color);
            x = text.length() - prevPos;
        }
    }

}
