// Stand-in for the host application's icon set: only the tree state icons.
package org.renranex.dbeaver.ui;

import org.renranex.dbeaver.model.DBPImage;

public enum UIIcon implements DBPImage {
    TREE_EXPAND,
    TREE_COLLAPSE
}
