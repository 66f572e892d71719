package fenvera.pun

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.fail

/**
 * The host example run in its own JVM with the mod on its class path, as a player would start it:
 * lines go to its standard input, printed lines are read back.
 */
class Host(
    configDir: Path = Files.createTempDirectory("pun-host"),
    data: Path = Path.of("stubs/web/example-data.json")
) : AutoCloseable {
    /**
     * The reader thread appends while test code scans, so every access goes through this list's
     * lock.
     */
    private val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * This is the index just past the last awaited line; lines before it are never matched again.
     */
    private var mark = 0
    /**
     * The child is started with the same java binary and class path. The web settings are passed
     * through so it uses the same hosts file and trust store.
     */
    private val process: Process = ProcessBuilder(
        listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString()) +
            WEB_SETTINGS.mapNotNull { key -> System.getProperty(key)?.let { "-D$key=$it" } } +
            listOf(
                "-cp", System.getProperty("java.class.path"), "host.Launcher",
                "--config", configDir.toString(), "--player", "Alice", "--data", data.toString()
            )
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // A daemon thread so the reader can't keep the test JVM alive after the child ends.
        Thread {
            process.inputStream.bufferedReader().forEachLine { output.add(it) }
        }.apply { isDaemon = true }.start()
    }

    fun send(vararg lines: String) {
        lines.forEach { process.outputStream.write("$it\n".toByteArray()) }
        // Without the flush, lines could sit in the buffer and never reach the child.
        process.outputStream.flush()
    }

    /** Waits for a printed line after the last one awaited that contains [text], and returns it. */
    fun await(text: String, timeoutMs: Long = 15_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            synchronized(output) {
                for (i in mark until output.size) {
                    if (output[i].contains(text)) {
                        // Moving past the match means one line can't satisfy two awaits, and
                        // awaits must come in print order.
                        mark = i + 1
                        return output[i]
                    }
                }
            }
            Thread.sleep(20)
        }
        // fail throws, so error never runs; it only satisfies the String return type.
        fail<Unit>("No line containing '$text' in:\n" + synchronized(output) { output.drop(mark).joinToString("\n") })
        error("unreachable")
    }

    /** Fails if a line containing [text] is printed within [waitMs] after the last line awaited. */
    fun assertNone(text: String, waitMs: Long = 1500) {
        // This sleeps the whole window and does not move mark, so a later await can still match
        // lines printed here.
        Thread.sleep(waitMs)
        synchronized(output) {
            output.drop(mark).firstOrNull { it.contains(text) }?.let { fail<Unit>("Unexpected line: $it") }
        }
    }

    /** Answers the silent party list request sent on joining with an empty party list. */
    fun answerPartyListSync() {
        await("[server] /pl")
        // Two separator lines with nothing between them read as an empty party.
        send("-----------------------------------------------------", "-----------------------------------------------------")
    }

    /** Sends [line] every second until a line containing [text] is printed; for what waits on sign-in. */
    fun resendUntil(line: String, text: String, timeoutMs: Long = 30_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            send(line)
            try {
                return await(text, 1000)
            } catch (e: AssertionError) {
                // Timeouts from each one-second await are swallowed until the overall deadline
                // passes.
                if (System.currentTimeMillis() > deadline) throw e
            }
        }
    }

    /** Answers the guild and friend list requests that follow the party list one on joining. */
    fun answerGuildAndFriendSyncs() {
        await("[server] /g list")
        send("Guild Name: Noobs", "[MVP+] Alice ●", "Total Members: 1", "-----------------------------------------------------")
        await("[server] /f list 1")
        send("           Friends (Page 1 of 1)")
    }

    /** Waits until the mod has signed in: the admin command answers once the token is checked. */
    fun awaitSignIn() {
        resendUntil("/internalcommandsforpun admin", "Zumba Cafew Cafew Carnaval")
    }

    override fun close() {
        process.destroy()
        // This asks the child to stop, forces it after 5 s, then waits so no process outlives the
        // test.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
        process.waitFor()
    }

    companion object {
        private val WEB_SETTINGS = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")

        /** A config folder holding config.json with these settings over the defaults. */
        fun configWith(vararg settings: Pair<String, Any>): Path {
            val dir = Files.createTempDirectory("pun-host")
            // Strings are quoted without escaping, so values must hold no quotes or backslashes.
            // Lists recurse, so listOf("bob") gives ["bob"].
            fun value(v: Any?): String = when (v) {
                is String -> "\"$v\""
                is List<*> -> v.joinToString(",", "[", "]") { value(it) }
                else -> "$v"
            }
            // For example, configWith("a" to 1, "b" to "x") writes {"a": 1,"b": "x"}.
            val json = settings.joinToString(",", "{", "}") { (k, v) -> "\"$k\": ${value(v)}" }
            Files.writeString(Files.createDirectories(dir.resolve("PartyUnNoobifier")).resolve("config.json"), json)
            return dir
        }
    }
}
