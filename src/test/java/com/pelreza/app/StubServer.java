package com.pelreza.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/VersionServer in its own process, as the README starts it, on a free port. */
final class StubServer implements AutoCloseable {

    final String url;
    private final Process process;
    private final Path log;

    /** Takes the server's arguments after PORT: APK VERSION_CODE VERSION_NAME [...]. */
    StubServer(String... arguments) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        log = Files.createTempFile("version-server", ".log");
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/VersionServer.java", String.valueOf(port)));
        command.addAll(List.of(arguments));
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || attempt == 300) {
                    throw new IllegalStateException(
                            "Version server failed: " + Files.readString(log));
                }
                Thread.sleep(100);
            }
        }
    }

    /** The last request line that the server printed. */
    String lastRequest() throws IOException {
        List<String> lines = Files.readAllLines(log);
        return lines.get(lines.size() - 1);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
