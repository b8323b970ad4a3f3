// Stand-in for RootCommands' Toolbox: copy and chmod really run in the given shell; the device
// actions (remount, reboot) are not carried out, and reboot requests are only recorded.
package org.sufficientlysecure.rootcommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Toolbox {
	/** The reboot actions asked for, in order (nothing is rebooted). */
	public static final List<Integer> rebootRequests = Collections.synchronizedList(new ArrayList<Integer>());

	private final Shell shell;

	public Toolbox(Shell shell) {
		this.shell = shell;
	}

	/** Copies like `cp` (replaces the destination, creates no folders); false when the copy fails. */
	public boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) throws IOException {
		return shell.run("cp " + (preserveFileAttributes ? "-p " : "") + quote(source) + " " + quote(destination), null) == 0;
	}

	/** Sets octal permissions such as "0644". */
	public boolean setFilePermissions(String file, String permissions) throws IOException {
		return shell.run("chmod " + quote(permissions) + " " + quote(file), null) == 0;
	}

	/** Remounting is a device action: nothing changes here. */
	public boolean remount(String path, String mountType) {
		return true;
	}

	public void reboot(int action) {
		rebootRequests.add(action);
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
