/*
 * The file work behind SetupActivity: where the game data lives, whether it is there, importing a
 * picked ISO or ZIP into it, finding SD cards and moving the data folder between volumes. The data
 * folder can be recorded in the app's private preferences; without a record it is BMX3X in shared
 * storage, or in the app's own folder when shared storage is not allowed.
 */
package com.lanmeno.bmx3x;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameImporter {
    private static final String DIR = "BMX3X";
    private static final String KEY_ROOT = "root";

    private GameImporter() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("setup", Context.MODE_PRIVATE); }

    /**
     * The picked document's display name, else the last segment of its Uri. Never null, since the
     * caller lowercases it.
     */
    static String displayName(Context c, Uri uri) {
        try (Cursor cur = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
        } catch (Exception ignored) { }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    static File currentRoot(Context c) {
        String saved = prefs(c).getString(KEY_ROOT, null);
        if (saved != null) return new File(saved);
        // Without broad storage access the game runs from the app's own folder.
        boolean access = Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                : c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return new File(access ? Environment.getExternalStorageDirectory() : c.getExternalFilesDir(null), DIR);
    }

    static boolean hasGameData(File root) {
        String[] names = root.list();
        return names != null && names.length > 0;
    }

    /**
     * Copies an ISO, or extracts a ZIP keeping its folders, into root. With move the picked
     * document is then deleted; the result tells whether that worked.
     */
    static boolean importFile(Context c, Uri uri, String name, boolean move, File root) throws IOException {
        makeDir(root);
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("File " + name + " tidak bisa dibuka.");
            if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) unzip(in, root); else copy(in, new File(root, name));
        }
        if (!move) return false;
        try { return DocumentsContract.deleteDocument(c.getContentResolver(), uri); }
        catch (Exception e) { return false; }
    }

    private static void unzip(InputStream in, File root) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            File out = new File(root, e.getName());
            if (e.isDirectory()) makeDir(out); else { makeDir(out.getParentFile()); copy(zip, out); }
        }
    }

    private static void makeDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Folder " + dir + " tidak bisa dibuat.");
    }

    private static void copy(InputStream in, File out) throws IOException {
        try (OutputStream o = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        }
    }

    /**
     * Roots of the mounted removable volumes. Each app folder from getObbDirs sits at
     * root/Android/obb/package, one per volume.
     */
    static List<File> sdRoots(Context c) {
        List<File> roots = new ArrayList<>();
        for (File dir : c.getObbDirs()) {
            if (dir == null) continue;
            File root = dir.getParentFile().getParentFile().getParentFile();
            if (Environment.isExternalStorageRemovable(root) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root))) roots.add(root);
        }
        return roots;
    }

    /**
     * Moves the data folder by a rename where it works, else by a full copy; the source is deleted
     * only once the copy is whole.
     */
    static void moveTree(File source, File target) throws IOException {
        if (source.getCanonicalFile().equals(target.getCanonicalFile())) return;
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        if (source.renameTo(target)) return;
        copyTree(source, target);
        deleteTree(source);
    }

    private static void copyTree(File from, File to) throws IOException {
        File[] kids = from.listFiles();
        if (kids == null) { try (InputStream in = new FileInputStream(from)) { copy(in, to); } return; }
        makeDir(to);
        for (File k : kids) copyTree(k, new File(to, k.getName()));
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static void writeRoot(Context c, File root) { prefs(c).edit().putString(KEY_ROOT, root.getAbsolutePath()).commit(); }

    static void clearRoot(Context c) { prefs(c).edit().remove(KEY_ROOT).commit(); }
}
