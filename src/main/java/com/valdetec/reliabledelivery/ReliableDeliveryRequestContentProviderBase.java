/*
 * Holds the shared plumbing for the reliable delivery provider: a URI matcher that maps the table
 * path and its count path to codes, and a SQLiteOpenHelper that builds the single table. The
 * helper is created in onCreate, and the database is opened only when a subclass first asks for
 * it. Schema changes drop and rebuild the table, so any change of DB_VERSION, up or down, discards
 * all stored requests. recreateTable does the same on demand.
 */
package com.valdetec.reliabledelivery;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdetec.reliabledelivery.ReliableDeliveryRequest.ReliableDeliveryRequestColumns;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReliableDeliveryRequestContentProviderBase extends ContentProvider {

    /**
     * Content provider data base name
     */
    public static final String DB_NAME = "reliable_payload_1.db";
    /**
     * Raising this value makes the next open run onUpgrade, which drops and recreates the table
     * and loses every queued request.
     */
    public static final int DB_VERSION = 7;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequestContentProviderBase.class);

    // Create the constants used to differentiate between the different URI
    // requests.
    static final int RELIABLE_DELIVERY_REQUEST = 1;
    /**
     * These are the codes URI_MATCHER returns. Paths that are not registered yield NO_MATCH, which
     * subclasses reject as unknown.
     */
    static final int COUNT_BY = 2;
    static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // AUTHORITY is read from ReliableDeliveryCustomizer once, when the column class
        // initializes. Both paths sit under it, so .../reliable_delivery_request/count matches
        // COUNT_BY.
        URI_MATCHER.addURI(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.AUTHORITY,
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE, RELIABLE_DELIVERY_REQUEST);
        URI_MATCHER.addURI(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.AUTHORITY,
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE +
                        "/count", COUNT_BY);
    }

    DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());

        // This is always true, because a newly constructed helper is never null, and the database
        // file is not opened here.
        return (dbHelper != null);
    }

    public boolean recreateTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            // The drop must come first, because createTables uses IF NOT EXISTS and would
            // otherwise leave the old table in place.
            dbHelper.dropTables(db);
            dbHelper.createTables(db, DB_VERSION);
            dbHelper.createIndexes(db);

            LOGGER.debug("Done recreating table.");

            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false rather than thrown to the caller.
            LOGGER.error("Exception recreating database!", e);
        }

        return false;
    }

    /**
     * Helper class
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        Context context;

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);

            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                createTables(db, DB_VERSION);

                createIndexes(db);
            } catch (SQLiteException e) {
                LOGGER.error("Error creating database", e);
                // Rethrowing makes the database open fail instead of marking a half-built schema
                // as created.
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // SQLiteOpenHelper calls this only when the version rises, and the data is discarded
            // rather than migrated.
            if (newVer > oldVer) {
                LOGGER.warn("Upgrading database from version " + oldVer + " to " + newVer + ". This will destroy all old data");

                dropTables(db);

                createTables(db, newVer);

                createIndexes(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Downgrades rebuild the table the same way, so opening with an older DB_VERSION also
            // loses all data.
            if (newVer < oldVer) {
                LOGGER.warn("Upgrading database from version " + oldVer + " to " + newVer + ". This will destroy all old data");

                dropTables(db);

                createTables(db, newVer);

                createIndexes(db);
            }
        }

        /**
         * Create the tables needed in the datastore
         *
         * @param db The SQLiteDatabase
         * @param version The schema version deciding which columns exist
         */
        private void createTables(SQLiteDatabase db, int version) {
            StringBuilder strBuild = new StringBuilder();

            strBuild.append("CREATE TABLE IF NOT EXISTS ").append(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE).append(" (")
                    .append(ReliableDeliveryRequestColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(ReliableDeliveryRequestColumns.STRATEGY).append(" VARCHAR(255) NOT NULL, ")
                    .append(ReliableDeliveryRequestColumns.PAYLOAD).append(" BLOB, ");

            // Columns depend on version: date_created from 2, retrying from 3, expiration_date
            // from 7. With version 7 all eleven columns exist, while version 2 would leave out
            // retrying and expiration_date.
            if(version > 2) { strBuild.append(ReliableDeliveryRequestColumns.RETRYING).append(" LONG, "); }

            strBuild.append(ReliableDeliveryRequestColumns.LAST_RETRY).append(" LONG, ");

            if(version > 1) { strBuild.append(ReliableDeliveryRequestColumns.DATE_CREATED).append(" LONG, "); }

            if(version > 6) { strBuild.append(ReliableDeliveryRequestColumns.EXPIRATION_DATE).append(" LONG, "); }

            strBuild.append(ReliableDeliveryRequestColumns.SUCCESS_URI).append(" VARCHAR(255), ")
                    .append(ReliableDeliveryRequestColumns.FAILURE_URI).append(" VARCHAR(255), ")
                    .append(ReliableDeliveryRequestColumns.TYPE).append(" VARCHAR(255), ")
                    .append(ReliableDeliveryRequestColumns.PRIORITY).append(" INTEGER(1) ")
                    .append(");");

            // IF NOT EXISTS makes this a no-op when the table is already present, which is why
            // rebuilds drop it first.
            db.execSQL(strBuild.toString());
        }

        /**
         * Drop the db tables
         *
         * @param db The SQLiteDatbase
         */
        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE);
            // This also removes that named index if it exists, and createIndexes creates none to
            // replace it.
            db.execSQL("DROP INDEX IF EXISTS NDX_RELIABLE_PAYLOAD_UNIQUE_KEY");
        }

        /**
         * Create the indexes we need; currently none
         *
         * @param db The SQLiteDatbase
         */
        private void createIndexes(SQLiteDatabase db) {
        }
    }

}
