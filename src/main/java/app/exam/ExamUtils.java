package app.exam;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Shared helpers: percentages, pool type names, the network type and the orientation lock.
 */
public class ExamUtils
	{
	public static final String logTag="HTP";

	/**
	 * part as a percent of whole, 0 when whole is 0.
	 */
	public static double percentOf(int part,int whole)
		{
		if (whole==0) return 0;
		return part*100.0/whole;
		}

	/**
	 * percentOf as text, for example "75.0%".
	 */
	public static String formatPercent(int part,int whole)
		{
		return String.format("%3.1f%%",percentOf(part,whole));
		}

	/**
	 * 1 "tech", 2 "gen", 3 "extra": the stem of the pool files and of the update server's keys.
	 */
	public static String getPoolTypeName(int type)
		{
		switch (type)
			{
			case 1: return "tech";
			case 2: return "gen";
			case 3: return "extra";
			}
		return null;
		}

	/**
	 * The type of the connected active network (ConnectivityManager.TYPE_WIFI, ...), or -1 when
	 * there is none.
	 */
	public static int getNetworkType(Context context)
		{
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		if (info==null || !info.isConnected()) return -1;
		return info.getType();
		}

	/**
	 * Holds the activity at its current orientation, or frees it again.
	 */
	public static void lockOrientation(Context context,boolean lock)
		{
		if (context instanceof Activity)
			{
			((Activity)context).setRequestedOrientation(lock?ActivityInfo.SCREEN_ORIENTATION_LOCKED:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
