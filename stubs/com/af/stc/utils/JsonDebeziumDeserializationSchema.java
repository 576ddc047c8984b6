// Stand-in for the maker's JsonDebeziumDeserializationSchema, which can't be had here: turns each
// Debezium change record into {"type": "read"|"insert"|"update"|"delete", "data": {column: value}}.
package com.af.stc.utils;

import com.ververica.cdc.debezium.DebeziumDeserializationSchema;
import io.debezium.data.Envelope;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.util.Collector;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.json.JSONObject;

public class JsonDebeziumDeserializationSchema implements DebeziumDeserializationSchema<String> {

    @Override
    public void deserialize(SourceRecord record, Collector<String> out) {
        Envelope.Operation op = record.value() == null ? null : Envelope.operationFor(record);
        if (op == null) {
            return;
        }
        Struct value = (Struct) record.value();
        Struct row = value.getStruct(op == Envelope.Operation.DELETE ? Envelope.FieldName.BEFORE : Envelope.FieldName.AFTER);
        JSONObject data = new JSONObject();
        if (row != null) {
            for (Field field : row.schema().fields()) {
                Object column = row.get(field);
                data.put(field.name(), column == null ? JSONObject.NULL : column);
            }
        }
        String type = op == Envelope.Operation.CREATE ? "insert" : op.name().toLowerCase();
        out.collect(new JSONObject().put("type", type).put("data", data).toString());
    }

    @Override
    public TypeInformation<String> getProducedType() {
        return Types.STRING;
    }
}
