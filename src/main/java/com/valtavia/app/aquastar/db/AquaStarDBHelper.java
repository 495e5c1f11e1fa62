/*
 * Creates and versions the app's SQLite store: a sprinkler table keyed by an autoincrement row id,
 * and a valve table tied to it only by matching mac_address text, plus a trigger that drops a
 * sprinkler's valves when its row is deleted.
 */
package com.valtavia.app.aquastar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored sprinklers and their valves, joined by mac_address.
 */
public class AquaStarDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "aquastar.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_SPRINKLER = "CREATE TABLE sprinkler ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT, "
            + "password TEXT, "
            + "pic TEXT, "
            + "mac_address TEXT, "
            + "data TEXT)";

    /**
     * No key or uniqueness constraint, so one mac_address can hold repeated valve_id rows; only
     * the trigger removes them.
     */
    private static final String CREATE_VALVE = "CREATE TABLE valve ("
            + "valve_id INTEGER, "
            + "name TEXT, "
            + "pic TEXT, "
            + "mac_address TEXT)";

    // Deleting a sprinkler deletes its valves, so adding it again does not duplicate them
    private static final String CREATE_DELETE_VALVES = "CREATE TRIGGER delete_valves "
            + "AFTER DELETE ON sprinkler FOR EACH ROW BEGIN "
            + "DELETE FROM valve WHERE mac_address = OLD.mac_address; "
            + "END";

    public AquaStarDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trigger is attached to sprinkler, so that table must exist before the trigger is
        // created.
        db.execSQL(CREATE_SPRINKLER);
        db.execSQL(CREATE_VALVE);
        db.execSQL(CREATE_DELETE_VALVES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored sprinkler and valve and rebuilds an empty
        // schema.
        db.execSQL("DROP TRIGGER IF EXISTS delete_valves");
        db.execSQL("DROP TABLE IF EXISTS valve");
        db.execSQL("DROP TABLE IF EXISTS sprinkler");
        onCreate(db);
    }
}
