/*
 * Tests the Interceptor wrapper by running it in a separate JVM from target/classes with a given
 * child command, then checking what it relays on stdin, stdout and stderr and which exit code it
 * returns. start builds the launch command and read drains a stream as UTF-8. Each test writes,
 * closes or reads the streams in an order that keeps either process from blocking.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// Each test starts the built wrapper as its own process, since main ends in System.exit.
class InterceptorTest {
	/**
	 * Uses the running JVM's own java binary; the arguments after the class name become the
	 * wrapped command.
	 */
	private static Process start(String... command) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				// a shared pool as small as a three-core machine's
				"-Djava.util.concurrent.ForkJoinPool.common.parallelism=2",
				"-cp", "target/classes", "Interceptor"));
		cmd.addAll(List.of(command));
		return new ProcessBuilder(cmd).start();
	}

	/**
	 * Blocks until the wrapper closes that stream, so it returns only at end of output.
	 */
	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void relaysInputAndOutput() throws Exception {
		Process wrapper = start("sh", "-c", "cat; echo oops >&2; exit 3");
		// Closing stdin sends EOF, which lets cat finish; without it the stdout read below would
		// never return.
		try (OutputStream stdin = wrapper.getOutputStream()) {
			stdin.write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("one\ntwo\n", read(wrapper.getInputStream()));
		assertEquals("oops\n", read(wrapper.getErrorStream()));
		// The child's exit status 3 is expected to come back as the wrapper's own exit status.
		assertEquals(3, wrapper.waitFor());
	}

	@Test
	void relaysErrorsWhileInputStaysOpen() throws Exception {
		// More than a pipe holds, so the child stalls unless its stderr is read.
		Process wrapper = start("sh", "-c", "head -c 100000 /dev/zero >&2");
		// Stdin is never closed here, so the timeout turns a hang into a failure after ten
		// seconds.
		assertEquals(100000, assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> wrapper.getErrorStream().readAllBytes().length));
		assertEquals(0, wrapper.waitFor());
	}

	@Test
	void noCommandPrintsUsage() throws Exception {
		Process wrapper = start();
		assertEquals("Usage: java Interceptor <command> [args...]\n", read(wrapper.getErrorStream()));
		assertEquals(1, wrapper.waitFor());
	}

	@Test
	void missingCommandIsReported() throws Exception {
		Process wrapper = start("no-such-command-here");
		assertTrue(read(wrapper.getErrorStream()).contains("Cannot run program \"no-such-command-here\""));
		assertEquals(1, wrapper.waitFor());
	}

	@Test
	void shutdownDestroysChild() throws Exception {
		Process wrapper = start("sh", "-c", "echo up; exec sleep 60");
		BufferedReader out = new BufferedReader(new InputStreamReader(wrapper.getInputStream()));
		// Once the child has printed, the wrapper has registered its shutdown hook.
		assertEquals("up", out.readLine());
		// Because exec replaces sh with sleep, the wrapper's first child is the process that must
		// exit.
		ProcessHandle child = wrapper.toHandle().children().findFirst().orElseThrow();
		wrapper.destroy();
		child.onExit().get(10, TimeUnit.SECONDS);
		assertTrue(wrapper.waitFor(10, TimeUnit.SECONDS));
	}
}
