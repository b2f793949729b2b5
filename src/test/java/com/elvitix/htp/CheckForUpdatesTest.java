/*
 * Runs the settings screen's update check end to end against a local HttpServer that serves
 * checkpool.php and pool zips from an in-memory map. Tech lists 2018 and 2022, while gen and extra
 * list one version twice. Each test starts the app, lets its pool init finish and waits for the
 * check thread before reading the database. A good zip replaces the current tech pool, a truncated
 * one changes nothing, and an unchanged listing shows a message.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import app.exam.PoolParser;
import app.exam.QuestionPool;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, Check for updates, Yes, against an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CheckForUpdatesTest {

	/**
	 * Holds response bodies keyed by request path; a path with no entry answers 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Counts checkpool.php requests over the whole test, so only the second one meets the latch.
	 */
	private final AtomicInteger checks = new AtomicInteger();
	/** Holds the second answer to checkpool.php (UpdateTask's) until released. */
	private CountDownLatch hold = new CountDownLatch(0);
	private HttpServer server;

	private void serve(String checkpool) throws Exception {
		files.put("/checkpool.php", checkpool.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, read back below for the server URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			try {
				// Compares references, so only the checkpool.php body is counted; a missing file
				// gives null, which never matches it. With the default latch of 0, await returns
				// at once.
				if (body == files.get("/checkpool.php") && checks.incrementAndGet() == 2) {
					hold.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// A length of -1 sends the headers with no body, as for a 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		// Points the app at this server and turns off the Wi-Fi-only rule, so the network type
		// can't block the check.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("updateServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.putBoolean("wifiOnlyForUpdates", false).commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The built-in Technician pool's zip, with its version changed to 2022. */
	private static byte[] techPool2022() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("techpool2018.zip");
				ZipInputStream in = new ZipInputStream(asset); ZipOutputStream out = new ZipOutputStream(zip)) {
			// Copies every entry but rewrites only the .json ones; replacing the quoted "2018"
			// changes only strings that are exactly 2018.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] data = in.readAllBytes();
				if (entry.getName().endsWith(".json")) {
					data = new String(data, StandardCharsets.UTF_8).replace("\"2018\"", "\"2022\"").getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		return zip.toByteArray();
	}

	/** Settings, Check for updates, Yes. */
	private static MainMenuActivity startCheck(MainActivity main) {
		AppDriver.tap(main, R.id.settingsButton);
		MainMenuActivity settings = AppDriver.follow(main, MainMenuActivity.class);
		AppDriver.tap(settings, R.id.checkUpdatesButton);
		// Confirms the dialog that the Check for updates button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	private static MainMenuActivity checkForUpdates(MainActivity main) throws InterruptedException {
		MainMenuActivity settings = startCheck(main);
		// Waits for the check thread, then runs the main looper so its posted messages reach the
		// screens.
		settings.updateCheck.join();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	private static boolean showsMessage(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Progress dialogs are skipped because only alert dialogs carry the message compared
			// here.
			if (dialog.isShowing() && !(dialog instanceof ProgressDialog)
					&& message.equals(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newerPoolIsInstalledAndMadeCurrentAndTheOldOneRemoved() throws Exception {
		files.put("/techpool2022.zip", techPool2022());
		// Gen and extra list the same version twice, so only tech should change.
		serve("{\"tech\":\"2018:2022\",\"gen\":\"2019:2019\",\"extra\":\"2016_2:2016_2\"}");
		MainActivity main = AppDriver.startMain();
		PoolDatabase db = new PoolDatabase(main);
		checkForUpdates(main);

		QuestionPool pool = db.getPool(db.getCurrentPoolId(1));
		assertEquals("2022", pool.getVersion());
		assertEquals("F", pool.getSource());
		assertEquals("techpool", pool.getPoolFile());
		assertEquals(50, PoolParser.loadPoolFromFile(pool, main).getNumQuestions());
		// Pool 8 held the built-in tech pool; it and its stats are gone, while gen stays on pool
		// 9.
		assertNull(db.getPool(8));
		assertTrue(db.getStats(1, 8).isEmpty());
		assertEquals(9, db.getCurrentPoolId(2));

		ExamActivity exam = ExamActivityTest.openExam(main, R.id.techExamButton);
		assertEquals(pool.getPoolId(), exam.getIntent().getIntExtra("PoolId", 0));
		// A new practice exam is built from the new pool id.
		assertEquals("Question 1 of 35.", ExamActivityTest.text(exam, R.id.examResultView));
	}

	@Test
	public void brokenDownloadLeavesTheCurrentPoolInstalled() throws Exception {
		byte[] zip = techPool2022();
		// Half a zip is a broken download: the tech pool must stay 8 at version 2018 with all 50
		// stats.
		files.put("/techpool2022.zip", Arrays.copyOf(zip, zip.length / 2));
		serve("{\"tech\":\"2018:2022\",\"gen\":\"2019:2019\",\"extra\":\"2016_2:2016_2\"}");
		MainActivity main = AppDriver.startMain();
		PoolDatabase db = new PoolDatabase(main);
		checkForUpdates(main);

		assertEquals(8, db.getCurrentPoolId(1));
		assertEquals("2018", db.getPool(8).getVersion());
		assertEquals(50, db.getStats(1, 8).size());
	}

	@Test
	public void nothingNewerListedSaysNoUpdates() throws Exception {
		serve("{\"tech\":\"2018:2018\",\"gen\":\"2019:2019\",\"extra\":\"2016_2:2016_2\"}");
		MainActivity main = AppDriver.startMain();
		// Holding the second checkpool answer keeps the check running long enough for its progress
		// dialog to be seen.
		hold = new CountDownLatch(1);
		MainMenuActivity settings = startCheck(main);
		// The progress shows while the server is still answering.
		boolean progressShown = false;
		// Polls up to 100 times at 20 ms, about two seconds, idling the looper so the dialog can
		// show.
		for (int i = 0; i < 100 && !progressShown; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				progressShown |= dialog instanceof ProgressDialog && dialog.isShowing();
			}
		}
		// Released before the assert, so a failure doesn't leave the server thread waiting out its
		// 5 seconds.
		hold.countDown();
		assertTrue(progressShown);
		settings.updateCheck.join();
		ShadowLooper.idleMainLooper();

		assertTrue(showsMessage("No Updates available"));
		assertEquals(8, new PoolDatabase(main).getCurrentPoolId(1));
	}
}
