/*
 * Forwards a message to android.util.Log according to a numeric level, but the early return drops
 * every level below 3.
 */
package com.velnoria.util;

import android.util.Log;

public class AppLogger {
	public static void println(int level, String tag, String msg) {
		// Only level 3 and above is logged
		if (level < 3) {
			return;
		}
		// Levels above 3 match no case, so only level 3 is written, via Log.e.
		switch (level) {
			case 0:
				Log.i(tag, msg);
				break;
			case 1:
				Log.d(tag, msg);
				break;
			case 2:
				Log.w(tag, msg);
				break;
			case 3:
				Log.e(tag, msg);
				break;
		}	
	}
}
