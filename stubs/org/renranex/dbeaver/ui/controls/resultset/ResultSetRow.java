// Stand-in for the host application's result set row.
package org.renranex.dbeaver.ui.controls.resultset;

import java.util.Map;

import org.renranex.dbeaver.model.data.DBDAttributeBinding;

public class ResultSetRow {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_ADDED = 1;
    public static final int STATE_REMOVED = 2;

    private final int visualNumber;
    private final Object[] values;
    /**
     * Stays STATE_NORMAL in this stub, which has no setter; the host's rows change state when they
     * are added or removed.
     */
    private int state = STATE_NORMAL;
    // Original values of the changed cells
    public Map<DBDAttributeBinding, Object> changes;

    ResultSetRow(int visualNumber, Object[] values) {
        this.visualNumber = visualNumber;
        this.values = values;
    }

    public int getVisualNumber() {
        return visualNumber;
    }

    public Object[] getValues() {
        return values;
    }

    public int getState() {
        return state;
    }
}
