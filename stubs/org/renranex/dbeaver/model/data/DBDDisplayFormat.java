// Stand-in for the host application's value display format.
package org.renranex.dbeaver.model.data;

public enum DBDDisplayFormat {
    UI
}
