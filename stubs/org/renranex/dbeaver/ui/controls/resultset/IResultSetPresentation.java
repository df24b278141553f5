// Stand-in for the host application's result set presentation interface.
package org.renranex.dbeaver.ui.controls.resultset;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.renranex.dbeaver.model.data.DBDAttributeBinding;
import org.renranex.dbeaver.model.data.DBDDisplayFormat;

public interface IResultSetPresentation {

    enum RowPosition {
        FIRST,
        PREVIOUS,
        NEXT,
        LAST,
        CURRENT
    }

    void createPresentation(IResultSetController controller, Composite parent);

    Control getControl();

    void refreshData(boolean refreshMetadata, boolean append);

    void formatData(boolean refreshData);

    void clearMetaData();

    void updateValueView();

    void changeMode(boolean recordMode);

    void scrollToRow(RowPosition position);

    DBDAttributeBinding getCurrentAttribute();

    String copySelectionToString(boolean copyHeader, boolean copyRowNumbers, boolean cut, String delimiter, DBDDisplayFormat format);

    void pasteFromClipboard();
}
