package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the stand-in server with the mod in a folder of its own, as the README starts it: it writes
 * console lines to the server and reads what the server prints.
 */
public class TestServer implements AutoCloseable {
    public static final String SQLITE = "[storage]\ntype = \"SQLite\"\n";

    public final Path dir;
    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    private int next;

    /** A new server folder, with the given config file if not null. */
    public static Path folder(String config) throws IOException {
        Path dir = Files.createTempDirectory("nightcore-test");
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/nightcore-server.toml"), config);
        }
        return dir;
    }

    public static TestServer start(String config) throws Exception {
        return new TestServer(folder(config));
    }

    public TestServer(Path dir) throws Exception {
        this.dir = dir;
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", Nightcore.class.getName())
                .directory(dir.toFile())
                .redirectError(dir.resolve("server.err").toFile())
                .start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the server has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("Done!");
    }

    public void send(String... consoleLines) throws IOException {
        for (String line : consoleLines) {
            input.write(line + "\n");
        }
        input.flush();
    }

    /** Waits for a printed line that contains the text, after the line that the last await found. */
    public String await(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (lines) {
                for (int i = next; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        next = i + 1;
                        return lines.get(i);
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("The server never printed \"" + text + "\"; it printed:\n" + String.join("\n", printed()));
        return null;
    }

    /** The lines printed after the last await's line, up to and with the one that contains the text. */
    public List<String> linesUntil(String text) throws Exception {
        int from;
        synchronized (lines) {
            from = next;
        }
        await(text);
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, next));
        }
    }

    public List<String> printed() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting");
            Thread.sleep(50);
        }
    }

    /** The first column of the first row of a query on the server's SQLite database. */
    public long query(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("nightcore/nightcore.db"));
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    public void waitForRows(long rows, String sql, Object... params) throws Exception {
        waitUntil(() -> query(sql, params) == rows);
    }

    /** Everything logged under nightcore/logs/category/name, all versions together. */
    public String log(String category, String name) throws IOException {
        Path folder = dir.resolve("nightcore/logs").resolve(category).resolve(name);
        if (!Files.isDirectory(folder)) return "";
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(folder).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                text.append(Files.readString(file));
            }
        }
        return text.toString();
    }

    public void awaitLog(String category, String name, String text) throws Exception {
        waitUntil(() -> log(category, name).contains(text));
    }

    /** Sends stop and waits for the server to exit. */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            try {
                send("stop");
            } catch (IOException ignored) {
                // already gone
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
