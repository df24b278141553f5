// Stand-in for the host application's UI helpers.
package org.renranex.dbeaver.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;

public class UIUtils {

    public static Label createHorizontalLine(Composite parent) {
        Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        line.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return line;
    }

    public static void enableHostEditorKeyBindingsSupport(IWorkbenchPartSite site, Control control) {
        // No workbench runs here, so there are no host key bindings to enable
    }

    public static void dispose(Resource resource) {
        if (resource != null && !resource.isDisposed()) {
            resource.dispose();
        }
    }

    public static void showErrorDialog(Shell shell, String title, String message, Throwable error) {
        ErrorDialog.openError(shell, title, message,
            new Status(IStatus.ERROR, UIUtils.class.getName(), String.valueOf(error.getMessage()), error));
    }
}
