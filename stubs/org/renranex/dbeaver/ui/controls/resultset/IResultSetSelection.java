// Stand-in for the host application's result set selection.
package org.renranex.dbeaver.ui.controls.resultset;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface IResultSetSelection extends IStructuredSelection {

    IResultSetController getController();

    Collection<ResultSetRow> getSelectedRows();
}
