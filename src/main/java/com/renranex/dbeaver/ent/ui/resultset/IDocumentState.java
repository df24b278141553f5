/*
 * Frame state that renderers read while painting or copying: size, offset, focus and selection.
 */
package com.renranex.dbeaver.ent.ui.resultset;

import org.eclipse.swt.graphics.Point;

public interface IDocumentState {

    Point getSize();

    int getTopOffset();

    boolean isSelected();

    boolean isSelectionActive();

    Point getSelectionStart();

    Point getSelectionEnd();

}
