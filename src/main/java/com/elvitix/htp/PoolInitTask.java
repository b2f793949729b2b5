/*
 * Background thread that loads question pools and seeds their statistics. Each pool's zip is
 * unpacked via PoolUpdater. Source "A" reads the zip from assets; source "F" reads it from the
 * app's private directory for the pool version. The unpacked JSON is then parsed. In a second
 * pass, any parsed pool with no stored stats gets initial stats saved to the database. Progress
 * and status travel to the UI Handler as numbered messages through MessageSender.
 */
package com.elvitix.htp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import app.exam.PoolParser;
import app.exam.QuestionPool;
import app.exam.QuestionStat;

import com.elvitix.htp.display.PoolUpdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PoolInitTask extends Thread {
	List<QuestionPool> pools;
	PoolDatabase database;
	Handler handler;
	Context context;
	
	/**
	 * Wraps the single pool in a list so run handles both constructors the same way.
	 */
	public PoolInitTask(QuestionPool pool, PoolDatabase db, Context context, Handler handler) {
		pools = new ArrayList<QuestionPool>();
		pools.add(pool);
		this.database=db;
		this.context=context;
		this.handler = handler;
	}
	
	public PoolInitTask(List<QuestionPool> pools, PoolDatabase db, Context context, Handler handler) {
		this.pools = pools;
		this.database=db;
		this.context=context;
		this.handler = handler;
	}	
	
	private void postMessage(int msgId, int value, String text) {
        MessageSender.sendMessage(msgId, value, text, handler);
	}
	
	public void reportProgress() {
        postMessage(2, 1, null);
	}
	
	@Override
	public void run() {
		
		List<QuestionPool> validPools = new ArrayList<QuestionPool>();
		postMessage(5, 0, "Validating question pools...");
		
		// Sets the progress total to the pool count. run then reports one step per pool.
		postMessage(3, pools.size(), null);
		postMessage(1, 0, null);
		postMessage(0, 0, null);

		String source = null;
		InputStream is = null;
		for (QuestionPool pool : pools) {
			// A pool with neither source must not parse the stream of the pool before it.
			is = null;
			try {
				AssetManager am = context.getAssets();				
				String poolTag = pool.getPoolFile();
				// Copy pool from assets
				if(pool.getSource().equals("A")){
					// The asset name is pool file plus version plus ".zip".
					String name = pool.getPoolFile()+pool.getVersion()+".zip";
					is = am.open(name);					
					PoolUpdater.unpackPool(pool,context,handler,is);
					is.close();
					// Reopen on the unpacked pool
					File data = context.getDir(pool.getVersion(),Context.MODE_PRIVATE);
					// Unpacking leaves <poolFile>.json in the directory named after the version,
					// and parsing reads that file.
					source = data.getAbsoluteFile()+File.separator+poolTag+".json";
					is = new BufferedInputStream(new FileInputStream(source));
				}
				// Load from update
				if(pool.getSource().equals("F")){
					File data = context.getDir(pool.getVersion(),Context.MODE_PRIVATE);
					source = data.getAbsoluteFile()+File.separator+poolTag+pool.getVersion()+".zip";
					is = new BufferedInputStream(new FileInputStream(source));
					PoolUpdater.unpackPool(pool,context,handler,is);
					is.close();
					// Reopen on the unpacked pool
					source = data.getAbsoluteFile()+File.separator+poolTag+".json";
					is = new BufferedInputStream(new FileInputStream(source));
				}				
				// is stays null when the source is neither "A" nor "F", so such a pool is skipped.
				if(is!=null){
					QuestionPool validPool = PoolParser.parsePool(is);
					// Id and type come from the listed pool, not from the parsed file.
					validPool.setPoolId(pool.getPoolId());
					validPool.setType(pool.getType());
					validPools.add(validPool);
					is.close();
				}
			} catch (IOException e) {
				Log.e("InitPoolTask", e.getMessage(),e);
			} finally {
				// Closes the stream left open by an error; a second close does nothing.
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					Log.e("InitPoolTask", e.getMessage(), e);
				}
			}
			// Runs for failed and skipped pools too, so the step count still reaches pools.size().
			reportProgress();			
		}
		
		// Create stats for pools that have none yet
		for(QuestionPool pool: validPools) {
			List<QuestionStat> stats = QuestionStat.loadStats(database, pool.getType(), pool.getPoolId());
			// Only pools with no stored stats are initialised. The progress total is reset to that
			// pool's question count first.
			if(stats.size()==0){
				postMessage(3, pool.getNumQuestions(), null);
				postMessage(4, pool.getType(), null);
				postMessage(5, pool.getType(), "Initialzing " 
				+ pool.getName()+ " question pool."
				+ "\nPlease Wait...");
				postMessage(1, 0, null);
				stats = QuestionStat.createInitialStats(pool, null);
				QuestionStat.saveStats(database,stats,true,this);
			}
		}
		
		// Closes with the same two messages UpdateTask sends when it finishes.
		postMessage(0, 4, null);
		postMessage(6, 0, null);
			
	}	
	
}
