/*
 * Drives the Main activity under Robolectric against a local HTTP download site run as a separate
 * JVM from stubs/DownloadSite.java, then checks the login form, status line, dialogs, saved files
 * and install requests. Each download test first has startSite write a DOWNLOAD.TXT list and the
 * served files to a temporary folder. It then calls run, which logs in, records every status text
 * and spins the main looper until the run ends. The site process and the chunked flag are per-test
 * state, and stopSite ends the process after each test so port 80 is free for the next.
 */
package com.beltelor.mapsdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Server process started by startSite; null in tests that start no site, so stopSite skips it.
     */
    private Process site;
    /**
     * Read by startSite when it builds the server's arguments, so a test must set it before
     * calling startSite.
     */
    private boolean chunked;
    /**
     * Every status text seen since the listener in run was attached, in order; JUnit builds a new
     * instance per test, so it starts empty each time.
     */
    private final List<String> statuses = new ArrayList<String>();

    @After
    public void stopSite() throws InterruptedException {
        if (site != null) {
            site.destroy();
            // Waiting for exit keeps the next test's server from starting while this one still
            // holds port 80.
            site.waitFor();
        }
    }

    /** Starts the stand-in from stubs/ on a folder holding the list and each name/content pair, chunked if asked. */
    private void startSite(String list, String... files) throws Exception {
        File folder = Files.createTempDirectory("site").toFile();
        Files.write(new File(folder, "DOWNLOAD.TXT").toPath(), list.getBytes(StandardCharsets.UTF_8));
        // files alternates name and content, so an odd count fails with an index error; a name
        // such as maps/city.map gets its folder created first.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Runs the server in single-file source mode with the running JDK; the script path is
        // relative to the working directory, and an empty fourth argument means answers with a
        // length.
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DownloadSite.java",
                folder.getPath(), "demo", "secret", chunked ? "chunked" : "").start();
        // Polls every 100 ms until a connection to port 80 succeeds, and rethrows the last
        // connection failure after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Types the user name and password, presses the keyboard's action key in each field and clicks the button. */
    static Main login(String user, String pwd) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        EditText editUser = (EditText) main.findViewById(R.id.editTextUser);
        EditText editPwd = (EditText) main.findViewById(R.id.editTextPwd);
        editUser.setText(user);
        editUser.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        editPwd.setText(pwd);
        editPwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        main.findViewById(R.id.button1).performClick();
        return main;
    }

    /** Runs the main looper until the status line reports the end or a dialog shows. */
    static void waitForEnd(Main main) throws InterruptedException {
        TextView status = (TextView) main.findViewById(R.id.textViewStatus);
        // Gives up silently after 30 seconds, so the callers' assertions on the status then fail;
        // && binds before ||, so a dialog counts only while it is showing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (text.startsWith("Finished") || text.startsWith("No files") || dialog != null && dialog.isShowing()) {
                return;
            }
        }
    }

    private Main run(String user, String pwd) throws InterruptedException {
        Main main = login(user, pwd);
        ((TextView) main.findViewById(R.id.textViewStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
        waitForEnd(main);
        return main;
    }

    private static String status(Main main) {
        return ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString();
    }

    /** Checks the dialog's message, then that its OK brings the login form back. */
    private static void assertDialogBringsLoginBack(Main main, int message) {
        // message is a string resource id compared with the shown text; clicking OK and then
        // idling the looper lets the dialog close and the form come back.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutLogin).getVisibility());
        assertTrue(main.findViewById(R.id.button1).isEnabled());
    }

    @Test
    public void opensLoginScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(((ImageView) main.findViewById(R.id.imageView1)).getDrawable());
        assertEquals(main.getString(R.string.intro_text), ((TextView) main.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.editTextUser).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.editTextPwd).getVisibility());
        // Both fields start empty, so the button starts disabled.
        assertFalse(main.findViewById(R.id.button1).isEnabled());
        assertEquals("", status(main));
        Menu menu = new RoboMenu(main);
        assertNotNull(main.getActionBar());
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
    }

    @Test
    public void buttonNeedsBothFields() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        EditText editUser = (EditText) main.findViewById(R.id.editTextUser);
        EditText editPwd = (EditText) main.findViewById(R.id.editTextPwd);
        Button button = (Button) main.findViewById(R.id.button1);
        editUser.setText("demo");
        editUser.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(button.isEnabled());
        editPwd.setText("secret");
        editPwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(button.isEnabled());
        // Clearing either field disables the button again.
        editUser.setText("");
        editUser.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(button.isEnabled());
    }

    @Test
    public void downloadsListedFiles() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Maps/old.map already exists with other content than the site serves, and the test
        // expects it to be left as it is.
        new File(storage, "Maps").mkdirs();
        Files.write(new File(storage, "Maps/old.map").toPath(), "KEPT".getBytes(StandardCharsets.UTF_8));
        // Per the assertions below, a source;target line saves under the storage folder at target,
        // and an INSTALL: line saves the APK by its bare name at the storage root.
        startSite("maps/city.map;/Maps/city.map\n\nmaps/old.map;/Maps/old.map\nINSTALL:apps/viewer.apk\n",
                "maps/city.map", "CITY", "maps/old.map", "SITE", "apps/viewer.apk", "APK");
        Main main = run("demo", "secret");
        assertEquals("Finished successfully", status(main));
        // The expected statuses number the items 1 of 4 to 4 of 4, with the application last.
        assertTrue(statuses.contains("4 files to download"));
        assertTrue(statuses.contains("Downloading city.map (1 of 4)"));
        assertTrue(statuses.contains("Downloading application (4 of 4)"));
        assertArrayEquals("CITY".getBytes(), Files.readAllBytes(new File(storage, "Maps/city.map").toPath()));
        assertArrayEquals("KEPT".getBytes(), Files.readAllBytes(new File(storage, "Maps/old.map").toPath()));
        assertArrayEquals("APK".getBytes(), Files.readAllBytes(new File(storage, "viewer.apk").toPath()));
    }

    @Test
    public void readsListAndFilesWithoutLength() throws Exception {
        // Must precede startSite, which reads it.
        chunked = true;
        // A first line of 1100 spaces makes the list longer than a kilobyte before its first
        // entry, and chunked answers carry no Content-Length for the list or the files.
        startSite(" ".repeat(1100) + "\nmaps/city.map;/Maps/city.map\nmaps/roads.map;/Maps/roads.map",
                "maps/city.map", "CITY", "maps/roads.map", "ROADS");
        Main main = run("demo", "secret");
        assertEquals("Finished successfully", status(main));
        assertArrayEquals("ROADS".getBytes(), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Maps/roads.map").toPath()));
    }

    @Test
    public void wrongPasswordShowsAccessDenied() throws Exception {
        startSite("maps/city.map;/Maps/city.map\n", "maps/city.map", "CITY");
        // The site answers 401 with an HTML body for a wrong password, and the app must show the
        // access denied dialog.
        Main main = run("demo", "wrong");
        assertDialogBringsLoginBack(main, R.string.access_denied);
    }

    @Test
    public void unreachableSiteListsNoFiles() throws Exception {
        // No site is started, so the connection to port 80 fails; the expected result is an empty
        // list and an enabled button.
        Main main = run("demo", "secret");
        assertEquals("No files to download", status(main));
        assertTrue(main.findViewById(R.id.button1).isEnabled());
    }

    @Test
    public void missingFileCountsAsError() throws Exception {
        // gone.map is listed but not served, so the site answers 404 for it while city.map
        // succeeds.
        startSite("maps/city.map;/Maps/city.map\nmaps/gone.map;/Maps/gone.map\n", "maps/city.map", "CITY");
        Main main = run("demo", "secret");
        assertEquals("Finished with 1 errors", status(main));
    }

    @Test
    public void htmlListShowsUnknownSiteError() throws Exception {
        // A list that is an HTML page instead of entries must bring up the unknown site error
        // dialog.
        startSite("<html><body>Welcome</body></html>\n");
        Main main = run("demo", "secret");
        assertDialogBringsLoginBack(main, R.string.unknown_site_error);
    }

    @Test
    public void installsEachApkInTurn() throws Exception {
        startSite("INSTALL:apps/one.apk\nINSTALL:apps/two.apk\n", "apps/one.apk", "ONE", "apps/two.apk", "TWO");
        Main main = run("demo", "secret");
        ShadowActivity shadow = shadowOf(main);
        for (String name : new String[] {"one.apk", "two.apk"}) {
            // Each request must view the downloaded APK with the package archive type and request
            // code 1.
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            File apk = new File(Environment.getExternalStorageDirectory(), name);
            assertEquals(Intent.ACTION_VIEW, request.intent.getAction());
            assertEquals("application/vnd.android.package-archive", request.intent.getType());
            assertEquals(apk.getAbsolutePath(), request.intent.getData().getPath());
            assertEquals(1, request.requestCode);
            assertTrue(apk.exists());
            // Main is expected to delete the APK once the install request returns RESULT_OK.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(apk.exists());
        }
        // No more install requests may remain after both.
        assertEquals(null, shadow.getNextStartedActivityForResult());
    }
}
