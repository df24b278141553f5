/*
 * Renders one document inside a frame. DocumentFrame calls computeSize from updateSizes, paints
 * through paintDocument, copies through getContents, and maps mouse pixels through the line height
 * and char width.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;

public interface IDocumentRenderer {

    Point computeSize(GC gc);

    int getLineHeight();

    int getCharWidth();

    void paintDocument(@NotNull GC gc, @NotNull Canvas canvas, @NotNull Rectangle bounds, @NotNull IDocumentState state);

    void createEditor(@NotNull Canvas frameEditor, @NotNull Rectangle frameBounds);

    void dispose();

    void getContents(@NotNull StringBuilder buf, @NotNull IDocumentState state, @NotNull DBDDisplayFormat format);
}
