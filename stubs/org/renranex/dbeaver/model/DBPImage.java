// Stand-in for the host application's image reference.
package org.renranex.dbeaver.model;

public interface DBPImage {
}
