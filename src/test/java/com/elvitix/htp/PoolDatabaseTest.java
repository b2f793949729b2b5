/*
 * Calls PoolDatabase directly against a Robolectric database. The tests cover stat upserts and
 * deletes, current pool ids per exam type, the schema upgrade from version 3, and moving pool 6
 * data to pool 7. The database starts with pools 7, 8 and 9 current for types 3, 1 and 2.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.exam.ExamBuilder;
import app.exam.QuestionPool;
import app.exam.QuestionStat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoolDatabaseTest {

	private final PoolDatabase db = new PoolDatabase(RuntimeEnvironment.getApplication());

	@Test
	public void saveStatsInsertsThenUpdatesTheSameRowAndDeleteStatsByTypeOrAll() {
		db.saveStats(Arrays.asList(new QuestionStat(1, 8, "T1A01", 1, 0), new QuestionStat(2, 9, "G1A01", 1, 1)), true, null);
		// A stat with the same type, pool and question id replaces the earlier row instead of
		// adding one, so one row with counts 2 and 1 remains.
		db.saveStats(Arrays.asList(new QuestionStat(1, 8, "T1A01", 2, 1)), true, null);
		List<QuestionStat> tech = db.getStats(1, 8);
		assertEquals(1, tech.size());
		assertEquals(2, tech.get(0).getTimesAsked());
		assertEquals(1, tech.get(0).getTimesCorrect());

		db.deleteStats(1);
		assertTrue(db.getStats(1, 8).isEmpty());
		assertEquals(1, db.getStats(2, 9).size());
		// Type 0 deletes the stats of every type.
		db.deleteStats(0);
		assertTrue(db.getStats(2, 9).isEmpty());
	}

	@Test
	public void currentPoolIsSetPerTypeAndNextIdFollowsTheLargest() {
		assertEquals(8, db.getCurrentPoolId(1));
		assertEquals(9, db.getCurrentPoolId(2));
		assertEquals(7, db.getCurrentPoolId(3));
		// The next pool id is one more than the largest stored id: 9 + 1 = 10.
		assertEquals(10, db.getNextPoolId());
		db.setCurrentPool(2, 12);
		assertEquals(12, db.getCurrentPoolId(2));
		assertEquals(8, db.getCurrentPoolId(1));
		assertEquals(7, db.getCurrentPoolId(3));
	}

	@Test
	public void upgradeFromVersionThreeRunsTheVersionFourAndFiveSteps() {
		Context context = RuntimeEnvironment.getApplication();
		// Writes a version 3 database under the name PoolDatabase opens, so constructing
		// PoolDatabase runs its upgrade steps on that table.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("hamExam"), null);
		old.execSQL("CREATE TABLE pools (_id INTEGER PRIMARY KEY, type INTEGER, pool_file TEXT, desc TEXT)");
		old.execSQL("INSERT INTO pools VALUES (2, 1, 'techpool.json', 'Technician')");
		old.setVersion(3);
		old.close();

		QuestionPool tech = new PoolDatabase(context).getPool(2);
		// The upgrade puts the old file name under the 2018 folder and leaves the version null.
		assertEquals("2018/techpool.json", tech.getPoolFile());
		assertNull(tech.getVersion());
	}

	@Test
	public void migratePoolsMovesPoolSixResultsAndStatsToSeven() {
		// Moves pool 7 to id 6 and gives it a current pool setting, an exam result and a stat, so
		// migratePools has data of each kind to move.
		QuestionPool old = db.getPool(7);
		db.deletePool(7);
		old.setPoolId(6);
		db.addPool(old);
		db.setCurrentPool(3, 6);
		ExamBuilder exam = new ExamBuilder();
		exam.setTimestamp(1700000000000L);
		exam.setExamType(3);
		exam.setPoolId(6);
		exam.setNumQuestions(50);
		exam.setScore(40);
		db.saveExamResult(exam);
		db.saveStats(Arrays.asList(new QuestionStat(3, 6, "E1A01", 2, 2)), true, null);

		db.migratePools();
		assertNull(db.getPool(6));
		// The pool now stored as 7 reports version 2016_2.
		assertEquals("2016_2", db.getPool(7).getVersion());
		assertEquals(7, db.getCurrentPoolId(3));
		assertEquals(40, db.getExamResults(3, 7).get(0).getScore());
		assertEquals("E1A01", db.getStats(3, 7).get(0).getQuestionId());
	}
}
