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
class Host(val configDir: Path = Files.createTempDirectory("pun-host"), vararg args: String) : AutoCloseable {
    private val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var mark = 0
    private val process: Process = ProcessBuilder(
        listOf(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "host.Launcher", "--config", configDir.toString(), "--player", "Alice", *args
        ) + System.getProperty("pun.host.args", "").split(" ").filter { it.isNotBlank() }
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()

    init {
        Thread {
            process.inputStream.bufferedReader().forEachLine { output.add(it) }
        }.apply { isDaemon = true }.start()
    }

    val modDir: Path get() = configDir.resolve("PartyUnNoobifier")

    fun send(vararg lines: String) {
        lines.forEach { process.outputStream.write("$it\n".toByteArray()) }
        process.outputStream.flush()
    }

    /** Waits for a printed line after the last one awaited that contains [text], and returns it. */
    fun await(text: String, timeoutMs: Long = 15_000): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            synchronized(output) {
                for (i in mark until output.size) {
                    if (output[i].contains(text)) {
                        mark = i + 1
                        return output[i]
                    }
                }
            }
            Thread.sleep(20)
        }
        fail<Unit>("No line containing '$text' in:\n" + synchronized(output) { output.drop(mark).joinToString("\n") })
        error("unreachable")
    }

    /** Fails if a line containing [text] is printed within [waitMs] after the last line awaited. */
    fun assertNone(text: String, waitMs: Long = 1500) {
        Thread.sleep(waitMs)
        synchronized(output) {
            output.drop(mark).firstOrNull { it.contains(text) }?.let { fail<Unit>("Unexpected line: $it") }
        }
    }

    /** Answers the silent party list request sent on joining with an empty party list. */
    fun answerPartyListSync() {
        await("[server] /pl")
        send("-----------------------------------------------------", "-----------------------------------------------------")
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
