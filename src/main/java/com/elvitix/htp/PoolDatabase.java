/*
 * Stores question pools, the chosen pool for each exam type, per-question stats and exam scores in
 * an SQLite database that onCreate builds through createTables and initTables and onUpgrade moves
 * forward. Exam types are coded 1, 2 and 3, matched to the tech, gen and extra columns of the one
 * settings row whose _id is 1. Most public methods open the database with getWritableDatabase and
 * close it before returning, but saveStat writes through a handle its caller owns, as saveStats
 * does. migratePools retires pools 3 to 6 in favor of 7, 8 and 9, moving the history of pool 6 to
 * pool 7 before deleting it.
 */
package com.elvitix.htp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.exam.ExamBuilder;
import app.exam.QuestionPool;
import app.exam.QuestionStat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * As an SQLiteOpenHelper, it has onCreate called by the framework for a new database file, and
 * onUpgrade when the stored schema version is below DATABASE_VERSION.
 */
public class PoolDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hamExam";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers;
     * createTables builds a pools table only for versions 4 and 5, so a new version needs a
     * matching branch there and in onUpgrade.
     */
    private static final int DATABASE_VERSION = 5;
    static final String TABLE_POOLS = "pools";
    static final String TABLE_STATS = "stats";
    static final String TABLE_SETTINGS = "settings";

    private static final String TABLE_EXAM_RESULTS = "exam_results";
    /**
     * _id is the row key in every table, but its meaning differs: a pool number in pools, the exam
     * timestamp in exam_results, the question id text in stats, and the constant 1 in settings.
     */
    private static final String KEY_ID = "_id";

    private static final String KEY_TYPE = "type";
    private static final String KEY_NUM_CORRECT = "num_correct", KEY_NUM_ASKED = "num_asked";
    /**
     * Exam results are keyed by their timestamp in the _id column, so two results for the same
     * pool with the same timestamp collide on the (_id, pool_id) primary key.
     */
    private static final String KEY_EXAM_DATE = KEY_ID;
    private static final String KEY_STAT_COUNT = "times_asked";
    private static final String KEY_STAT_CORRECT = "times_correct";
    private static final String KEY_POOL_FILE = "pool_file";
    private static final String KEY_POOL_DESC = "desc";
    private static final String KEY_POOL_VERSION = "version";
    private static final String KEY_POOL_SRC = "poolSource";

    /**
     * pool_id links stats and exam_results rows to a pools row; no foreign key is declared, so
     * removePool deletes the dependent rows itself.
     */
    private static final String KEY_STAT_POOL_ID = "pool_id";
    static final String KEY_SETTINGS_TECH_POOL_ID = "tech_pool_id";
    private static final String KEY_SETTINGS_GEN_POOL_ID = "gen_pool_id";
    private static final String KEY_SETTINGS_EXTRA_POOL_ID = "extra_pool_id";


    static final String TAG_GET_ALL_POOLS = "GetAllPools";
    /**
     * Fixed ids of the pools seeded by initTables and migratePools; the settings row points to
     * these by default.
     */
    private static final int EXTRA_POOL_ID = 7;
    private static final int TECH_POOL_ID = 8;
    private static final int GEN_POOL_ID = 9;


    /**
     * Opening is deferred: the helper creates or upgrades the file only on the first
     * getWritableDatabase call.
     */
    public PoolDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Inserts pool 7 on the given handle without closing it; it is used by initTables inside
     * onCreate and by insertExtraPool. db.insert returns -1 instead of throwing if _id 7 already
     * exists.
     */
    private void addExtraPool(SQLiteDatabase db, int v) {
        Log.i("Update:", "Adding Pool ID 7");

        ContentValues uValues = new ContentValues();
        uValues.put(KEY_ID, EXTRA_POOL_ID);
        // Type 3 is the code that setCurrentPool, getCurrentPoolId and getPoolsByType treat as the
        // extra exam.
        uValues.put(KEY_TYPE, 3);
        uValues.put(KEY_POOL_FILE, "extrapool");
        uValues.put(KEY_POOL_DESC, "July 1, 2016 to June 30, 2020");
        uValues.put(KEY_POOL_VERSION, "2016_2");
        uValues.put(KEY_POOL_SRC, "A");

        db.insert(TABLE_POOLS, null, uValues);
    }

    /**
     * Same pattern as addExtraPool for pool 8 with type 1; settings are not touched here, since
     * initTables already writes 8 as the tech choice.
     */
    private void addTechPool(SQLiteDatabase db, int v) {
        Log.i("Update:", "Adding Pool ID 8");

        ContentValues uValues = new ContentValues();
        uValues.put(KEY_ID, TECH_POOL_ID);
        uValues.put(KEY_TYPE, 1);
        uValues.put(KEY_POOL_FILE, "techpool");
        uValues.put(KEY_POOL_DESC, "July 1, 2018 to June 30, 2022");
        uValues.put(KEY_POOL_VERSION, "2018");
        uValues.put(KEY_POOL_SRC, "A");
        db.insert(TABLE_POOLS, null, uValues);
    }

    /**
     * Inserts pool 9 with type 2 and also points gen_pool_id of settings row 1 at it; that update
     * matches no row if the settings row does not exist yet.
     */
    private void addGenPool(SQLiteDatabase db, int v) {
        Log.i("Update:", "Adding Pool ID " + GEN_POOL_ID);

        ContentValues uValues = new ContentValues();
        uValues.put(KEY_ID, GEN_POOL_ID);
        uValues.put(KEY_TYPE, 2);
        uValues.put(KEY_POOL_FILE, "genpool");
        uValues.put(KEY_POOL_DESC, "July 1, 2019 to June 30, 2023");
        uValues.put(KEY_POOL_VERSION, "2019");
        uValues.put(KEY_POOL_SRC, "A");
        db.insert(TABLE_POOLS, null, uValues);

        ContentValues uValues2 = new ContentValues();
        uValues2.put(PoolDatabase.KEY_SETTINGS_GEN_POOL_ID, GEN_POOL_ID);
        db.update(PoolDatabase.TABLE_SETTINGS, uValues2, "_id=1", null);
    }


    /**
     * Builds the schema for version v. exam_results and stats use composite keys, so the same
     * timestamp or question id can exist once per pool. Only v of 4 or 5 creates a pools table,
     * and version 5 adds the version and poolSource columns that every pools query here selects.
     */
    private void createTables(SQLiteDatabase db, int v) {

        Log.i("INFO", "Creating Version " + v + " Tables");

        String CREATE_EXAM_RESULTS_TABLE = "CREATE TABLE exam_results ( " + KEY_ID + " INTEGER, " + KEY_TYPE + " INTEGER," + KEY_STAT_POOL_ID + " INTEGER," +
                KEY_NUM_ASKED + " INTEGER," + KEY_NUM_CORRECT + " INTEGER, " + "PRIMARY KEY(_id,pool_id) )";
        db.execSQL(CREATE_EXAM_RESULTS_TABLE);

        // Question ids are text, so _id is TEXT here while the other tables use INTEGER.
        String CREATE_BLANK_STATS_TABLE = "CREATE TABLE stats ( " + KEY_ID + " TEXT," + KEY_TYPE + " INTEGER,"+ KEY_STAT_POOL_ID + " INTEGER," + KEY_STAT_CORRECT + " INTEGER," +
                KEY_STAT_COUNT + " INTEGER,  PRIMARY KEY(_id, pool_id))";
        db.execSQL(CREATE_BLANK_STATS_TABLE);

        String CREATE_SETTINGS_TABLE = "CREATE TABLE settings ( " + KEY_ID + " INTEGER PRIMARY KEY," + KEY_SETTINGS_TECH_POOL_ID + " INTEGER ," + KEY_SETTINGS_GEN_POOL_ID + " INTEGER," + KEY_SETTINGS_EXTRA_POOL_ID + " INTEGER)";
        db.execSQL(CREATE_SETTINGS_TABLE);

        if (v == 4) {
            String CREATE_POOLS_TABLE = "CREATE TABLE pools ( " + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TYPE + " INTEGER ," + KEY_POOL_FILE + " TEXT," + KEY_POOL_DESC + " TEXT)";
            db.execSQL(CREATE_POOLS_TABLE);
        }

        if (v == 5) {
            String CREATE_POOLS_TABLE = "CREATE TABLE pools ( " + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TYPE + " INTEGER ," + KEY_POOL_FILE + " TEXT," + KEY_POOL_DESC + " TEXT, " + KEY_POOL_VERSION + " TEXT, " + KEY_POOL_SRC + " TEXT)";
            db.execSQL(CREATE_POOLS_TABLE);
        }
    }

    /**
     * Seeds settings row 1 with pools 8, 9 and 7 as the tech, gen and extra choices, then inserts
     * those three pools.
     */
    private void initTables(SQLiteDatabase db, int v) {
        {
            ContentValues uValues = new ContentValues();

            Log.i("INFO", "Init Version " + v + " Tables");

            uValues.put(KEY_ID, 1);
            uValues.put(KEY_SETTINGS_TECH_POOL_ID, TECH_POOL_ID);
            uValues.put(KEY_SETTINGS_GEN_POOL_ID, GEN_POOL_ID);
            uValues.put(KEY_SETTINGS_EXTRA_POOL_ID, EXTRA_POOL_ID);

            // This insert has to come before addGenPool, whose update of settings row 1 would
            // otherwise match no row.
            db.insert(TABLE_SETTINGS, null, uValues);

            addGenPool(db, v);
            addExtraPool(db, v);
            addTechPool(db, v);

        }
    }


    /**
     * Wraps addExtraPool with its own writable handle for use outside onCreate, closing it
     * afterward; migratePools calls it this way.
     */
    private void insertExtraPool(int v) {
        SQLiteDatabase db = this.getWritableDatabase();
        addExtraPool(db, v);
        db.close();
    }

    private void insertTechPool(int v) {
        SQLiteDatabase db = this.getWritableDatabase();
        addTechPool(db, v);
        db.close();
    }


    private void insertGenPool(int v) {
        SQLiteDatabase db = this.getWritableDatabase();
        addGenPool(db, v);
        db.close();
    }

    /**
     * Deletes a pool and its history in dependent-first order: exam results, stats, then the pools
     * row. When getPool finds no row nothing is deleted, so repeated calls for the same id have no
     * further effect.
     */
    private void removePool(int poolId) {

        QuestionPool pool = getPool(poolId);
        if (pool != null) {

            Log.i("Update:", "Removing Pool ID " + poolId);
            deleteExamResults(pool.getPoolId());
            deleteStatsByPool(pool.getPoolId());
            deletePool(pool.getPoolId());
        }
    }


    /**
     * Reads every pools row into QuestionPool objects, mapping desc to the label. A
     * SQLiteException, such as one raised by a pools table without the version or poolSource
     * column, is logged and the list built so far is returned.
     */
    public List<QuestionPool> getAllPools() {

        SQLiteDatabase db = this.getWritableDatabase();

        List<QuestionPool> pools = new ArrayList<>();
        try {

            Cursor cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_TYPE + "," + KEY_POOL_FILE + "," + KEY_POOL_DESC +","+ KEY_POOL_VERSION + "," + KEY_POOL_SRC +" FROM " + TABLE_POOLS, null);

            //Move to first record of data read in from db
            if (cursor.isBeforeFirst()) {

                //Loop through all records
                while (cursor.moveToNext()) {
                    QuestionPool apool = new QuestionPool();
                    apool.setPoolId(cursor.getInt(0));
                    apool.setType(cursor.getInt(1));
                    apool.setPoolFile(cursor.getString(2));
                    apool.setLabel(cursor.getString(3));
                    apool.setVersion(cursor.getString(4));
                    apool.setSource(cursor.getString(5));
                    pools.add(apool);

                    Log.v(TAG_GET_ALL_POOLS, apool.getPoolFile() + ", " + apool.getLabel());
                }
                cursor.close();
            }
        } catch (SQLiteException ex) {
            Log.e("DatabaseHandler", ex.getMessage());
        }

        db.close();

        return pools;
    }


    /**
     * Returns the saved exam summaries for one exam type and pool, oldest first, because _id holds
     * the timestamp and the query sorts on it ascending; results saved at times 100 and 200 come
     * back in that order. An empty list means none are stored.
     */
    public List<ExamBuilder> getExamResults(Integer examType, Integer poolId) {

        List<ExamBuilder> results = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_EXAM_DATE + "," + KEY_TYPE + "," + KEY_NUM_ASKED + "," + KEY_NUM_CORRECT + " FROM " + TABLE_EXAM_RESULTS + " WHERE type=? AND pool_id=? ORDER BY _id ASC", new String[]{examType.toString(), poolId.toString()});

        // moveToFirst is false on an empty result, so the do-while body runs only when there is at
        // least one row.
        if (cursor.moveToFirst()) {
            do {
                ExamBuilder exam = new ExamBuilder();
                exam.setTimestamp(cursor.getLong(0));
                exam.setExamType(cursor.getInt(1));
                exam.setNumQuestions(cursor.getInt(2));
                exam.setScore(cursor.getInt(3));
                results.add(exam);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        return results;
    }

    //Get all pools having the version number supplied
    public List<QuestionPool> getPoolsByVersion(String version) {
        List<QuestionPool> pools = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        // The version is bound as a parameter and compared as text, so "2018" matches pool 8 as
        // seeded.
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_TYPE + "," + KEY_POOL_FILE + "," + KEY_POOL_DESC + "," + KEY_POOL_VERSION + "," + KEY_POOL_SRC + " FROM " + TABLE_POOLS + " WHERE version=?", new String[]{version});

        if (cursor.isBeforeFirst()) {

            //Loop through all records
            while (cursor.moveToNext()) {
                QuestionPool apool = new QuestionPool();
                apool.setPoolId(cursor.getInt(0));
                apool.setType(cursor.getInt(1));
                apool.setPoolFile(cursor.getString(2));
                apool.setLabel(cursor.getString(3));
                apool.setVersion(cursor.getString(4));
                apool.setSource(cursor.getString(5));
                pools.add(apool);
            }
            cursor.close();

        }

        db.close();
        return pools;
    }

    //Delete stats of one type, or of all types when type is 0
    public void deleteStats(int type) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = null;
        String[] whereValues = null;
        if (type != 0) {//by type
            where = KEY_TYPE + "=?";
            whereValues = new String[]{Integer.toString(type)};
        }
        // With type 0 the where clause stays null, and a null clause deletes every row of stats.
        db.delete(PoolDatabase.TABLE_STATS, where, whereValues);
        db.close();
        return;
    }


    //Set current pool for the given type
    public void setCurrentPool(int type, int poolId) {
        ContentValues uValues = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        // Type codes match getCurrentPoolId: 1 selects the tech column, 2 the gen column and 3 the
        // extra column of settings row 1.
        switch (type) {
            case 1:
                uValues.put(KEY_SETTINGS_TECH_POOL_ID, poolId);
                break;
            case 2:
                uValues.put(KEY_SETTINGS_GEN_POOL_ID, poolId);
                break;
            case 3:
                uValues.put(KEY_SETTINGS_EXTRA_POOL_ID, poolId);
                break;
        }

        db.update(PoolDatabase.TABLE_SETTINGS, uValues, "_id=1", null);
        db.close();
    }


    /**
     * Writes one question's counters through a caller-supplied handle, which it does not close, so
     * many stats can share one open database in saveStats. With newStat it inserts, and a
     * duplicate (question id, pool id) raises SQLiteConstraintException, which turns the write
     * into an update of that row. Without newStat it only updates, so a stat missing from the
     * table is not created.
     */
    public void saveStat(SQLiteDatabase db, QuestionStat stat, boolean newStat) {

        //Store the stats by question

        ContentValues uValues = new ContentValues();
        uValues.put(KEY_TYPE, stat.getType());
        uValues.put(KEY_STAT_POOL_ID, stat.getPoolId());
        uValues.put(KEY_ID, stat.getQuestionId());
        // Counts are stored as absolute values, not added to what is stored, so the caller
        // supplies the running totals.
        uValues.put(KEY_STAT_COUNT, stat.getTimesAsked());
        uValues.put(KEY_STAT_CORRECT, stat.getTimesCorrect());

        if (newStat) {
            try {
                db.insertOrThrow(PoolDatabase.TABLE_STATS, null, uValues);
            } catch (SQLiteConstraintException e) { //this is an update if it exists
                db.update(PoolDatabase.TABLE_STATS, uValues, "_id=? AND pool_id=?", new String[]{stat.getQuestionId(), Integer.toString(stat.getPoolId())});
            }
        } else
            db.update(PoolDatabase.TABLE_STATS, uValues, "_id=? AND pool_id=?", new String[]{stat.getQuestionId(), Integer.toString(stat.getPoolId())});


    }

    //Save summary results of quiz
    public void saveExamResult(ExamBuilder exam) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues uValues = new ContentValues();
        // The timestamp becomes the row key _id; together with pool_id it must be unique, and
        // insert returns -1 instead of throwing when it is not.
        uValues.put(KEY_EXAM_DATE, exam.getTimestamp());
        uValues.put(KEY_TYPE, exam.getExamType());
        uValues.put(KEY_STAT_POOL_ID, exam.getPoolId());
        uValues.put(KEY_NUM_ASKED, exam.getNumQuestions());
        uValues.put(KEY_NUM_CORRECT, exam.getScore());
        db.insert(TABLE_EXAM_RESULTS, null, uValues);
        db.close();
    }

    /**
     * Inserts the pool only when getPool finds no row with its id, and logs an error otherwise;
     * getPool opens and closes its own handle before this method opens another.
     */
    public void addPool(QuestionPool pool) {

        if (getPool(pool.getPoolId()) == null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues uValues = new ContentValues();
            uValues.put(KEY_ID, pool.getPoolId());
            uValues.put(KEY_TYPE, pool.getType());
            uValues.put(KEY_POOL_FILE, pool.getPoolFile());
            uValues.put(KEY_POOL_DESC, pool.getLabel());
            uValues.put(KEY_POOL_VERSION, pool.getVersion());
            uValues.put(KEY_POOL_SRC, pool.getSource());
            db.insert(PoolDatabase.TABLE_POOLS, null, uValues);
            db.close();
        } else {
            Log.e(PoolDatabase.class.getName(), "ERROR: Pool ID " + pool.getPoolId() + " Exists");
        }


    }

    /**
     * Saves a batch of stats on one open handle, reporting progress to runner after each stat when
     * runner is not null, then closes the handle. No transaction wraps the loop, so each stat is
     * committed on its own.
     */
    public void saveStats(Collection<QuestionStat> stats, boolean isNew, PoolInitTask runner) {

        SQLiteDatabase db = this.getWritableDatabase();

        for (QuestionStat stat : stats) {
            saveStat(db, stat, isNew);
            if (runner != null)
                runner.reportProgress();
        }
        db.close();

    }

    //Get the currently selected pools
    public List<QuestionPool> getCurrentPools() {

        SQLiteDatabase db = this.getWritableDatabase();

        List<QuestionPool> pools = new ArrayList<>();

        // Filled with the three pool ids from settings row 1, as strings, to bind the IN list of
        // the second query.
        String[] params = new String[]{"", "", ""};

        try {

            Cursor cursor = db.rawQuery("SELECT tech_pool_id,gen_pool_id,extra_pool_id FROM settings WHERE _id=1", null);

            //Move to first record of data read in from db
            if (cursor.isBeforeFirst()) {

                // settings holds a single row, _id 1, so only the first row is read.
                cursor.moveToFirst();

                params[0] = Integer.toString(cursor.getInt(0));
                params[1] = Integer.toString(cursor.getInt(1));
                params[2] = Integer.toString(cursor.getInt(2));

                cursor.close();

                // Returns up to three pools in whatever order SQLite yields them, not in tech,
                // gen, extra order; if two types share an id, or an id has no pools row, fewer
                // come back. With settings 8, 9 and 7 the result holds pools 7, 8 and 9, and
                // callers tell them apart by type.
                cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_TYPE + "," + KEY_POOL_FILE + "," + KEY_POOL_DESC +","+KEY_POOL_VERSION+","+KEY_POOL_SRC+" FROM " + TABLE_POOLS + " WHERE _id IN(?,?,?)", params);

                if (cursor.isBeforeFirst()) {

                    //Loop through all records
                    while (cursor.moveToNext()) {
                        QuestionPool aPool = new QuestionPool();
                        aPool.setPoolId(cursor.getInt(0));
                        aPool.setType(cursor.getInt(1));
                        aPool.setPoolFile(cursor.getString(2));
                        aPool.setLabel(cursor.getString(3));
                        aPool.setVersion(cursor.getString(4));
                        aPool.setSource(cursor.getString(5));
                        pools.add(aPool);

                        Log.v("GetCurrentPools", aPool.getPoolFile() + ", " +aPool.getVersion()+","+aPool.getSource()+","+aPool.getLabel());
                    }
                    cursor.close();
                }
            }
        } catch (SQLiteException ex) {
            Log.e("DatabaseHandler", ex.getMessage());

        }
        db.close();

        return pools;
    }

    //Get saved stats for one type and pool
    public List<QuestionStat> getStats(Integer examType, Integer poolId) {

        List<QuestionStat> stats = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor;

            Log.i(getClass().getSimpleName(), "readStats");

            // The pool id is not selected; it is copied from the argument, which the WHERE clause
            // makes equal to each row's pool_id.
            cursor = db.rawQuery("SELECT " + KEY_TYPE + "," + KEY_ID + "," + KEY_STAT_COUNT + "," + KEY_STAT_CORRECT + " FROM " + TABLE_STATS + " WHERE type=? AND pool_id=?", new String[]{examType.toString(), poolId.toString()});

            if (cursor.moveToFirst()) {
                do {
                    QuestionStat stat = new QuestionStat();
                    stat.setType(cursor.getInt(0));
                    stat.setPoolId(poolId.intValue());
                    stat.setQuestionId(cursor.getString(1));
                    stat.setTimesAsked(cursor.getInt(2));
                    stat.setTimesCorrect(cursor.getInt(3));
                    stats.add(stat);
                } while (cursor.moveToNext());
            } else {
                Log.w("ReadStats", "No stats found for Type=" + examType + ", PoolId=" + poolId);
            }
            cursor.close();

            db.close();
        } catch (Exception ex) {
            Log.e("readStats", ex.getMessage());
        }

        return stats;
    }

    /**
     * Removes every exam result of the pool; removePool calls this before deleting the pools row.
     */
    public void deleteExamResults(int poolId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PoolDatabase.TABLE_EXAM_RESULTS, "pool_id=?", new String[]{Integer.toString(poolId)});
        db.close();
    }

    /**
     * Re-points every exam result from one pool id to another; the target must not already hold a
     * result with the same timestamp, since the (_id, pool_id) key forbids it.
     */
    public void updateExamPoolId(int oldPoolId, int newPoolId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(PoolDatabase.KEY_STAT_POOL_ID, newPoolId);
        db.update(TABLE_EXAM_RESULTS, c, "pool_id=?", new String[]{Integer.toString(oldPoolId)});
        db.close();
    }


    /**
     * Returns one more than the largest pool id, for example 10 when pools 7, 8 and 9 exist. The
     * aggregate query yields one row, so the -1 start is replaced whenever moveToFirst succeeds.
     */
    public int getNextPoolId() {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "SELECT max(_id) from pools";
        Cursor cursor = db.rawQuery(sql, null);

        int max_id = -1;
        if (cursor.moveToFirst())
            max_id = cursor.getInt(0) + 1;

        cursor.close();
        db.close();
        return max_id;
    }


    /**
     * Deletes only the pools row; removePool clears the pool's stats and exam results first.
     */
    public void deletePool(int poolId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PoolDatabase.TABLE_POOLS, "_id=?", new String[]{Integer.toString(poolId)});
        db.close();
    }


    /**
     * Moves stats to another pool id; as in updateExamPoolId, the target must not already hold a
     * stat for the same question id, given the (_id, pool_id) key.
     */
    public void updateStatsPoolId(int oldPoolId, int newPoolId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(PoolDatabase.KEY_STAT_POOL_ID, newPoolId);
        db.update(TABLE_STATS, c, "pool_id=?", new String[]{Integer.toString(oldPoolId)});
        db.close();
    }

    //Replace old pools with pools 7, 8 and 9, moving results and stats of pool 6 to 7
    public void migratePools() {

        // Order matters below: pool 6 results and stats move to 7 before removePool(6) runs,
        // because removePool deletes whatever still carries the old id. Pool 3 is deleted with its
        // history and not carried over.
        removePool(3);

        //Extra
        if (getPool(EXTRA_POOL_ID) == null) {

            insertExtraPool(DATABASE_VERSION);

            //Update exams and stats to new pool
            Log.i("Update:", "Updating Exam results for Pool 6 to 7");
            updateExamPoolId(6, EXTRA_POOL_ID); //6 old pool, 7 new

            Log.i("Update:", "Updating Stats for Pool 6 to 7");
            updateStatsPoolId(6, EXTRA_POOL_ID);

            //Update settings
            if (getCurrentPoolId(3) == 6) {
                Log.i("Update:", "Setting current Extra pool to 7");
                setCurrentPool(3, EXTRA_POOL_ID);
            }
        }

        removePool(6); //Remove old extra pool

        // Pool 4 is dropped together with its history, unlike pool 6.
        removePool(4);

        //Tech
        if (getPool(TECH_POOL_ID) == null) {
            insertTechPool(DATABASE_VERSION);
        }

        removePool(5); //Old General

        //General
        if (getPool(GEN_POOL_ID) == null) {
            //Insert General Pool
            insertGenPool(DATABASE_VERSION);
            //Set gen pool to 9
            setCurrentPool(2, GEN_POOL_ID);

        }

    }

    //Delete stats of one pool
    public void deleteStatsByPool(int poolId) {
        // Removes every stat of one pool, whatever its exam type.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PoolDatabase.TABLE_STATS, "pool_id=?", new String[]{Integer.toString(poolId)});
        db.close();
    }

    /**
     * Returns the pool id chosen for type 1 (tech), 2 (gen) or 3 (extra) from settings row 1; any
     * other type, or a logged SQLiteException, gives -1.
     */
    public int getCurrentPoolId(int type) {

        int poolId = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        String[] params = new String[]{"", "", ""};

        try {

            Cursor cursor = db.rawQuery("SELECT tech_pool_id,gen_pool_id,extra_pool_id FROM settings WHERE _id=1", null);

            //Move to first record of data read in from db
            if (cursor.isBeforeFirst()) {

                cursor.moveToFirst();

                // All three ids are read and turned into strings, then the one for the type is
                // parsed back; type 2 with gen_pool_id 9 returns 9.
                params[0] = Integer.toString(cursor.getInt(0));
                params[1] = Integer.toString(cursor.getInt(1));
                params[2] = Integer.toString(cursor.getInt(2));

                cursor.close();

                switch (type) {
                    case 1:
                        poolId = Integer.parseInt(params[0]);
                        break;
                    case 2:
                        poolId = Integer.parseInt(params[1]);
                        break;
                    case 3:
                        poolId = Integer.parseInt(params[2]);
                        break;
                }

            }
        } catch (SQLiteException ex) {
            Log.e("DatabaseHandler", ex.getMessage());
        }
        db.close();

        return poolId;
    }


    /**
     * Looks up one pool by id and returns null when no row matches; _id is the primary key, so at
     * most one row is collected. addPool, removePool and migratePools use it as an existence test
     * before inserting or deleting.
     */
    public QuestionPool getPool(int poolId) {

        List<QuestionPool> pools = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_TYPE + "," + KEY_POOL_FILE + "," + KEY_POOL_DESC + "," + KEY_POOL_VERSION + ","+KEY_POOL_SRC+" FROM " + TABLE_POOLS + " WHERE _id=?", new String[]{Integer.toString(poolId)});

        //Move to first record of data read in from db
        if (cursor.isBeforeFirst()) {

            //Loop through all records
            while (cursor.moveToNext()) {
                QuestionPool apool = new QuestionPool();
                apool.setPoolId(cursor.getInt(0));
                apool.setType(cursor.getInt(1));
                apool.setPoolFile(cursor.getString(2));
                apool.setLabel(cursor.getString(3));
                apool.setVersion(cursor.getString(4));
                apool.setSource(cursor.getString(5));
                pools.add(apool);
            }
            cursor.close();
        }

        db.close();

        return pools.isEmpty() ? null : pools.get(0);
    }


    //Get all pools having type supplied
    public List<QuestionPool> getPoolsByType(int poolType) {

        List<QuestionPool> apools = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        // Pool types follow the exam codes: as seeded, pool 8 has type 1, pool 9 type 2 and pool 7
        // type 3.
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_TYPE + "," + KEY_POOL_FILE + "," + KEY_POOL_DESC + "," + KEY_POOL_VERSION + ","+KEY_POOL_SRC+" FROM " + TABLE_POOLS + " WHERE type=?", new String[]{Integer.toString(poolType)});

        //Move to first record of data read in from db
        if (cursor.isBeforeFirst()) {

            //Loop through all records
            while (cursor.moveToNext()) {
                QuestionPool apool = new QuestionPool();
                apool.setPoolId(cursor.getInt(0));
                apool.setType(cursor.getInt(1));
                apool.setPoolFile(cursor.getString(2));
                apool.setLabel(cursor.getString(3));
                apool.setVersion(cursor.getString(4));
                apool.setSource(cursor.getString(5));
                apools.add(apool);
            }
            cursor.close();
        }

        db.close();

        return apools;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String DB_TAG = "INFO";
        Log.i(DB_TAG, "Creating Database");
        createTables(db, DATABASE_VERSION);
        initTables(db, DATABASE_VERSION);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String DB_TAG = "INFO";
        Log.i(DB_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", on " + db.getVersion());

        // Each step from oldVersion up to newVersion runs in turn; a reset builds the newest tables.
        if (oldVersion == 1) {//Complete Reset
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_POOLS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXAM_RESULTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATS);
            createTables(db, newVersion);
            initTables(db, newVersion);
            return;
        }
        if (oldVersion == 2 && newVersion >= 3) {

            //Remove pool 1 and move the tech setting to pool 2
            db.execSQL("DELETE FROM stats WHERE pool_id=1");
            db.execSQL("DELETE FROM pools WHERE _id=1");
            // Only a tech choice of pool 1 is redirected; other choices are left as they were.
            db.execSQL("UPDATE settings SET tech_pool_id=2 WHERE tech_pool_id=1");

        }
        if (oldVersion < 4 && newVersion >= 4) {//Add Version 4 fixes

            //Point the pool files to their new locations
            db.execSQL("UPDATE pools SET pool_file='2018/techpool.json' where _id=2");
            db.execSQL("UPDATE pools SET pool_file='2019/genpool.json' where _id=5");
            db.execSQL("UPDATE pools SET pool_file='genpool.json' where _id=3");
            db.execSQL("UPDATE pools SET pool_file='extrapool.json' where _id=4");

        }
        // Existing pools rows get null version and poolSource; ALTER TABLE ADD COLUMN appends the
        // columns, giving the same column set that createTables builds for version 5.
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("ALTER TABLE pools ADD COLUMN version TEXT");
            db.execSQL("ALTER TABLE pools ADD COLUMN poolSource TEXT");

        }
	}
}
