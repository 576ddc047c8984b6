// Stand-in for the framework's DynamicDataSource, which can't be had here: the data sources under
// "datasource.list.<name>" of the settings, and one current data source for the whole process.
package com.af.v4.system.common.datasource;

import com.alibaba.druid.util.JdbcUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "datasource")
public class DynamicDataSource {
    private static final Map<String, MyDruidDataSource> DATA_SOURCES = new ConcurrentHashMap<>();
    // Not a ThreadLocal: Flink runs a sink's invoke() on another thread than its open().
    private static volatile String current;

    public void setList(Map<String, MyDruidDataSource> list) {
        list.forEach((name, dataSource) -> {
            dataSource.setName(name);
            dataSource.setDbType(JdbcUtils.getDbType(dataSource.getRawJdbcUrl(), null));
            DATA_SOURCES.put(name, dataSource);
        });
    }

    public static Map<String, MyDruidDataSource> getDataSourceList() {
        return DATA_SOURCES;
    }

    public static void setDataSource(String name) {
        current = name;
    }

    public static MyDruidDataSource getDataSource() {
        return DATA_SOURCES.get(current);
    }
}
