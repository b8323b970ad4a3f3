// Stand-in for RootCommands' Shell: a real shell process (root through `su`, or the command in the
// system property rootcommands.su) in which Toolbox runs its commands.
package org.sufficientlysecure.rootcommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public class Shell {
	private static final String END = "__rootcommands_end__";

	private final Process process;
	private final Writer in;
	private final BufferedReader out;

	private Shell(String command) throws IOException {
		process = new ProcessBuilder(command.trim().split("\\s+"))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
	}

	/** Starts a root shell; throws when it cannot start or `id -u` in it is not 0. */
	public static Shell startRootShell() throws IOException {
		Shell shell = new Shell(System.getProperty("rootcommands.su", "su"));
		StringBuilder id = new StringBuilder();
		try {
			if (shell.run("id -u", id) == 0 && id.toString().trim().equals("0")) {
				return shell;
			}
		} catch (IOException e) {
			// the shell ended or could not be written to
		}
		shell.close();
		throw new IOException("Could not get a root shell");
	}

	public static Shell startShell() throws IOException {
		return new Shell("sh");
	}

	/** Runs one command line and returns its exit code; its standard output goes to output when given. */
	synchronized int run(String command, StringBuilder output) throws IOException {
		in.write(command + "\necho \"" + END + " $?\"\n");
		in.flush();
		String line;
		while ((line = out.readLine()) != null) {
			int end = line.indexOf(END);
			if (end >= 0) {
				if (output != null) output.append(line, 0, end);
				return Integer.parseInt(line.substring(end + END.length()).trim());
			}
			if (output != null) output.append(line).append('\n');
		}
		throw new IOException("Shell ended");
	}

	/** Ends the shell: its input is closed so it exits; it is killed if still running after a second. */
	public void close() {
		try {
			in.close();
			out.close();
			process.waitFor(1, TimeUnit.SECONDS);
		} catch (IOException e) {
			// already ended
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process.destroy();
	}
}
