/*
 * Builds and starts a Flink streaming job when the Spring application starts, capturing row
 * changes from SQL Server and passing them to ClickhouseSink. run first configures the execution
 * environment from CdcConfig: parallelism, checkpoint interval, mode, timeout and storage, and the
 * restart policy. It then asks buildDataChangeSource for a Debezium source, attaches the sink and
 * submits the job. buildDataChangeSource looks up the configured source in DynamicDataSource's
 * registry and takes the host, port and credentials from that Druid data source.
 */
package com.af.v4.system.common.cdc.connector.mssqltock.source;

import com.af.stc.utils.JsonDebeziumDeserializationSchema;
import com.af.v4.system.common.cdc.CdcDataSource;
import com.af.v4.system.common.cdc.config.CdcConfig;
import com.af.v4.system.common.cdc.connector.mssqltock.sink.ClickhouseSink;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.alibaba.druid.DbType;
import com.ververica.cdc.connectors.sqlserver.SqlServerSource;
import com.ververica.cdc.connectors.sqlserver.table.StartupOptions;
import com.ververica.cdc.debezium.DebeziumSourceFunction;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.datastream.DataStreamSource;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * @Description 连接SQLServer
 **/
@Component
public class SQLServerCdcSource implements ApplicationRunner, Serializable {

    private final CdcConfig cdcConfig;

    private final ClickhouseSink clickhouseSink;

    public SQLServerCdcSource(ClickhouseSink clickhouseSink, CdcConfig cdcConfig) {
        this.clickhouseSink = clickhouseSink;
        this.cdcConfig = cdcConfig;
    }

    /**
     * Spring calls this once the context is ready. All environment settings must be applied before
     * addSource and execute, because they are fixed when the job graph is built.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        System.out.println("开始启动Flink CDC获取ERP变更数据......");
        // 获取执行环境
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        //设置并行度
        env.setParallelism(cdcConfig.getParallelism());
        //开启 checkpoint,间隔单位为毫秒
        env.enableCheckpointing(cdcConfig.getCheckpointInterval(),
                //exactly 为精准一次性，其他为至少一次性
                "exactly".equals(cdcConfig.getCheckpointMode()) ? CheckpointingMode.EXACTLY_ONCE : CheckpointingMode.AT_LEAST_ONCE);
        //checkpoint的超时时间，若状态过大时或者反压时，checkpoint 可能在超时时间内无法完成，那么
        // 该 checkpoint 将被丢弃。
        env.getCheckpointConfig().setCheckpointTimeout(cdcConfig.getCheckpointTimeout());
        // 指定从 checkpoint 自动恢复,这里配合固定重启策略
        env.setRestartStrategy(RestartStrategies.fixedDelayRestart(
                //重启尝试次数
                cdcConfig.getRestartNumber(),
                //尝试恢复时间间隔
                cdcConfig.getAttempToRestartDelay()
        ));

        //设置状态快照保存到哪里
        env.getCheckpointConfig().setCheckpointStorage(cdcConfig.getCheckpointDataUri());

        DebeziumSourceFunction sqlserverSource = buildDataChangeSource();

        // The raw DataStreamSource carries the JSON strings produced by
        // JsonDebeziumDeserializationSchema, which are the input that ClickhouseSink.invoke
        // parses.
        DataStreamSource streamSource = env.addSource(sqlserverSource, "SQLServer-source");

        // 使用自定义Sink输出
        streamSource.addSink(clickhouseSink);

        // execute submits the job and, for this unbounded stream, keeps running, so this runner
        // normally does not return.
        env.execute("SQLServer-stream-cdc");
    }

    /**
     * The name in the source config must be a key in the DynamicDataSource map; otherwise
     * sourceDataSource is null and the getDbType call throws.
     */
    private DebeziumSourceFunction buildDataChangeSource() throws MalformedURLException {
        //获取动态数据源配置项
        Map<String, MyDruidDataSource> dataSourceMap = DynamicDataSource.getDataSourceList();

        //获取Source配置
        CdcDataSource source = cdcConfig.getSource();
        //获取动态数据源
        MyDruidDataSource sourceDataSource = dataSourceMap.get(source.getName());
        // These defaults are used only when the data source is not SQL Server.
        String host = "127.0.0.1";
        int port = 1433;
        //判断数据库类型
        DbType dbType = DbType.of(sourceDataSource.getDbType());
        if (dbType == DbType.sqlserver){

            String jdbcUrl = sourceDataSource.getRawJdbcUrl();

            URL url = new URL(jdbcUrl.replaceFirst("^jdbc:sqlserver:", "http:").split(";")[0]);
            host = url.getHost();
            // URL.getPort returns -1 when the URL has no explicit port: 1433 stays then.
            port = url.getPort() == -1 ? port : url.getPort();
        }
        //tableList
        List<String> tableList = source.getTableList();
        // An empty table list gives an empty array, which the builder receives unchanged.
        String[] tables = tableList.toArray(new String[0]);
        // The database name comes from the Druid data source's own name, not from the JDBC URL, so
        // that name must match the SQL Server database.
        DebeziumSourceFunction<String> sqlserverSource =
                SqlServerSource.<String>builder()
                        .hostname(host) // 指定主机名
                        .port(port) // 指定端口号
                        .database(sourceDataSource.getName()) // 指定数据库名称
                        .tableList(tables) // 指定要监听的表
                        .username(sourceDataSource.getUsername()) // 指定用户名
                        .password(sourceDataSource.getPassword()) // 指定密码
                        .startupOptions(cdcConfig.getTotalQuantity() ? StartupOptions.initial() : StartupOptions.latest()) // 指定启动选项为全量或增量采集
                        .deserializer(new JsonDebeziumDeserializationSchema()) // 指定反序列化器为JSON格式字符串
                        .build();

        return sqlserverSource;
    }
}
