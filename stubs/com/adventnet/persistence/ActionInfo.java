// Stand-in for the persistence framework's ActionInfo: one pending operation of a DataObject.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * A pending insert, update or delete of a row. Its text reads "<INSERT><Table_PK:[values]>".
 */
public class ActionInfo {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    /** The row the operation writes. */
    public Row getValue() {
        return value;
    }

    @Override
    public String toString() {
        String op = operation == INSERT ? "INSERT" : operation == UPDATE ? "UPDATE" : "DELETE"; //NO I18N
        List<Object> pk = new ArrayList<>();
        TableDefinition def = TableDefinition.get(value.getTableName());
        if (def != null) {
            for (String col : def.getPrimaryKey()) {
                pk.add(value.getRaw(col));
            }
        }
        return "<" + op + "><" + value.getTableName() + "_PK:" + pk + ">";
    }
}
