// Stand-in for the framework's EntityService, which can't be had here: saves and deletes rows of a
// table with plain JDBC on DynamicDataSource's current data source. It keeps no state of its own.
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class EntityService implements Serializable {

    /**
     * Updates the row's given columns where id is the row's id; inserts the row when it has no id
     * or no row was updated.
     */
    public void partialSave(String entityName, JSONObject row) throws SQLException {
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> values = new ArrayList<>();
        columns.forEach(column -> values.add(row.isNull(column) ? null : row.get(column)));
        if (row.has("id")) {
            List<Object> params = new ArrayList<>(values);
            params.add(row.get("id"));
            String sql = "UPDATE " + entityName + " SET " + String.join(" = ?, ", columns) + " = ? WHERE id = ?";
            if (execute(sql, params) > 0) {
                return;
            }
        }
        String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
        execute("INSERT INTO " + entityName + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", values);
    }

    public void delete(String entityName, Object id) throws SQLException {
        execute("DELETE FROM " + entityName + " WHERE id = ?", List.of(id));
    }

    private int execute(String sql, List<Object> params) throws SQLException {
        try (Connection connection = DynamicDataSource.getDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement.executeUpdate();
        }
    }
}
