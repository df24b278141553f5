// Stand-in for the host application's result set model: rows of cell values and the document
// column.
package org.renranex.dbeaver.ui.controls.resultset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.renranex.dbeaver.model.data.DBDAttributeBinding;

public class ResultSetModel {

    private final DBDAttributeBinding documentAttribute;
    private final List<ResultSetRow> rows = new ArrayList<>();

    public ResultSetModel(DBDAttributeBinding documentAttribute) {
        this.documentAttribute = documentAttribute;
    }

    public ResultSetRow addRow(Object... values) {
        ResultSetRow row = new ResultSetRow(rows.size(), values);
        rows.add(row);
        return row;
    }

    public int getRowCount() {
        return rows.size();
    }

    public ResultSetRow getRow(int index) {
        return rows.get(index);
    }

    public DBDAttributeBinding getDocumentAttribute() {
        return documentAttribute;
    }

    public void updateCellValue(DBDAttributeBinding attr, ResultSetRow row, Object value, boolean updateChanges) {
        int index = attr.getOrdinalPosition();
        Object oldValue = row.getValues()[index];
        row.getValues()[index] = value;
        if (updateChanges) {
            if (row.changes == null) {
                row.changes = new HashMap<>();
            }
            if (!row.changes.containsKey(attr)) {
                row.changes.put(attr, oldValue);
            }
        }
    }
}
