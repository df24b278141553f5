// Stand-in for the host application's result set column binding.
package org.renranex.dbeaver.model.data;

public class DBDAttributeBinding {

    private final int ordinalPosition;

    public DBDAttributeBinding(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }
}
