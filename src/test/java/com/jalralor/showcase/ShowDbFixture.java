/*
 * Builds the show databases the tests need. create writes a fresh SQLite file with the schema
 * below plus given inserts, and invMast and cfgDetail produce those inserts for SHOW1. zip packs a
 * file into a one-entry zip inside an okio Buffer that MockWebServer can serve as a body. attach
 * makes a file the current SHOW_DB in the same order FloorPlanActivity uses, while startServer and
 * waitFor tie tests to the mock server and the main looper.
 */
package com.jalralor.showcase;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.persistent.Database;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Show databases made by the tests, served zipped or attached as SHOW_DB. */
public final class ShowDbFixture {
    public static final String SHOW = "SHOW1";

    /**
     * The columns carry no declared types, which SQLite accepts, so any literal fits any column.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE inv_mast(key_id, title, size_x, size_y, booth_no, loc_x, loc_y, status, warning_qty, custom_text1,"
                    + " custom_text2, custom_text3, custom_text4, custom_text5, custom_text6, custom_text7, custom_text8,"
                    + " custom_text9, custom_text10, custom_text11, sub_type, type, show_id, active, parent_key, group_key,"
                    + " link_key, description, updated)",
            "CREATE TABLE con_detail(booth_no, active, show_id, type, parent_key, status)",
            "CREATE TABLE con_parent(key_id, company_name, status, active, show_id, type, parent_key)",
            "CREATE TABLE sup_mast(key_id, title, description, custom_text1, custom_text2, custom_text3, custom_text4,"
                    + " custom_text5, display_order, active, show_id, type)",
            "CREATE TABLE frm_mast(setup_info, show_id, type, active, sub_type)",
            "CREATE TABLE cfg_detail(title, show_id, type, active, sub_type)"};

    /** An active inv_mast row of type 619 and status 1 on floor plan FP1 of SHOW1. */
    public static String invMast(String columns, String values) {
        // The caller's columns follow the five fixed ones and its values are pasted in as SQL
        // literals matching them in count and order. For example, invMast("key_id, title", "'B1',
        // 'old'") gives INSERT INTO inv_mast(show_id, type, active, status, parent_key, key_id,
        // title) VALUES('SHOW1', 619, 1, 1, 'FP1', 'B1', 'old').
        return "INSERT INTO inv_mast(show_id, type, active, status, parent_key, " + columns
                + ") VALUES('" + SHOW + "', 619, 1, 1, 'FP1', " + values + ")";
    }

    /** An active cfg_detail row of type 308 of SHOW1. */
    public static String cfgDetail(String title, int subType) {
        // This is a positional insert in the column order title, show_id, type, active, sub_type,
        // so the title must be a literal that holds no single quote.
        return "INSERT INTO cfg_detail VALUES('" + title + "', '" + SHOW + "', 308, 1, " + subType + ")";
    }

    public static File create(File file, String... statements) {
        file.getParentFile().mkdirs();
        // Running SCHEMA on a file that already holds these tables throws, so each call needs a
        // file without them. The database is closed before returning, so the file can then be
        // zipped or attached.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }
        return file;
    }

    public static void attach(Context context, File file) {
        Database.getInstance(context).setCurrentShowDatabase(file.getAbsolutePath());
        DatabaseHelper.getInstance(context).reAttachShowDB();
    }

    public static Buffer zip(String name, byte[] content) throws IOException {
        Buffer buffer = new Buffer();
        // A zip's central directory is written when the stream closes, so the buffer holds a
        // complete archive only after this block.
        try (ZipOutputStream out = new ZipOutputStream(buffer.outputStream())) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        }
        return buffer;
    }

    public static Buffer zip(File database) throws IOException {
        // The whole database file becomes a single entry named show.sqlite.
        return zip("show.sqlite", Files.readAllBytes(database.toPath()));
    }

    /** A PNG of one colour, as a hot spot's image. */
    public static Buffer png(int color) {
        // A 4 by 4 bitmap filled with the colour is enough to be decoded as a hot spot image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Buffer png = new Buffer();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return png;
    }

    /** A stand-in for the show service on the port that showcase.server names. */
    public static MockWebServer startServer() throws IOException {
        MockWebServer server = new MockWebServer();
        // The server listens on the port of the URI in the showcase.server system property, so
        // that property must be set; URI.create throws when it is null.
        server.start(URI.create(System.getProperty("showcase.server")).getPort());
        return server;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds, and each round idles the main looper so posted
        // callbacks run. It returns without failing when time runs out, so callers must check the
        // condition themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
