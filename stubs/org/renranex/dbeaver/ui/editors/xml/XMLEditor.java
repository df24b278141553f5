// Stand-in for the host application's XML editor: a plain text editor here.
package org.renranex.dbeaver.ui.editors.xml;

import org.renranex.dbeaver.ui.editors.text.BaseTextEditor;

public class XMLEditor extends BaseTextEditor {
}
