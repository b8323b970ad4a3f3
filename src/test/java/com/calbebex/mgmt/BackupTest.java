package com.calbebex.mgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;

import com.calbebex.bootbox.AppTestBase;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

/** Job 19: PreferenceBackup from MainPrint's menu: backup, restore, delete, flashable zip. */
public class BackupTest extends AppTestBase {
	private File installed;

	@Before
	public void install() throws Exception {
		installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(served("pixel_rain.zip").toPath(), installed.toPath());
	}

	@Test
	public void backupRestoreAndDeleteABackup() throws Exception {
		PreferenceBackup backup = start(home(6), PreferenceBackup.class);
		click(backup.getWindow().getDecorView(), R.id.backup_installed);
		waitForAlert("Backup saved to ");
		File[] backups = new File(OpenBox.getBackupDirectory(settings())).listFiles();
		assertEquals(1, backups.length);
		assertFalse(backups[0].getName().contains(":")); // FAT storage refuses colons
		assertArrayEquals(bytes(installed), bytes(backups[0]));
		assertFalse(text(backup.findViewById(R.id.last_backup)).endsWith("never"));

		Files.copy(served("clockwork.zip").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		click(backup.getWindow().getDecorView(), R.id.restore_installed);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitForAlert("Restored ");
		assertArrayEquals(bytes(backups[0]), bytes(installed));

		File old = new File(backups[0].getParent(), "old.zip");
		old.createNewFile();
		click(backup.getWindow().getDecorView(), R.id.restore_installed);
		Dialog restore = latestDialog();
		ListView list = (ListView) restore.findViewById(android.R.id.list);
		layout(list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(old.exists());
		assertTrue(backups[0].exists());
		assertFalse(restore.isShowing());
	}

	@Test
	public void flashableZipCarriesTheInstalledAnimationAndItsScript() throws Exception {
		PreferenceBackup backup = start(home(6), PreferenceBackup.class);
		click(backup.getWindow().getDecorView(), R.id.backup_flashable_zip);
		waitForAlert("Flashable zip successfully created in ");
		ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "signed-updateBootBox.zip"));
		assertNotNull(zip.getEntry("META-INF/com/google/android/update-binary"));
		String script = new String(zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script")).readAllBytes(), "UTF-8");
		assertTrue(script, script.contains("Boot Box v1.0\"") && script.contains("\"" + installed.getPath() + "\"")
				&& script.contains("package_extract_dir(\"" + installed.getPath().split("/")[1] + "\"") && !script.matches("(?s).*(LOCX|PATHX|DATEX).*"));
		assertArrayEquals(bytes(installed), zip.getInputStream(zip.getEntry(installed.getPath().substring(1))).readAllBytes());
		zip.close();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "updateBootBox.zip").exists());
		assertNotNull(settings().getString("lastBackupDate", null));
	}

	@Test
	public void withNothingInstalledOrBackedUpEveryActionFails() throws Exception {
		installed.delete();
		PreferenceBackup backup = start(home(6), PreferenceBackup.class);
		click(backup.getWindow().getDecorView(), R.id.restore_installed);
		assertEquals(backup.getString(R.string.backup_error_2), ShadowToast.getTextOfLatestToast());
		assertNull(latestDialog());
		click(backup.getWindow().getDecorView(), R.id.backup_installed);
		assertEquals(String.format(backup.getString(R.string.backup_error_1), installed.getPath()), message(latestDialog()));
		click(backup.getWindow().getDecorView(), R.id.backup_flashable_zip);
		waitForAlert(backup.getString(R.string.error_processing_request));
		assertTrue(settings().getBoolean("cache_fix", false));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "signed-updateBootBox.zip").exists());
	}
}
