/*
 * Checks that starting the application with the erp data source aimed at a local listening socket
 * makes a connection to that port and then fails startup. A background thread accepts one
 * connection, records it and closes the listener, so any further connection attempt is refused.
 * The test asserts that startup throws IllegalStateException and that the single accept happened.
 */
package com.af.v4.system.common.cdc;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdcApplicationTest {

    @Test
    void sourceConnectsToConfiguredUrlThenStartFails() throws Exception {
        // Port 0 lets the OS pick a free port; getLocalPort then puts that port into the
        // overridden JDBC URL.
        try (ServerSocket server = new ServerSocket(0)) {
            AtomicBoolean connected = new AtomicBoolean();
            Thread acceptor = new Thread(() -> {
                // 记下第一个连接后关闭端口，驱动之后的重连被拒绝
                try (server; Socket socket = server.accept()) {
                    connected.set(true);
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            // Command-line arguments override the erp URL and cdc.restartNumber before the context
            // starts.
            assertThrows(IllegalStateException.class, () -> SpringApplication.run(CdcApplication.class,
                    "--datasource.list.erp.url=jdbc:sqlserver://localhost:" + server.getLocalPort() + ";databaseName=erp",
                    "--cdc.restartNumber=0"));
            // Confirms the failure came after reaching the configured port, not before any
            // connection attempt.
            assertTrue(connected.get());
        }
    }
}
