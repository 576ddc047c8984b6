/*
 * Receives each change record as a JSON string and applies it to the t_sink table through
 * EntityService. Flink calls open before any records arrive; there it switches DynamicDataSource
 * to the sink data source named in CdcConfig. It then calls invoke once per record, which branches
 * on the record's type field to save or delete by id.
 */
package com.af.v4.system.common.cdc.connector.mssqltock.sink;

import com.af.v4.system.common.cdc.CdcDataSource;
import com.af.v4.system.common.cdc.config.CdcConfig;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * @ClassName ClickhouseSink
 * @Description clickhouse输出
 **/
@Component
public class ClickhouseSink extends RichSinkFunction<String> {
    private final CdcConfig cdcConfig;
    private final EntityService entityService;

    public ClickhouseSink(CdcConfig cdcConfig, EntityService entityService) {
        this.cdcConfig = cdcConfig;
        this.entityService = entityService;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // The sink's data source is chosen here, before any record is handled, so every later
        // partialSave and delete goes to the sink database rather than the default one.
        super.open(parameters);
        CdcDataSource dataSource = cdcConfig.getSink();
        DynamicDataSource.setDataSource(dataSource.getName());
    }

    @Override
    public void invoke(String value, SinkFunction.Context context) throws Exception {
        System.out.println("收到变更原始数据：" + value);
        // Each record must carry a type string and a data object; if either is missing, org.json
        // throws JSONException and the task fails.
        JSONObject valueObj = new JSONObject(value);
        String type = valueObj.get("type").toString();
        switch (type){
            // Snapshot reads and inserts are handled the same way: the row's data object is
            // written into t_sink with partialSave.
            case "read":
            case "insert": {
                entityService.partialSave("t_sink", valueObj.getJSONObject("data"));
                break;
            }
            case "update":{
                entityService.partialSave("t_sink", valueObj.getJSONObject("data"));
                break;
            }
            case "delete": {
                // A delete uses only the id field of data, so a record without an id throws
                // instead of deleting anything.
                entityService.delete("t_sink", valueObj.getJSONObject("data").get("id"));
                break;
            }
            // An unknown type fails the task, and Flink then restarts it under the fixed-delay
            // strategy set in SQLServerCdcSource.
            default: {
                throw new Exception("type的值是无效的");
            }
        }
    }
}
