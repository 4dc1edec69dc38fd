/*
 * Rewrites a column-to-type map in place: "long" in any case becomes int, values whose text starts
 * with { become timestamp, and others stay unchanged.
 */
package com.huawei.cdc.datacomparison.util;

import java.util.Map;

public class DataTypeMapping {
    public void dataTypeMapping(Map<String, Object> columnNameDatatypeMapping)
    {
        for (Map.Entry<String, Object> entry: columnNameDatatypeMapping.entrySet())
        {
            if(entry.getValue().toString().equalsIgnoreCase("long"))
                columnNameDatatypeMapping.put(entry.getKey(),"int");
            else if(entry.getValue().toString().startsWith("{"))
                columnNameDatatypeMapping.put(entry.getKey(),"timestamp");
        }
    }
}
