import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class Interceptor {
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: java Interceptor <command> [args...]");
			System.exit(1);
		}

		// run the command and capture its output
		Process process = null;
		ProcessBuilder pb = new ProcessBuilder(args);
		try {
			Process finalProcess = pb.start();
			process = finalProcess;
			// Destroy the child if the JVM is shut down externally, for example by Ctrl-C, so it
			// does not outlive this wrapper.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> finalProcess.destroy()));

			// Each relay blocks on its stream, so each gets a thread of its own rather than a
			// place in the shared pool, where it could wait behind the others.
			Executor threads = task -> {
				Thread thread = new Thread(task);
				thread.setDaemon(true);
				thread.start();
			};

			// create a separate thread to write to stdin
			CompletableFuture<?> stdinFuture = CompletableFuture.runAsync(() -> {
				try (
						BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(finalProcess.getOutputStream()));
				) {
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine strips the terminator and newLine writes the platform
						// separator, so line endings may change.
						writer.write(line);
						writer.newLine();
						// Flush each line so an interactive child sees input as soon as it is
						// typed.
						writer.flush();
					}
					// Closing the child's stdin sends end-of-file, letting commands that read to
					// the end finish.
					finalProcess.getOutputStream().close();
				} catch (IOException ioe) {
					ioe.printStackTrace(System.err);
				}
			}, threads);

			// create a separate thread to read from stdout and print to System.out
			CompletableFuture<?> stdoutFuture = CompletableFuture.runAsync(() -> {
				try (
						InputStream processStdout = finalProcess.getInputStream();
						OutputStream stdout = System.out
				) {
					byte[] buffer = new byte[1024];
					int read;
					// Bytes are copied raw, without decoding, until read returns -1.
					while ((read = processStdout.read(buffer)) != -1) {
						stdout.write(buffer, 0, read);
						stdout.flush();
					}
					finalProcess.getInputStream().close();
				} catch (IOException ioe) {
					ioe.printStackTrace(System.err);
				}
			}, threads);

			// create a separate thread to read from stderr and print to System.err
			CompletableFuture<?> stderrFuture = CompletableFuture.runAsync(() -> {
				try (
						InputStream processStderr = finalProcess.getErrorStream();
						OutputStream stderr = System.err
				) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = processStderr.read(buffer)) != -1) {
						stderr.write(buffer, 0, read);
						stderr.flush();
					}
					finalProcess.getErrorStream().close();
				} catch (IOException ioe) {
					ioe.printStackTrace(System.err);
				}
			}, threads);

			// wait until stdin closes or the process's stdout or stderr ends
			CompletableFuture.anyOf(
					stdinFuture,
					stdoutFuture,
					stderrFuture
			).join();

			// wait for the process to terminate, then for its last output to be copied
			int exitCode = finalProcess.waitFor();
			CompletableFuture.allOf(stdoutFuture, stderrFuture).join();

			// exit with the child's status, so a failure reaches the caller
			System.exit(exitCode);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace(System.err);
			System.exit(1);
		} finally {
			// System.exit never returns, so this runs only when an unchecked exception escapes.
			if (process != null) {
				process.destroyForcibly();
			}
		}
	}
}
