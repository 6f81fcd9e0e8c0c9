package com.lanmeno.bmx3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each job of the setup screen, run from a launch of SetupActivity as Android makes it. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Holds every picked source file and the SD card folder; Docs.dir points at its root, so files
     * written here are what the content Uris open.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The default data folder, BMX3X in the primary external directory, which currentRoot returns
     * when access is granted and no folder is recorded.
     */
    private File root;

    /**
     * Stands in for the picker's documents provider: content://docs/NAME/0 is the file NAME in
     * dir, NAME is its display name, and "android:deleteDocument" removes it.
     */
    public static class Docs extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; device() must set it before
         * setupContentProvider, or file() has no folder to resolve against.
         */
        static File dir;
        private static File file(Uri u) { return new File(dir, u.getPathSegments().get(0)); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getPathSegments().get(0)});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // A name with no file behind it, such as missing.iso, makes ParcelFileDescriptor.open
            // throw FileNotFoundException, which is how failedImportOffersRetryOrClose makes the
            // import fail.
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Only the delete request does anything; the tests see it through src.exists() after a
            // move.
            if ("android:deleteDocument".equals(method)) file(extras.getParcelable("uri", Uri.class)).delete();
            return null;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device with a primary shared volume, which Environment.isExternalStorageManager needs. */
    @Before public void device() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        app = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "BMX3X");
        Docs.dir = tmp.getRoot();
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    private static ActivityController<SetupActivity> launcher(String action) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (action != null) i.putExtra("action", action);
        // setup() runs the activity up to resumed, so whatever onCreate shows or starts is already
        // there when a test looks; the controller is returned so isoCopyKeepsSource can destroy
        // the activity later.
        return Robolectric.buildActivity(SetupActivity.class, i).setup();
    }

    private static Activity launch(String action) { return launcher(action).get(); }

    /**
     * Depth-first walk that appends every TextView's text and returns the first view whose text
     * equals label exactly; buttons are TextViews, so their labels match too. With a null label
     * nothing matches and only the text is collected.
     */
    private static View find(View v, StringBuilder text, String label) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            text.append(t).append('\n');
            if (t.equals(label)) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, label);
            if (f != null) return f;
        }
        return null;
    }

    private static String dialogText() {
        StringBuilder b = new StringBuilder();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), b, null);
        return b.toString();
    }

    private static void click(String label) {
        // A label not on the latest dialog gives null here and the test fails with a
        // NullPointerException; idling afterwards runs whatever the click posted, such as the next
        // dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background worker, then runs what it posted back to the UI thread. */
    private static void settle(Activity a) throws Exception {
        // get() returns only once the empty task has run; on an executor that runs tasks in the
        // order they were submitted, the import or move queued before it has then finished.
        worker(a).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExecutorService worker(Activity a) throws Exception {
        // Reads the private field by name, so renaming SetupActivity's worker breaks every test
        // that calls settle.
        Field f = SetupActivity.class.getDeclaredField("worker");
        f.setAccessible(true);
        return (ExecutorService) f.get(a);
    }

    private static void assertGameStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Bmx3xActivity.class.getName(), i.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so other flags may be set, yet both NEW_TASK and CLEAR_TASK must be
        // present.
        assertEquals(flags, i.getFlags() & flags);
        assertTrue(a.isFinishing());
    }

    /** Opens the picker from the prompt and hands back uri, or a cancelled pick when it is null. */
    private static void pick(Activity a, Uri uri) {
        click("Pilih file");
        answer(a, uri);
    }

    private static void answer(Activity a, Uri uri) {
        Intent picker = shadowOf(a).getNextStartedActivity();
        // Fails unless the activity really started an ACTION_OPEN_DOCUMENT picker; a null uri is
        // answered as RESULT_CANCELED with no data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    private File source(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private void gameData() throws Exception {
        root.mkdirs();
        // One file is enough for hasGameData, which only needs root.list() to be non-empty.
        Files.write(new File(root, "game.iso").toPath(), "iso".getBytes());
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    private void denyAccess() {
        // With the all-files app op ignored, isExternalStorageManager reports no access on API 30
        // and up, which moves currentRoot to the app's own folder.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test public void asksForAccessThenWarnsOnDenial() {
        denyAccess();
        Activity a = launch(null);
        Intent ask = shadowOf(a).getNextStartedActivity();
        // The activity is expected to open the app-specific access screen first, naming this
        // package in a package: Uri.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        assertEquals("package:com.lanmeno.bmx3x", ask.getDataString());
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Akses ditolak"));
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
        assertEquals(new File(a.getExternalFilesDir(null), "BMX3X"), GameImporter.currentRoot(a));
    }

    @Test public void accessFallsBackToGeneralListThenGoesOnWithout() {
        denyAccess();
        // With checkActivities on, starting an intent that no activity resolves fails; only the
        // general list is registered, so the app-specific screen fails and the general one is
        // expected next.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "Settings";
        Intent general = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(general, list);
        Activity a = launch(null);
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

        // Once the general list is gone too, neither screen can open, and the activity is expected
        // to warn and show the prompt without finishing.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(general, "com.android.settings");
        Activity b = launch(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Akses ditolak"));
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
        assertFalse(b.isFinishing());
    }

    @Test public void existingDataStartsTheGame() throws Exception {
        gameData();
        assertGameStarted(launch(null));
    }

    @Test public void launchWithoutDataShowsPrompt() {
        // An empty folder is not game data: list() gives a zero-length array, so hasGameData is
        // false and the prompt appears.
        root.mkdirs();
        Activity a = launch(null);
        System.out.println(dialogText());
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
        pick(a, null);
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
        click("Nanti");
        assertEquals("Buka aplikasi lagi setelah file game siap.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void noPickerAppShowsToastAndPromptAgain() {
        // No picker activity is registered, so opening ACTION_OPEN_DOCUMENT cannot start.
        shadowOf(app).checkActivities(true);
        Activity a = launch(null);
        click("Pilih file");
        assertEquals("Tidak ada file picker di perangkat ini.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
        assertFalse(a.isFinishing());
    }

    @Test public void isoCopyKeepsSource() throws Exception {
        // The copy keeps the name's case, so the ISO lands as GAME.ISO, while importFile tests the
        // extension in lowercase.
        File src = source("GAME.ISO", "iso data");
        ActivityController<SetupActivity> c = launcher(null);
        Activity a = c.get();
        pick(a, Uri.fromFile(src));
        assertTrue(dialogText().contains("File ISO dipilih"));
        click("Salin");
        settle(a);
        assertEquals("iso data", read(new File(root, "GAME.ISO")));
        assertTrue(src.exists());
        assertGameStarted(a);
        c.destroy();
        // awaitTermination is true only after the executor was shut down and has no running tasks,
        // so this checks that destroying the activity ends its worker.
        assertTrue(worker(a).awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test public void isoMoveRemovesSource() throws Exception {
        File src = source("game.iso", "iso data");
        Activity a = launch(null);
        pick(a, Uri.parse("content://docs/game.iso/0"));
        click("Pindahkan");
        settle(a);
        assertEquals("iso data", read(new File(root, "game.iso")));
        assertFalse(src.exists());
        assertEquals("Selesai — game siap dimainkan.", ShadowToast.getTextOfLatestToast());
        assertGameStarted(a);
    }

    @Test public void isoMoveWarnsWhenSourceStays() throws Exception {
        File src = source("game.iso", "iso data");
        Activity a = launch(null);
        // A file Uri is not served by Docs, so the delete fails, importFile returns false and the
        // activity warns; the game still starts.
        pick(a, Uri.fromFile(src));
        click("Pindahkan");
        settle(a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Game siap, tapi file sumber tidak bisa dihapus"));
        assertTrue(new File(root, "game.iso").exists());
        assertGameStarted(a);
    }

    private File zip(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // A directory entry followed by a file inside it, plus one top-level file, covers both
            // branches of unzip.
            z.putNextEntry(new ZipEntry("data/"));
            z.putNextEntry(new ZipEntry("data/level1.bin"));
            z.write("level".getBytes());
            z.putNextEntry(new ZipEntry("game.cfg"));
            z.write("cfg".getBytes());
        }
        return f;
    }

    @Test public void zipIsExtractedAndKept() throws Exception {
        // The uppercase .ZIP extension still selects extraction, because importFile lowercases the
        // name with Locale.ROOT.
        File src = zip("Game.ZIP");
        Activity a = launch(null);
        pick(a, Uri.fromFile(src));
        assertTrue(dialogText().contains("File ZIP dipilih"));
        click("Simpan ZIP");
        settle(a);
        assertEquals("level", read(new File(root, "data/level1.bin")));
        assertEquals("cfg", read(new File(root, "game.cfg")));
        assertTrue(src.exists());
        assertGameStarted(a);
    }

    @Test public void zipIsExtractedAndRemoved() throws Exception {
        File src = zip("game.zip");
        Activity a = launch(null);
        pick(a, Uri.parse("content://docs/game.zip/0"));
        click("Hapus ZIP");
        settle(a);
        assertEquals("level", read(new File(root, "data/level1.bin")));
        assertFalse(src.exists());
        assertGameStarted(a);
    }

    @Test public void otherFileIsRefused() throws Exception {
        Activity a = launch(null);
        pick(a, Uri.fromFile(source("notes.txt", "x")));
        assertTrue(dialogText().contains("File tidak dikenali"));
        click("Pilih lagi");
        answer(a, null);
        pick(a, Uri.fromFile(source("notes.txt", "x")));
        click("Kembali");
        assertTrue(dialogText().contains("Data Game Tidak Ada"));
    }

    @Test public void failedImportOffersRetryOrClose() throws Exception {
        Activity a = launch(null);
        // missing.iso is not in the temporary folder, so opening it throws and the failure dialog
        // appears; the second round repeats the failure to reach the close button.
        pick(a, Uri.parse("content://docs/missing.iso/0"));
        click("Salin");
        settle(a);
        assertTrue(dialogText().contains("Gagal menyiapkan game"));
        click("Coba lagi");
        answer(a, Uri.parse("content://docs/missing.iso/0"));
        click("Salin");
        settle(a);
        click("Tutup");
        assertTrue(a.isFinishing());
    }

    private File sdCard() throws Exception {
        // Registered, removable and mounted: the two checks sdRoots makes on each volume root.
        File sd = ShadowEnvironment.addExternalDir(tmp.newFolder("sdcard").getAbsolutePath());
        ShadowEnvironment.setExternalStorageRemovable(sd, true);
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED);
        return sd;
    }

    @Test public void moveToSdWithoutCardStartsGame() throws Exception {
        gameData();
        // No card is registered, so sdRoots finds nothing and the game starts without a dialog.
        Activity a = launch("move_to_sd");
        assertEquals("SD card tidak ditemukan.", ShadowToast.getTextOfLatestToast());
        assertGameStarted(a);
    }

    @Test public void moveToSdMovesDataAndRecordsIt() throws Exception {
        gameData();
        File target = new File(sdCard(), "BMX3X");
        // A folder already on the card makes the rename fail, so the data is copied across, as
        // between two volumes.
        assertTrue(new File(target, "saves").mkdirs());
        // Refusing the move leaves root in place and still starts the game.
        Activity no = launch("move_to_sd");
        click("TIDAK");
        assertGameStarted(no);
        assertTrue(new File(root, "game.iso").exists());

        Activity a = launch("move_to_sd");
        assertTrue(dialogText().contains("Pindahkan data ke SD Card"));
        click("YA");
        settle(a);
        assertEquals("iso", read(new File(target, "game.iso")));
        assertFalse(root.exists());
        // The record written after the move wins over the default, so currentRoot now returns the
        // card folder.
        assertEquals(target.getAbsoluteFile(), GameImporter.currentRoot(a));
        assertGameStarted(a);
    }

    @Test public void failedMoveKeepsOldDataAndRecord() throws Exception {
        gameData();
        // A plain file named BMX3X blocks both the rename and makeDir in copyTree, so moveTree
        // throws before deleteTree and the source survives.
        assertTrue(new File(sdCard(), "BMX3X").createNewFile());
        Activity a = launch("move_to_sd");
        click("YA");
        settle(a);
        assertTrue(dialogText().contains("Gagal memindahkan data"));
        assertTrue(new File(root, "game.iso").exists());
        // The record stays unwritten, so currentRoot still gives the default root.
        assertEquals(root, GameImporter.currentRoot(a));
        click("OK");
        assertGameStarted(a);
    }

    @Test public void moveToInternalMovesDataAndClearsRecord() throws Exception {
        // The default root path is spelled out; the finally block removes the copy and then each
        // empty parent, since delete fails on a folder that still holds files.
        File internal = new File("/storage/emulated/0/BMX3X");
        File sdRoot = new File(sdCard(), "BMX3X");
        sdRoot.mkdirs();
        Files.write(new File(sdRoot, "game.iso").toPath(), "iso".getBytes());
        // Records the card folder first, so the launch treats the data as living on the card.
        GameImporter.writeRoot(app, sdRoot);
        try {
            Activity a = launch("move_to_internal");
            click("YA");
            settle(a);
            assertEquals("iso", read(new File(internal, "game.iso")));
            assertFalse(sdRoot.exists());
            assertEquals(root, GameImporter.currentRoot(a));
            assertGameStarted(a);
        } finally {
            new File(internal, "game.iso").delete();
            for (File f = internal; f.getParentFile() != null; f = f.getParentFile()) f.delete();
        }
    }

    @Test public void unknownActionStartsGame() {
        // An unknown action is ignored and the game starts, even with no data folder present.
        assertGameStarted(launch("something_else"));
    }
}
