package com.calbebex.mgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbebex.bootbox.AppTestBase;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Job 19: PreferenceBackup from MainPrint's menu: backup, restore, delete, signed flashable zip. */
public class BackupTest extends AppTestBase {
	private static final String SEED = "stubs/server/store/files/";
	private File installed;

	@Before
	public void install() throws Exception {
		installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(new File(SEED + "pixel_rain.zip").toPath(), installed.toPath());
	}

	@Test
	public void backupRestoreAndDeleteABackup() throws Exception {
		PreferenceBackup backup = open();
		click(backup.getWindow().getDecorView(), R.id.backup_installed);
		waitFor("Backup saved to ");
		File[] backups = new File(OpenBox.getBackupDirectory(MainPrint.getSettings(backup))).listFiles();
		assertEquals(1, backups.length);
		assertArrayEquals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(backups[0].toPath()));
		String last = ((TextView) backup.findViewById(R.id.last_backup)).getText().toString();
		assertFalse(last.endsWith("never"));

		Files.copy(new File(SEED + "clockwork.zip").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		click(backup.getWindow().getDecorView(), R.id.restore_installed);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("Restored ");
		assertArrayEquals(Files.readAllBytes(backups[0].toPath()), Files.readAllBytes(installed.toPath()));

		File old = new File(backups[0].getParent(), "old.zip");
		old.createNewFile();
		click(backup.getWindow().getDecorView(), R.id.restore_installed);
		AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) restore.findViewById(android.R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(old.exists());
		assertTrue(backups[0].exists());
		assertFalse(restore.isShowing());
	}

	@Test
	public void flashableZipIsSignedAndCarriesTheInstalledAnimation() throws Exception {
		PreferenceBackup backup = open();
		click(backup.getWindow().getDecorView(), R.id.backup_flashable_zip);
		waitFor("Flashable zip successfully created in ");
		JarFile zip = new JarFile(new File(Environment.getExternalStorageDirectory(), "signed-updateBootBox.zip"), true);
		int signed = 0;
		for (Enumeration<JarEntry> entries = zip.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			zip.getInputStream(entry).readAllBytes(); // throws SecurityException when an entry does not match its signature
			if (!entry.isDirectory() && !entry.getName().matches("META-INF/(MANIFEST\\.MF|CERT\\.(SF|RSA))")) {
				assertNotNull(entry.getName(), entry.getCodeSigners());
				signed++;
			}
		}
		assertEquals(3, signed); // update-binary, updater-script and the animation
		String script = new String(zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script")).readAllBytes(), "UTF-8");
		assertTrue(script, script.contains("Boot Box v1.0\"") && script.contains("\"" + installed.getPath() + "\"")
				&& script.contains("package_extract_dir(\"" + installed.getPath().split("/")[1] + "\"") && !script.matches("(?s).*(LOCX|PATHX|DATEX).*"));
		assertArrayEquals(Files.readAllBytes(installed.toPath()), zip.getInputStream(zip.getEntry(installed.getPath().substring(1))).readAllBytes());
		zip.close();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "updateBootBox.zip").exists());
		assertNotNull(MainPrint.getSettings(backup).getString("lastBackupDate", null));
	}

	@Test
	public void withNothingInstalledBackupAndFlashableZipFail() throws Exception {
		installed.delete();
		PreferenceBackup backup = open();
		click(backup.getWindow().getDecorView(), R.id.backup_installed);
		assertEquals(String.format(backup.getString(R.string.backup_error_1), installed.getPath()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(backup.getWindow().getDecorView(), R.id.backup_flashable_zip);
		waitFor(backup.getString(R.string.error_processing_request));
		assertTrue(MainPrint.getSettings(backup).getBoolean("cache_fix", false));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "signed-updateBootBox.zip").exists());
	}

	private static PreferenceBackup open() {
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		shadowOf(home).clickMenuItem(6);
		return Robolectric.buildActivity(PreferenceBackup.class, nextStarted(home)).setup().get();
	}

	/** Waits for an alert whose message starts with the text. */
	private static void waitFor(final String text) throws Exception {
		waitUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(text));
	}
}
