/*
 * Checks an update server for newer question pools and installs them. fetchPools reads
 * checkpool.php under the configured base address, and parsePools matches each stored pool against
 * the server's version pairs, returning the pools to update with old and new versions set.
 * installPool then either removes the old version's pools, or downloads the archive into a private
 * directory named after the new version, unpacks it and hands it to finishUpdate, which retires
 * the old version's pools. The database, context and handler from the constructor are shared by
 * these steps, and a non-null handler receives progress messages.
 */
package com.elvitix.htp.display;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import app.exam.ExamUtils;
import app.exam.QuestionPool;

import com.elvitix.htp.MessageSender;
import com.elvitix.htp.PoolDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PoolUpdater
{
	private PoolDatabase database = null;
	private Handler handler = null;
	private Context context = null;

	/**
	 * Leaves database and context null, so only copyStream and readStream can be used on an
	 * instance made this way.
	 */
	public PoolUpdater()
	{
	}

	public PoolUpdater(final PoolDatabase database, final Context context, final Handler handler)
	{
		super();
		this.database = database;
		this.context = context;
		this.handler = handler;
	}

	/** The update server's base address: the setting updateServer. */
	private String getServerUrl()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("updateServer", "http://updates.example/");
	}

	/**
	 * Saves the body of a GET request to filePath and returns the number of bytes copied; the
	 * response code is logged, not checked.
	 */
	private long downloadFile(final String urlString, final String filePath) throws IOException
	{
		long total = 0;
		FileOutputStream outputFile = null;
		InputStream is = null;
		try
		{
			final URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			// Starts the query
			conn.connect();
			final int response = conn.getResponseCode();
			Log.d(getClass().getName(), "The response is: " + response);
			is = new BufferedInputStream(conn.getInputStream());

			outputFile = new FileOutputStream(filePath);
			total = copyStream(is, outputFile);
			outputFile.close();
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (outputFile != null)
			{
				outputFile.close();
			}
		}
		return total;
	}

	/**
	 * Adds the unpacked pool under a fresh id with source F. If pools with the old version exist,
	 * it makes the new pool current for its type and then deletes each old pool's exam results,
	 * statistics and entry, in that order. A non-positive id from getNextPoolId installs nothing.
	 * The new pool is never among those deleted, because parsePools keeps only pairs whose two
	 * versions differ.
	 */
	private void finishUpdate(final QuestionPool pool)
	{

		final int poolId = database.getNextPoolId();
		if (poolId > 0)
		{
			pool.setPoolId(poolId);
			pool.setSource("F");
			database.addPool(pool);

			final List<QuestionPool> poolList = database.getPoolsByVersion(pool.getOldVersion());
			if (!poolList.isEmpty())
			{
				database.setCurrentPool(pool.getType(), pool.getPoolId());
				for (final QuestionPool p : poolList)
				{
					if (handler != null)
					{
						MessageSender.sendProgressStep(handler);
					}
					database.deleteExamResults(p.getPoolId());
					database.deleteStatsByPool(p.getPoolId());
					database.deletePool(p.getPoolId());
				}
			}
		}
	}

	/** An archive or write error is logged and thrown, so the caller installs nothing. */
	public static void unpackPool(QuestionPool pool, final Context context, final Handler h, final InputStream inputStream) throws IOException
	{
		// Extracts each entry into the private directory named after the pool's version, the same
		// directory installPool downloads the archive into.
		try (ZipInputStream inputZIP = new ZipInputStream(inputStream))
		{
			File poolPath = context.getDir(pool.getVersion(), Context.MODE_PRIVATE);
			for (ZipEntry zipEntry = inputZIP.getNextEntry(); zipEntry != null; zipEntry = inputZIP.getNextEntry())
			{
				final String innerFileName = zipEntry.getName();
				final File innerFile = new File(poolPath.getAbsoluteFile(), innerFileName);
				// An entry whose resolved path leaves poolPath, such as a name starting with ../,
				// is skipped instead of written.
				if (!isWithinDirectory(poolPath, innerFile))
				{
					Log.w(PoolUpdater.class.getName(), "Skipping entry outside pool directory: " + innerFileName);
					inputZIP.closeEntry();
					continue;
				}
				Log.v(PoolUpdater.class.getName(), "Unpacking " + poolPath.getAbsoluteFile() + File.separator + innerFileName);
				try (BufferedOutputStream innerOutStream = new BufferedOutputStream(new FileOutputStream(innerFile)))
				{
					int available = 0;
					byte data[] = new byte[1024];
					while ((available = inputZIP.read(data)) != -1)
					{
						innerOutStream.write(data, 0, available);
						if (h != null)
						{
							// Reports the size of each chunk written, at most 1024 bytes.
							MessageSender.sendStatus(h, available);
						}
					}
					innerOutStream.flush();
				}

				inputZIP.closeEntry();
			}
		} catch (final IOException e)
		{
			Log.e(PoolUpdater.class.getName(), e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended before the prefix test: for directory /d/v1, the file /d/v10/x does
	 * not start with /d/v1/ and is rejected, while /d/v1/x is accepted.
	 */
	private static boolean isWithinDirectory(final File directory, final File file) throws IOException
	{
		final String dirPath = directory.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * Deletes exam results, statistics and the entry of every pool stored with the given version;
	 * nothing happens when none match.
	 */
	private void removePools(final String version)
	{
		final List<QuestionPool> poolList = database.getPoolsByVersion(version);
		if (!poolList.isEmpty())
		{
			for (final QuestionPool p : poolList)
			{
				database.deleteExamResults(p.getPoolId());
				database.deleteStatsByPool(p.getPoolId());
				database.deletePool(p.getPoolId());
			}
		}
	}

	/**
	 * Returns the whole response body decoded as UTF-8 with surrounding whitespace trimmed; the
	 * stream is closed even when reading fails.
	 */
	private String fetchText(final String urlString) throws IOException
	{
		String text = null;
		InputStream is = null;

		try
		{
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			int size = conn.getContentLength();
			Log.d(getClass().getName(), "The response is: " + response + ", " + size);
			is = new BufferedInputStream(conn.getInputStream());

			// Convert the InputStream into a string
			text = readStream(is).trim();
		} finally
		{
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
			if (is != null)
			{
				is.close();
			}
		}
		return text;
	}

	/**
	 * Copies in 1000-byte chunks until read returns zero or -1, and returns the byte count. The
	 * handler gets the result of every read, including the final -1.
	 */
	public long copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException
	{
		long total = 0;
		final byte[] b = new byte[1000];
		int read = inputStream.read(b);
		if (handler != null)
		{
			MessageSender.sendStatus(handler, read);
		}
		while (read > 0)
		{
			total += read;
			outputStream.write(b, 0, read);
			read = inputStream.read(b);
			if (handler != null)
			{
				MessageSender.sendStatus(handler, read);
			}
		}
		return total;
	}

	public String readStream(final InputStream stream) throws IOException
	{
		Reader reader = new InputStreamReader(stream, "UTF-8");
		StringBuilder buffer = new StringBuilder();
		int c = reader.read();
		while (c > 0)
		{
			buffer.append((char) c);
			c = reader.read();
		}
		return buffer.toString();
	}

	/**
	 * Returns null when the request fails, but an empty list when the server answers and no pool
	 * needs an update.
	 */
	public List<QuestionPool> fetchPools()
	{
		List<QuestionPool> poolList = null;
		try
		{
			final String textJSON = fetchText(getServerUrl() + "checkpool.php");
			Log.d("JSON", textJSON);
			poolList = parsePools(textJSON);
		} catch (final IOException e)
		{
			Log.e(PoolUpdater.class.getName(), e.getMessage(), e);
		}
		return poolList;
	}

	/**
	 * The server text must parse to a JSON object keyed by pool type name. With the value 3:4,7:8,
	 * a pool at version 3 gets old version 3, version 4 and file name type name plus pool, while a
	 * pool at version 5 is left out. Matching pool objects from getAllPools are changed in place.
	 * A JSON parse error is logged and gives an empty list.
	 */
	public List<QuestionPool> parsePools(final String jsonString)
	{
		final List<QuestionPool> allPools = database.getAllPools();
		final List<QuestionPool> updatePools = new ArrayList<QuestionPool>();
		final JSONTokener tokener = new JSONTokener(jsonString);
		try
		{
			final JSONObject dataJSON = (JSONObject) tokener.nextValue();
			for (final QuestionPool pool : allPools)
			{
				if (handler != null)
				{
					// One progress step per stored pool, plus one per version pair checked.
					MessageSender.sendProgressStep(handler);
				}
				// Value per pool type: comma-separated "current:new" version pairs
				String verString = dataJSON.optString(ExamUtils.getPoolTypeName(pool.getType()), null);
				if (verString != null)
				{
					String[] poolStrings = verString.split("[,]");
					for (String ver : poolStrings)
					{
						String[] part = ver.split("[:]");
						if (handler != null)
						{
							MessageSender.sendProgressStep(handler);
						}
						if (pool.getVersion().equals(part[0]) && !pool.getVersion().equals(part[1]))
						{
							pool.setOldVersion(part[0]);
							pool.setVersion(part[1]);
							pool.setPoolFile(ExamUtils.getPoolTypeName(pool.getType()) + "pool");
							updatePools.add(pool);
						}
					}
				}
			}
		} catch (final JSONException je)
		{
			Log.e(PoolUpdater.class.getName(), je.getMessage(), je);
		}

		return updatePools;
	}

	/**
	 * A version of DELETE removes the pools of the old version without downloading. Otherwise
	 * version 4 fetches the file type name + pool4.zip, unpacks it beside the download and
	 * registers it. An IOException from download or unpacking propagates before finishUpdate runs,
	 * so the database is left unchanged.
	 */
	public void installPool(final Handler h, final QuestionPool pool) throws IOException
	{
		InputStream poolStream = null;
		if (pool.getVersion().equals("DELETE"))
		{
			removePools(pool.getOldVersion());
		} else
		{
			final String fileName = ExamUtils.getPoolTypeName(pool.getType()) + "pool" + pool.getVersion() + ".zip";
			File poolPath = context.getDir(pool.getVersion(), Context.MODE_PRIVATE);
			downloadFile(getServerUrl() + fileName, poolPath.getAbsolutePath() + File.separator + fileName);

			if (h != null)
			{
				MessageSender.sendMessage(5, 0, "Installing update: " + pool.getName(), h);
			}
			poolStream = new BufferedInputStream(new FileInputStream(poolPath.getAbsolutePath() + File.separator + fileName));
			unpackPool(pool, context, h, poolStream);
			poolStream.close();
			finishUpdate(pool);
		}
	}
}
