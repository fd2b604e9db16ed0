package com.adventnet.me.opmanager.service.tpiservice;

import com.adventnet.me.opmanager.service.tpiservice.handler.DBHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

/**
 * A schema of its own in the test database, with rdb-schema.sql applied; close drops it. The
 * database is the system property db.url, by default PostgreSQL on this machine.
 */
public class TestDatabase implements AutoCloseable {

    private static final String URL = System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");

    private final String schema = "rdb_test_" + UUID.randomUUID().toString().replace("-", "");

    public TestDatabase() throws Exception {
        try (InputStream sql = getClass().getResourceAsStream("/rdb-schema.sql")) {
            execute("CREATE SCHEMA " + schema + "; SET search_path TO " + schema + "; " + new String(sql.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public DBHandler handler() {
        return new DBHandler(URL + "&currentSchema=" + schema);
    }

    @Override
    public void close() throws Exception {
        execute("DROP SCHEMA " + schema + " CASCADE");
    }

    private void execute(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
