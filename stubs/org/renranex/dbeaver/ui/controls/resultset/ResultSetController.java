// Stand-in for the host application's result set viewer: the controller over a ResultSetModel.
// No workbench runs here, so its site is a chain of proxies that ends in a real JFace color
// registry holding the theme colors the presentations read.
package org.renranex.dbeaver.ui.controls.resultset;

import java.lang.reflect.Proxy;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

public class ResultSetController implements IResultSetController {

    private final Display display;
    private final ResultSetModel model;
    private final IWorkbenchPartSite site;
    private ResultSetRow currentRow;
    private boolean recordMode;

    public ResultSetController(Display display, ResultSetModel model) {
        this.display = display;
        this.model = model;
        ColorRegistry colors = new ColorRegistry(display);
        colors.put("org.renranex.dbeaver.sql.editor.color.keyword.foreground", new RGB(0x80, 0x00, 0x55));
        colors.put("org.renranex.dbeaver.sql.editor.color.string.foreground", new RGB(0x00, 0x00, 0xFF));
        colors.put("org.renranex.dbeaver.sql.editor.color.number.foreground", new RGB(0x00, 0x80, 0x00));
        colors.put("org.renranex.dbeaver.sql.editor.color.datatype.foreground", new RGB(0x80, 0x40, 0x00));
        colors.put("org.renranex.dbeaver.sql.resultset.color.cell.new.background", new RGB(0xE0, 0xFF, 0xE0));
        colors.put("org.renranex.dbeaver.sql.resultset.color.cell.deleted.background", new RGB(0xFF, 0xE0, 0xE0));
        colors.put("org.renranex.dbeaver.sql.resultset.color.cell.modified.background", new RGB(0xFF, 0xF4, 0xC0));
        ITheme theme = answer(ITheme.class, "getColorRegistry", colors);
        IThemeManager themeManager = answer(IThemeManager.class, "getCurrentTheme", theme);
        IWorkbench workbench = answer(IWorkbench.class, "getThemeManager", themeManager);
        IWorkbenchWindow window = answer(IWorkbenchWindow.class, "getWorkbench", workbench);
        this.site = answer(IWorkbenchPartSite.class, "getWorkbenchWindow", window);
    }

    /**
     * A proxy of the given type that answers one method and null for all others.
     */
    private static <T> T answer(Class<T> type, String method, Object result) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return m.getName().equals(method) ? result : null;
            }
        }));
    }

    @Override
    public IWorkbenchPartSite getSite() {
        return site;
    }

    @Override
    public ResultSetModel getModel() {
        return model;
    }

    @Override
    public ResultSetRow getCurrentRow() {
        return currentRow;
    }

    @Override
    public void setCurrentRow(ResultSetRow row) {
        this.currentRow = row;
    }

    @Override
    public boolean isRecordMode() {
        return recordMode;
    }

    public void setRecordMode(boolean recordMode) {
        this.recordMode = recordMode;
    }

    @Override
    public Color getDefaultForeground() {
        return display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    @Override
    public Color getDefaultBackground() {
        return display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    @Override
    public void updateEditControls() {
        // The host's toolbar and menu actions are absent, so there is nothing to update
    }

    @Override
    public void lockActionsByControl(Control control) {
        // The host's toolbar and menu actions are absent, so there is nothing to lock
    }
}
