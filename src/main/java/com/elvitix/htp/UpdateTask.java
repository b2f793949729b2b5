/*
 * Background thread that asks PoolUpdater for available pools and installs each one. It posts
 * status text to the Handler as it goes.
 */
package com.elvitix.htp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.exam.QuestionPool;

import com.elvitix.htp.display.PoolUpdater;

import java.io.IOException;
import java.util.List;

public class UpdateTask extends Thread {

	/**
	 * Set once fetchPools returns a non-empty list, so it stays true even if a later install
	 * throws.
	 */
	boolean updated = false;
	Handler handler;
	PoolUpdater client;
	
	public UpdateTask(PoolDatabase database, Context context, Handler handler) {
		this.handler = handler;
		client = new PoolUpdater(database,context,handler);
	}
	
	public boolean isUpdated(){
		return updated;
	}
	
	@Override
	public void run() {
		MessageSender.sendMessage(3, 1000000, null, handler);
		MessageSender.sendMessage(0, 0, null, handler);
		MessageSender.sendMessage(1, 0, null, handler);
		MessageSender.sendMessage(5, 0, "Contacting server", handler);
		try {
			List<QuestionPool> pools = client.fetchPools();
			if(pools!=null && !pools.isEmpty()){
				MessageSender.sendProgressStep(handler);
				updated= true;
				for(QuestionPool pool: pools) {
					MessageSender.sendMessage(5, 0, "Downloading update: "+pool.getName(), handler);
					client.installPool(handler,pool);
				}
			}
		} catch (IOException e) {
			Log.e(UpdateTask.class.getName(),e.getMessage(),e);
		}
		MessageSender.sendMessage(0, 4, null, handler);
		MessageSender.sendMessage(6, 0, null, handler);
	}
	
}
