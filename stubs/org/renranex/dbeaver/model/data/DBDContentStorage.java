// Stand-in for the host application's content storage.
package org.renranex.dbeaver.model.data;

import java.io.IOException;
import java.io.InputStream;

public interface DBDContentStorage {

    InputStream getContentStream() throws IOException;
}
