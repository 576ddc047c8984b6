/*
 * Bean with a data source name and the list of tables to watch, with getters and setters that take
 * any value without checks, null included; Serializable lets an instance travel inside serialized
 * objects.
 */
package com.af.v4.system.common.cdc;

import java.io.Serializable;
import java.util.List;

/**
 * cdc.source 与 cdc.sink 的配置：数据源名称与要监听的表(schema.table)
 */
public class CdcDataSource implements Serializable {
    //动态数据源名称
    private String name;
    //要监听的表
    private List<String> tableList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTableList() {
        return tableList;
    }

    public void setTableList(List<String> tableList) {
        this.tableList = tableList;
    }
}
