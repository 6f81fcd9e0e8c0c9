/*
 * Gets the game data ready before the game starts. On launch it first makes sure it has broad
 * storage access, asking for it if needed, then either runs a pending data-move action passed in
 * the launch intent, starts the game if data already exists, or asks the user to pick an ISO or
 * ZIP file to import. Every prompt is a single non-cancelable dialog tracked in activeDialog and
 * shown over a branded background screen. Imports and data moves run on one background thread, and
 * their results are posted back to the UI thread, which then launches the game or shows an error
 * choice.
 */
package com.lanmeno.bmx3x;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetupActivity extends Activity {
    private static final String ATTRIBUTION = "By Sample Author (Sample Studio)";
    private static final String WARN_SD =
            "Memindahkan game ke sd card bisa menyebabkan performa game sedikit berkurang";

    /**
     * Colour used to tint the indeterminate progress spinner in loading dialogs.
     */
    private static final int ACCENT = 0xFFFF6B1A;
    /**
     * Request codes only need to be distinct, so onActivityResult and onRequestPermissionsResult
     * can tell the settings screen, the runtime permission request and the file picker apart.
     */
    private static final int REQ_ALL_FILES = 41;
    private static final int REQ_LEGACY = 42;
    private static final int REQ_PICK = 43;

    private Uri pickedUri;
    private String pickedName;
    /**
     * Action from the launch intent, held until storage access is settled so dispatch can run it
     * once.
     */
    private String pendingAction;
    private Typeface font;
    private Typeface headFont;
    private Dialog activeDialog;
    /**
     * A single thread, so an import and a data move can never run at the same time and touch the
     * same folders.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        pendingAction = getIntent().getStringExtra("action");
        // Permission is settled before any file work. If access is missing, dispatch runs later
        // from the permission or settings result callback.
        if (!hasStorageAccess()) askStorageAccess(); else dispatch();
    }

    private boolean hasStorageAccess() {
        // From API 30 only the all-files access toggle counts. Older releases check the runtime
        // write permission instead.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void askStorageAccess() {
        Toast.makeText(this, "Izinkan akses semua file agar game bisa disiapkan otomatis.", Toast.LENGTH_LONG).show();
        // On API 30 and up there is no runtime dialog for this access, so the settings screen
        // opens. It tries the app-specific page first, then the general list. If neither can open,
        // it carries on without access rather than stalling.
        if (Build.VERSION.SDK_INT >= 30) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
            try { startActivityForResult(i, REQ_ALL_FILES); }
            catch (Exception e) { try { startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQ_ALL_FILES); } catch (Exception ignored) { continueAfterPermission(); } }
        } else requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_LEGACY);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The outcome of the settings screen is not read from res. continueAfterPermission checks
        // access again itself.
        if (req == REQ_ALL_FILES || req == REQ_LEGACY) continueAfterPermission();
        else if (req == REQ_PICK) {
            if (res == RESULT_OK && data != null && data.getData() != null) {
                pickedUri = data.getData();
                pickedName = GameImporter.displayName(this, pickedUri);
                // Locale.ROOT keeps lowercasing independent of the device language, so names like
                // "GAME.ISO" or "Data.ZIP" still match.
                String n = pickedName.toLowerCase(Locale.ROOT);
                if (n.endsWith(".zip")) showZipChoice(); else if (n.endsWith(".iso")) showIsoChoice(); else showBadFile();
            } else showFilePrompt();
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // Runs after any answer, granted or not, because continueAfterPermission checks the real
        // state itself.
        if (req == REQ_LEGACY) continueAfterPermission(); else super.onRequestPermissionsResult(req, perms, grants);
    }

    private void continueAfterPermission() {
        // A denial only warns the user. Setup still goes on, since the message says the game can
        // run from the app's own folder.
        if (!hasStorageAccess()) Toast.makeText(this, "Akses ditolak; game tetap bisa jalan di folder aplikasi.", Toast.LENGTH_LONG).show();
        dispatch();
    }

    private void dispatch() {
        // The action is cleared before it is handled, so a later dispatch cannot repeat it.
        if (pendingAction != null) { String a = pendingAction; pendingAction = null; handleDataAction(a); return; }
        if (GameImporter.hasGameData(GameImporter.currentRoot(this))) launchGame(); else showFilePrompt();
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 2.75, dp(340) gives
     * 935.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private Typeface font() {
        // The font is loaded once and cached. If one asset is missing it falls back to the next,
        // ending at the built-in bold typeface, so this never returns null.
        if (font == null) {
            try { font = Typeface.createFromAsset(getAssets(), "fonts/Inter-SemiBold.ttf"); }
            catch (Exception e) { try { font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-SemiBold.ttf"); } catch (Exception ignored) { font = Typeface.DEFAULT_BOLD; } }
        }
        return font;
    }
    private Typeface head() {
        if (headFont == null) {
            // The heading font falls back to the body font when its asset cannot be loaded.
            try { headFont = Typeface.createFromAsset(getAssets(), "fonts/Rajdhani-Bold.ttf"); }
            catch (Exception e) { headFont = font(); }
        }
        return headFont;
    }

    private LinearLayout newPanel() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundResource(R.drawable.setup_panel);
        p.setMinimumWidth(dp(340));
        return p;
    }

    private TextView makeTitle(String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTypeface(head(), Typeface.BOLD); t.setTextSize(17); t.setTextColor(0xFFEEF3FA);
        t.setGravity(Gravity.CENTER); t.setBackgroundResource(R.drawable.setup_title);
        t.setPadding(dp(24), dp(13), dp(24), dp(13));
        return t;
    }

    private View divider() { View d = new View(this); d.setBackgroundResource(R.drawable.setup_divider); return d; }

    private TextView makeMessage(String text) {
        TextView m = new TextView(this);
        m.setText(text); m.setTypeface(font()); m.setTextSize(14); m.setTextColor(0xFFEEF3FA);
        m.setLineSpacing(dp(3), 1.12f); m.setPadding(dp(22), dp(18), dp(22), dp(10));
        return m;
    }

    private TextView makeButton(Choice c) {
        TextView b = new TextView(this);
        b.setText(c.label); b.setTypeface(font(), Typeface.BOLD); b.setTextSize(13);
        b.setTextColor(c.primary ? 0xFF1A120B : 0xFFEEF3FA); b.setGravity(Gravity.CENTER);
        b.setBackgroundResource(c.primary ? R.drawable.setup_button_primary : R.drawable.setup_button);
        b.setMinimumWidth(dp(82)); b.setPadding(dp(12), dp(10), dp(12), dp(10));
        b.setOnClickListener(v -> c.action.run()); return b;
    }

    /**
     * One dialog button: its label, whether it uses the primary style, and what runs when it is
     * tapped.
     */
    private static final class Choice {
        final String label; final boolean primary; final Runnable action;
        Choice(String l, boolean p, Runnable a) { label=l; primary=p; action=a; }
    }

    private void showPanel(View content) {
        // Any earlier dialog is closed first, so activeDialog always refers to the only dialog on
        // screen.
        dismissDialog();
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog d = new Dialog(this, R.style.SetupDialog);
        d.setContentView(content);
        Window w = d.getWindow();
        if (w != null) w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dialog cannot be dismissed with Back or an outside tap, so the flow only moves on
        // through a button action.
        d.setCancelable(false);
        activeDialog = d;
        d.show();
    }

    /**
     * Stacks title, divider and message, then puts the buttons in a right-aligned row.
     */
    private void showChoice(String title, String body, Choice... choices) {
        LinearLayout p = newPanel();
        p.addView(makeTitle(title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        p.addView(divider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        p.addView(makeMessage(body), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        actions.setPadding(dp(16), dp(2), dp(16), dp(15));
        for (Choice c : choices) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each button gets the same left margin, which spaces the buttons out inside the row.
            lp.leftMargin = dp(8);
            actions.addView(makeButton(c), lp);
        }
        p.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showPanel(p);
    }

    private void showLoading(String title, String body) {
        LinearLayout p = newPanel();
        p.addView(makeTitle(title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        p.addView(divider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        p.addView(makeMessage(body), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        pb.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(22), dp(0), dp(22), dp(18));
        wrap.addView(pb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        p.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showPanel(p);
    }

    private void dismissDialog() {
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        // Set to null even when the dialog was already hidden, so a later call never dismisses a
        // stale dialog.
        activeDialog = null;
    }

    /**
     * Builds the full-screen background shown behind the dialogs: a faded launcher icon and title
     * in the centre, and the attribution text at the bottom.
     */
    private void showSetupScreen() {
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundResource(R.drawable.setup_background);

        LinearLayout centerStack = new LinearLayout(this);
        centerStack.setOrientation(LinearLayout.VERTICAL);
        centerStack.setGravity(Gravity.CENTER);

        ImageView watermark = new ImageView(this);
        watermark.setImageResource(R.mipmap.ic_launcher);
        // ImageView alpha here ranges from 0 to 255, so 120 draws the icon at a little under half
        // opacity.
        watermark.setAlpha(120);
        int icon = dp(104);
        centerStack.addView(watermark, new LinearLayout.LayoutParams(icon, icon));

        TextView title = new TextView(this);
        title.setText("BMX XXX");
        title.setTypeface(head(), Typeface.BOLD);
        title.setTextSize(40);
        title.setLetterSpacing(0.08f);
        title.setTextColor(0xFFEEF3FA);
        title.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(10);

        centerStack.addView(title, tp);

        screen.addView(
                centerStack,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );

        TextView by = new TextView(this);
        by.setText(ATTRIBUTION);
        by.setTypeface(font());
        by.setTextColor(0xFF7F8B9E);
        by.setTextSize(11);

        FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                );
        bp.setMargins(0, 0, 0, dp(14));

        screen.addView(by, bp);

        setContentView(screen);
    }

    /**
     * The background is rebuilt each time, so the prompt always appears over the setup screen,
     * even when reached from a cancelled pick.
     */
    private void showFilePrompt() {
        showSetupScreen();
        showChoice("Data Game Tidak Ada",
                "Pilih file game-mu di sini — bisa ISO, atau ZIP hasil ekstrak game.",
                new Choice("Pilih file", true, this::openPicker),
                new Choice("Nanti", false, () -> { Toast.makeText(this, "Buka aplikasi lagi setelah file game siap.", Toast.LENGTH_LONG).show(); finish(); }));
    }

    private void openPicker() {
        dismissDialog();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no app can handle the picker intent, the user sees a toast and returns to the prompt
        // instead of getting a crash.
        try { startActivityForResult(i, REQ_PICK); } catch (Exception e) { Toast.makeText(this, "Tidak ada file picker di perangkat ini.", Toast.LENGTH_LONG).show(); showFilePrompt(); }
    }

    /**
     * For an ISO, move or copy decides whether the picked source file is removed after import.
     */
    private void showIsoChoice() { showChoice("File ISO dipilih", pickedName + "\n\nPindahkan → lebih hemat storage (disarankan).\nSalin → membutuhkan ruang tambahan.", new Choice("Pindahkan", true, () -> startImport(true)), new Choice("Salin", false, () -> startImport(false)), new Choice("Batal", false, this::showFilePrompt)); }
    /**
     * For a ZIP, the same move flag decides whether the archive is deleted after extraction.
     * Either way its contents are extracted into the game folder.
     */
    private void showZipChoice() { showChoice("File ZIP dipilih", pickedName + "\n\nIsi ZIP akan diekstrak otomatis ke folder game. Hapus ZIP setelah ekstrak?\n\nHapus ZIP → lebih hemat storage (disarankan).\nSimpan ZIP → membutuhkan ruang tambahan.", new Choice("Hapus ZIP", true, () -> startImport(true)), new Choice("Simpan ZIP", false, () -> startImport(false)), new Choice("Batal", false, this::showFilePrompt)); }
    private void showBadFile() { showChoice("File tidak dikenali", "Pilih file .iso, atau .zip berisi data game yang sudah diekstrak.", new Choice("Pilih lagi", true, this::openPicker), new Choice("Kembali", false, this::showFilePrompt)); }

    private void startImport(boolean move) {
        // A ZIP always gets the extracting wording. Only for other files does move choose between
        // the moving and copying titles.
        boolean zip = pickedName.toLowerCase(Locale.ROOT).endsWith(".zip");
        showLoading(zip ? "Mengekstrak game" : move ? "Memindahkan game" : "Menyalin game", zip ? "Mengekstrak " + pickedName + " ke folder BMX3X…\nHarap tunggu, jangan tutup aplikasi. Game besar bisa butuh beberapa menit." : (move ? "Memindahkan " : "Menyalin ") + pickedName + " ke folder BMX3X…\nHarap tunggu, jangan tutup aplikasi.");
        worker.execute(() -> {
            try {
                File root = GameImporter.currentRoot(this);
                // The root is read on the worker thread, and importFile reports whether the source
                // file was actually removed.
                boolean sourceRemoved = GameImporter.importFile(this, pickedUri, pickedName, move, root);
                // When a move was asked for but the source stayed in place, the game still
                // launches. The user is only told to delete the file by hand.
                runOnUiThread(() -> { dismissDialog(); if (move && !sourceRemoved) Toast.makeText(this, "Game siap, tapi file sumber tidak bisa dihapus otomatis. Hapus manual kalau perlu.", Toast.LENGTH_LONG).show(); else Toast.makeText(this, "Selesai — game siap dimainkan.", Toast.LENGTH_SHORT).show(); launchGame(); });
            } catch (Exception e) {
                // Exceptions without a message get a generic text, so the dialog never shows
                // "null".
                final String msg = e.getMessage() == null ? "Gagal menyiapkan file game." : e.getMessage();
                runOnUiThread(() -> { dismissDialog(); showChoice("Gagal menyiapkan game", msg + "\n\nCoba lagi, atau salin manual ke folder BMX3X.", new Choice("Coba lagi", true, this::openPicker), new Choice("Tutup", false, this::finish)); });
            }
        });
    }

    private void handleDataAction(String action) {
        if ("move_to_sd".equals(action)) {
            // Only the first SD root is used. When none is found, the game launches with its data
            // where it already is.
            List<File> sds = GameImporter.sdRoots(this);
            if (sds.isEmpty()) { Toast.makeText(this, "SD card tidak ditemukan.", Toast.LENGTH_LONG).show(); launchGame(); return; }
            showChoice("Pindahkan data ke SD Card", WARN_SD, new Choice("YA", true, () -> moveData(GameImporter.currentRoot(this), new File(sds.get(0), "BMX3X"), true)), new Choice("TIDAK", false, this::launchGame));
        } else if ("move_to_internal".equals(action)) {
            // The internal target is the fixed path /storage/emulated/0/BMX3X. Choosing "no"
            // launches the game unchanged.
            showChoice("Pindahkan data ke internal", "Game akan dipindahkan kembali ke /storage/emulated/0/BMX3X.", new Choice("YA", true, () -> moveData(GameImporter.currentRoot(this), new File("/storage/emulated/0", "BMX3X"), false)), new Choice("TIDAK", false, this::launchGame));
        } else launchGame();
    }

    /**
     * The tree is moved before the root pointer is written or cleared. If moveTree throws, the
     * pointer step never runs and the saved root stays as it was.
     */
    private void moveData(File source, File target, boolean writePointer) {
        showLoading("Memindahkan data", "Jangan tutup aplikasi sampai selesai.");
        worker.execute(() -> {
            try {
                GameImporter.moveTree(source, target);
                // After a move to the SD card the new location is recorded. A move back to
                // internal clears the record instead of writing the internal path.
                if (writePointer) GameImporter.writeRoot(this, target); else GameImporter.clearRoot(this);
                runOnUiThread(() -> { dismissDialog(); Toast.makeText(this, "Data game berhasil dipindahkan.", Toast.LENGTH_SHORT).show(); launchGame(); });
            } catch (Exception e) { final String msg = e.getMessage() == null ? "Gagal memindahkan data game." : e.getMessage(); runOnUiThread(() -> { dismissDialog(); showChoice("Gagal memindahkan data", msg + "\n\nData lama belum dihapus.", new Choice("OK", true, this::launchGame)); }); }
        });
    }

    private void launchGame() {
        Intent i = new Intent(this, Bmx3xActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the game in a fresh task with nothing under it,
        // so Back cannot return to this setup screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i); finish();
    }

    /**
     * The dialog is closed before the activity goes away, so it is not left attached to a
     * destroyed window. The worker finishes any running job, then its thread ends.
     */
    @Override protected void onDestroy() { dismissDialog(); worker.shutdown(); super.onDestroy(); }
}
