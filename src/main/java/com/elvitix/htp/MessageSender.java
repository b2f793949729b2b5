/*
 * Packs an id, an integer and optional text into a Bundle under the keys msgId, msgValue and
 * msgText, then posts it to the given Handler. An optional delay can be added. Every other helper
 * here funnels into sendMessageDelayed.
 */
package com.elvitix.htp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageSender {

	public static void sendMessageDelayed(int msgId, int value, String text, long delay, Handler handler) {

		Bundle bundle = new Bundle();
		bundle.putInt("msgId", msgId);
		bundle.putInt("msgValue", value);
		bundle.putString("msgText", text);

		Message msg = handler.obtainMessage();
		msg.setData(bundle);

		handler.sendMessageDelayed(msg, delay);

	}

	public static void sendMessage(int msgId, int value, String text, Handler handler) {
		sendMessageDelayed(msgId, value, text, 0, handler);
	}

	public static void sendProgressStep(Handler handler) {
		sendStatus(handler,  1);
	}

	/**
	 * Status messages always use id 2. A progress step is a status message with value 1.
	 */
	public static void sendStatus(Handler handler, int value) {
		sendMessage(2, value, null, handler);
	}

}
