// Stand-in for the host application's interface of presentations that edit values.
package org.renranex.dbeaver.ui.controls.resultset;

import org.eclipse.swt.widgets.Control;

public interface IResultSetEditor {

    Control openValueEditor(boolean inline);
}
