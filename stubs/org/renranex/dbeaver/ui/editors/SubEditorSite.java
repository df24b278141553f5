// Stand-in for the host application's editor site nested in another part's site: it answers from
// the parent site, and has no action bars of its own.
package org.renranex.dbeaver.ui.editors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;

@SuppressWarnings("deprecation")
public class SubEditorSite implements IEditorSite {

    private final IWorkbenchPartSite parentSite;
    private ISelectionProvider selectionProvider;

    public SubEditorSite(IWorkbenchPartSite parentSite) {
        this.parentSite = parentSite;
    }

    @Override
    public IEditorActionBarContributor getActionBarContributor() {
        return null;
    }

    @Override
    public IActionBars getActionBars() {
        return null;
    }

    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    }

    @Override
    public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider) {
    }

    @Override
    public String getId() {
        return parentSite.getId();
    }

    @Override
    public String getPluginId() {
        return parentSite.getPluginId();
    }

    @Override
    public String getRegisteredName() {
        return parentSite.getRegisteredName();
    }

    @Override
    public IKeyBindingService getKeyBindingService() {
        return parentSite.getKeyBindingService();
    }

    @Override
    public IWorkbenchPart getPart() {
        return parentSite.getPart();
    }

    @Override
    public IWorkbenchPage getPage() {
        return parentSite.getPage();
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    @Override
    public void setSelectionProvider(ISelectionProvider provider) {
        this.selectionProvider = provider;
    }

    @Override
    public Shell getShell() {
        return parentSite.getShell();
    }

    @Override
    public IWorkbenchWindow getWorkbenchWindow() {
        return parentSite.getWorkbenchWindow();
    }

    @Override
    public <T> T getService(Class<T> api) {
        return parentSite.getService(api);
    }

    @Override
    public boolean hasService(Class<?> api) {
        return parentSite.hasService(api);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return parentSite.getAdapter(adapter);
    }
}
