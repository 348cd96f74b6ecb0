// Stand-in for the persistence framework's metadata lookups (com.adventnet.db.persistence.metadata.util.MetaDataUtil), written from its callers.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import java.io.File;

/** Finds the module whose conf/&lt;module&gt;/data-dictionary.xml defines a table. */
public final class MetaDataUtil {

    private MetaDataUtil() {
    }

    public static String getModuleNameOfTable(String tableName) throws Exception {
        File conf = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf");
        File[] modules = conf.listFiles();
        for (File module : modules == null ? new File[0] : modules) {
            File dd = new File(module, "data-dictionary.xml");
            if (dd.isFile()) {
                DataDictionary dictionary = DataDictionaryParser.getDataDictionary(dd.toURI().toURL());
                for (TableDefinition table : dictionary.getTableDefinitions()) {
                    if (table.getTableName().equalsIgnoreCase(tableName)) {
                        return module.getName();
                    }
                }
            }
        }
        return null;
    }
}
