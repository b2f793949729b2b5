/*
 * Background thread that fetches the question pools through PoolUpdater and keeps the result for
 * later reads; the Handler passed to the constructor is not stored.
 */
package app.exam;

import android.content.Context;
import android.os.Handler;

import com.elvitix.htp.PoolDatabase;
import com.elvitix.htp.display.PoolUpdater;

import java.util.List;

public class PoolLoader extends Thread
	{
	private PoolDatabase store;
	private Context context;
	private List<QuestionPool> pools;
	private boolean loaded=false;

	public PoolLoader(PoolDatabase store,Context context,Handler uiHandler)
		{
		this.pools=null;
		this.store=store;
		this.context=context;
		}
	public List<QuestionPool> getPools()
		{
		return pools;
		}
	public boolean isLoaded()
		{
		// True only after run has produced a non-empty list; getPools returns null until run
		// assigns it.
		return loaded;
		}

	@Override
	public void run()
		{
		PoolUpdater updater=new PoolUpdater(store,context,null);
		pools=updater.fetchPools();
		if (pools!=null && !pools.isEmpty())
			{
			loaded=true;
			}
		}

	}
