// Stand-in for the host application's image registry: the host's art is absent, so every image is
// a blank placeholder of the state icon's size.
package org.renranex.dbeaver.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.renranex.dbeaver.model.DBPImage;

public class DBeaverIcons {

    private static final Map<DBPImage, Image> images = new HashMap<>();

    public static Image getImage(DBPImage image) {
        Image result = images.get(image);
        if (result == null || result.isDisposed()) {
            result = new Image(Display.getCurrent(), 10, 10);
            images.put(image, result);
        }
        return result;
    }
}
