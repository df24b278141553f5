// Stand-in for the host application's base class of result set presentations.
package org.renranex.dbeaver.ui.controls.resultset;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractPresentation implements IResultSetPresentation, ISelectionProvider {

    protected IResultSetController controller;

    @Override
    public void createPresentation(IResultSetController controller, Composite parent) {
        this.controller = controller;
    }

    protected void registerContextMenu() {
        // No workbench runs here, so there is no menu service to register a context menu with
    }

    protected void trackPresentationControl() {
        // No workbench runs here, so there are no part focus services to track the control with
    }

    @Override
    public void scrollToRow(RowPosition position) {
        ResultSetModel model = controller.getModel();
        int rowCount = model.getRowCount();
        if (rowCount == 0) {
            return;
        }
        ResultSetRow currentRow = controller.getCurrentRow();
        int index = currentRow == null ? 0 : currentRow.getVisualNumber();
        switch (position) {
            case FIRST: index = 0; break;
            case PREVIOUS: index = Math.max(0, index - 1); break;
            case NEXT: index = Math.min(rowCount - 1, index + 1); break;
            case LAST: index = rowCount - 1; break;
            case CURRENT: break;
        }
        controller.setCurrentRow(model.getRow(index));
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // The host listens to the controller, not to the presentation
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    }
}
