/*
 * Tests PoolUpdater without a server. parsePools reads a JSON map from type name to old:new
 * version pairs and keeps only updates to stored pools. unpackPool extracts a zip stream into the
 * app directory named after the pool's version.
 */
package com.elvitix.htp.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.exam.QuestionPool;

import com.elvitix.htp.PoolDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoolUpdaterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parsePoolsTakesOnlyNewVersionsOfStoredPools() {
		PoolUpdater updater = new PoolUpdater(new PoolDatabase(context), context, null);
		List<QuestionPool> pools = updater.parsePools(
				"{\"tech\":\"2010:2011,2018:2022\",\"gen\":\"2019:2019\",\"extra\":\"2016_2:2020\"}");
		assertEquals(2, pools.size());
		for (QuestionPool pool : pools) {
			if (pool.getType() == 1) {
				assertEquals("2018", pool.getOldVersion());
				assertEquals("2022", pool.getVersion());
				assertEquals("techpool", pool.getPoolFile());
			} else {
				assertEquals(3, pool.getType());
				assertEquals("2020", pool.getVersion());
				assertEquals("extrapool", pool.getPoolFile());
			}
		}
	}

	@Test
	public void unpackPoolSkipsEntriesOutsideThePoolsFolder() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// This entry's name climbs out of the target directory, and it must not be written
			// beside that directory.
			out.putNextEntry(new ZipEntry("../escaped.json"));
			out.write('x');
			out.putNextEntry(new ZipEntry("techpool.json"));
			out.write('y');
		}
		QuestionPool pool = new QuestionPool();
		pool.setVersion("2030");
		PoolUpdater.unpackPool(pool, context, null, new ByteArrayInputStream(zip.toByteArray()));
		File dir = context.getDir("2030", Context.MODE_PRIVATE);
		assertTrue(new File(dir, "techpool.json").exists());
		// Only the plain entry lands in the directory named by the version; nothing is written to
		// its parent.
		assertFalse(new File(dir.getParentFile(), "escaped.json").exists());
	}
}
