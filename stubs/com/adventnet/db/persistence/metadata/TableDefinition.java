// Stand-in for the persistence framework's table definition (com.adventnet.db.persistence.metadata.TableDefinition), written from its callers.
package com.adventnet.db.persistence.metadata;

/** One table of a data dictionary. */
public class TableDefinition {
    private final String tableName;

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
