/*
 * Checks the update flow that newAppUrl in the check-in answer starts, with authorization turned
 * off. It covers the update dialog, its primary and secondary buttons, the download from the
 * server's /download/ folder and the installer intent for the result. A forced update holds the
 * rest of run() until its download is done, seen through the pushMes preference appearing. A patch
 * can resume a part-download recorded in the updateInfo preferences.
 */
package org.sytavik.wbpalmstar.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.base.BUtility;

public class UpdateTest extends AppHarness {
    /**
     * The bytes run from 1 to 251 and repeat, so none is zero and a zero-filled part of a file
     * stands out from the served bytes.
     */
    private static final byte[] PACKAGE = new byte[40000];

    static {
        for (int i = 0; i < PACKAGE.length; i++) {
            PACKAGE[i] = (byte) (1 + i % 251);
        }
    }

    private Intent installer;

    @Before
    public void noAuthorization() throws Exception {
        policy().put("authType", "InCourseOf");
        stub.downloads = Files.createTempDirectory("downloads").toFile();
    }

    private String url(String name) {
        return "http://localhost:" + port() + "/download/" + name;
    }

    private void serve(String name) throws Exception {
        Files.write(new File(stub.downloads, name).toPath(), PACKAGE);
    }

    private static Dialog updateDialog() throws InterruptedException {
        // The instanceof test passes over any earlier dialog that is not an AlertDialog.
        await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private byte[] installed() throws Exception {
        await("the installer", () -> (installer = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The intent's data path is the file the app downloaded, so these are the bytes the app
        // wrote.
        return Files.readAllBytes(new File(installer.getData().getPath()).toPath());
    }

    @Test
    public void forcedUpgradeDownloadsBeforeRunGoesOn() throws Exception {
        serve("app.apk");
        policy().put("newAppUrl", url("app.apk")).put("forceUpdate", "true").put("info", "新版本已发布");
        start();
        Dialog dialog = updateDialog();
        assertEquals("更新提示", text(dialog, R.id.update_title));
        assertEquals("新版本已发布", text(dialog, R.id.update_message));
        // A forced update hides the secondary button, leaving no way round the download.
        assertEquals(View.GONE, dialog.findViewById(R.id.update_secondary).getVisibility());
        // run() has not gone on yet, so the pushMes it saves is still absent.
        assertFalse(prefs("saveDate").contains("pushMes"));
        dialog.findViewById(R.id.update_primary).performClick();
        assertArrayEquals(PACKAGE, installed());
        await("run() to go on", () -> prefs("saveDate").contains("pushMes"));
    }

    @Test
    public void upgradeNotForcedCanWait() throws Exception {
        // No file is served, since only the secondary button is pressed.
        policy().put("newAppUrl", url("app.apk"));
        start();
        Dialog dialog = updateDialog();
        assertEquals("以后再说", text(dialog, R.id.update_secondary));
        dialog.findViewById(R.id.update_secondary).performClick();
        await("run() to go on", () -> prefs("saveDate").contains("pushMes"));
    }

    @Test
    public void patchResumesAnInterruptedDownload() throws Exception {
        serve("patch.zip");
        policy().put("newAppUrl", url("patch.zip")).put("pkgType", "patch").put("forceUpdate", "true");
        String path = BUtility.getSdCardRootPath() + "widgetone/down/patch.zip";
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[15000]);
        // Records a download stopped at 15000 of 40000 bytes, in a file that holds 15000 zeros.
        prefs("updateInfo").edit().putString("url", url("patch.zip")).putString("filePath", path)
                .putInt("totalSize", PACKAGE.length).putInt("downloaded", 15000).commit();
        start();
        Dialog dialog = updateDialog();
        assertEquals("继续更新", text(dialog, R.id.update_title));
        // The app resumes from byte 15000 with a Range header. The server answers 206 with bytes
        // 15000 to 39999, so the file ends as 15000 zeros followed by the last 25000 package
        // bytes, as built below.
        dialog.findViewById(R.id.update_primary).performClick();
        byte[] resumed = PACKAGE.clone();
        Arrays.fill(resumed, 0, 15000, (byte) 0);
        assertArrayEquals(resumed, installed());

        stopApp();
        // The new URL differs from the saved record, so the download starts over under the usual
        // title and yields the whole package.
        policy().put("newAppUrl", url("patch2.zip"));
        serve("patch2.zip");
        start();
        dialog = updateDialog();
        assertEquals("更新提示", text(dialog, R.id.update_title));
        dialog.findViewById(R.id.update_primary).performClick();
        assertArrayEquals(PACKAGE, installed());
    }

    @Test
    public void patchNotForcedCanBeSkipped() throws Exception {
        policy().put("newAppUrl", url("patch.zip")).put("pkgType", "patch");
        start();
        Dialog dialog = updateDialog();
        assertEquals("跳过", text(dialog, R.id.update_secondary));
        dialog.findViewById(R.id.update_secondary).performClick();
        // Checked without await, so skipping must dismiss the dialog within the click itself.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadRetries() throws Exception {
        // late.apk is not served yet, so the first download gets a 404 and the title turns to the
        // failure text.
        policy().put("newAppUrl", url("late.apk")).put("forceUpdate", "true");
        start();
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.update_primary).performClick();
        await("the failure", () -> "更新失败".equals(text(dialog, R.id.update_title)));
        serve("late.apk");
        dialog.findViewById(R.id.update_primary).performClick();
        assertArrayEquals(PACKAGE, installed());
    }
}
