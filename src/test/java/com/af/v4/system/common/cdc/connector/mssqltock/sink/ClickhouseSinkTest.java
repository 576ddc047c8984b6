/*
 * Runs the Spring-managed ClickhouseSink in a local Flink job that writes to an in-memory H2
 * table, then checks the table's final rows. Debezium envelope structs are built by hand and
 * turned into JSON strings by JsonDebeziumDeserializationSchema. Those strings are fed through the
 * job, and the table is read back over JDBC. A second test expects an event with an unknown type
 * to fail the job.
 */
package com.af.v4.system.common.cdc.connector.mssqltock.sink;

import com.af.stc.utils.JsonDebeziumDeserializationSchema;
import com.af.v4.system.common.cdc.connector.mssqltock.source.SQLServerCdcSource;
import com.af.v4.system.common.datasource.DynamicDataSource;
import io.debezium.data.Envelope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, and H2 runs the INIT
 * script each time a connection opens.
 */
@SpringBootTest(properties = "datasource.list.sink.url=jdbc:h2:mem:sink;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:t_sink.sql'")
class ClickhouseSinkTest {
    /**
     * Row schema with a required int id and an optional string name, used for both before and
     * after images.
     */
    private static final Schema ROW = SchemaBuilder.struct().optional()
            .field("id", Schema.INT32_SCHEMA).field("name", Schema.OPTIONAL_STRING_SCHEMA).build();
    /**
     * Envelope named after the erp.dbo.t_user topic, with an empty optional source struct.
     */
    private static final Envelope ENVELOPE = Envelope.defineSchema().withName("erp.dbo.t_user.Envelope")
            .withRecord(ROW).withSource(SchemaBuilder.struct().optional().build()).build();

    // 不让 SQLServerCdcSource 在启动时连接 SQL Server
    @MockBean
    private SQLServerCdcSource sqlServerCdcSource;

    @Autowired
    private ClickhouseSink clickhouseSink;

    @Test
    void changesReachSinkTable() throws Exception {
        Instant now = Instant.now();
        // Traced: read adds 1:a and create adds 2:b. The update turns row 1 into a2 and the delete
        // removes row 2, so only 1:a2 should remain.
        List<Struct> changes = List.of(
                ENVELOPE.read(row(1, "a"), null, now),
                ENVELOPE.create(row(2, "b"), null, now),
                ENVELOPE.update(row(1, "a"), row(1, "a2"), null, now),
                ENVELOPE.delete(row(2, "b"), null, now));
        List<String> events = new ArrayList<>();
        JsonDebeziumDeserializationSchema deserializer = new JsonDebeziumDeserializationSchema();
        // Each struct is wrapped as a SourceRecord and turned into one JSON string, which the
        // ListCollector appends to events in order.
        for (Struct change : changes) {
            deserializer.deserialize(new SourceRecord(Map.of(), Map.of(), "erp.dbo.t_user", ENVELOPE.schema(), change),
                    new ListCollector<>(events));
        }
        runSink(events);

        List<String> rows = new ArrayList<>();
        // Reads through the data source registered under the name sink, the same name as in the
        // properties above.
        try (Connection connection = DynamicDataSource.getDataSourceList().get("sink").getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT id, name FROM t_sink ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + ":" + rs.getString(2));
            }
        }
        assertEquals(List.of("1:a2"), rows);
    }

    @Test
    void unknownTypeFailsJob() {
        // The event carries an unsupported type with empty data.
        Exception e = assertThrows(Exception.class, () -> runSink(List.of("{\"type\":\"truncate\",\"data\":{}}")));
        // Flink wraps job failures, so the whole cause chain is searched for the sink's message.
        assertTrue(ExceptionUtils.findThrowableWithMessage(e, "type的值是无效的").isPresent());
    }

    private static Struct row(int id, String name) {
        return new Struct(ROW).put("id", id).put("name", name);
    }

    private void runSink(List<String> events) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // With parallelism 1, one sink instance receives the events in list order, which the
        // update and delete rely on.
        env.setParallelism(1);
        env.fromCollection(events).addSink(clickhouseSink);
        // Blocks until the bounded collection is fully consumed; a sink failure comes back as an
        // exception from here.
        env.execute();
    }
}
