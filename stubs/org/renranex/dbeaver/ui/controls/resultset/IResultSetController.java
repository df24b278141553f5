// Stand-in for the host application's result set controller interface.
package org.renranex.dbeaver.ui.controls.resultset;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

public interface IResultSetController {

    IWorkbenchPartSite getSite();

    ResultSetModel getModel();

    ResultSetRow getCurrentRow();

    void setCurrentRow(ResultSetRow row);

    boolean isRecordMode();

    Color getDefaultForeground();

    Color getDefaultBackground();

    void updateEditControls();

    void lockActionsByControl(Control control);
}
