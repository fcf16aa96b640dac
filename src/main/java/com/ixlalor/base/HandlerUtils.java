package com.ixlalor.base;

import android.os.Handler;
import android.os.Message;

/**
 * Utilities to post actions and send messages through {@link HandlerObject}.
 */
@Deprecated
public final class HandlerUtils {

	// Constructor.
	private HandlerUtils() {
	}


	// Get handler of object.
	private static Handler getHandler(HandlerObject target) {
		// A null target and a handler not yet available both give null, so every method returns
		// false instead of throwing.
		return (target != null ? target.getHandler() : null);
	}


	/**
	 * Post action to handler of given object.
	 * @param target Target object.
	 * @param action Action.
	 * @return True if action has been posted.
	 */
	public static boolean post(HandlerObject target, Runnable action) {
		Handler handler = getHandler(target);
		// The result of post() passes through; it is false when the handler's looper is quitting.
		return (handler != null && handler.post(action));
	}


	/**
	 * Post action to front of message queue of given object.
	 * @param target Target object.
	 * @param action Action.
	 * @return True if action has been posted.
	 */
	public static boolean postAtFrontOfQueue(HandlerObject target, Runnable action) {
		Handler handler = getHandler(target);
		// Each such post goes ahead of all pending messages, so two posts made in a row run in
		// reverse order.
		return (handler != null && handler.postAtFrontOfQueue(action));
	}


	/**
	 * Send message to handler of given object.
	 * @param target Target object.
	 * @param what Message code.
	 * @return True if message has been sent.
	 */
	public static boolean sendMessage(HandlerObject target, int what) {
		// Literal 0 is an int and cannot bind to boolean, so this resolves to the long-delay
		// overload and sends at once.
		return sendMessage(target, what, 0, 0, null, 0);
	}


	/**
	 * Send message to handler of given object.
	 * @param target Target object.
	 * @param what Message code.
	 * @param arg1 First argument.
	 * @param arg2 Second argument.
	 * @param obj Object argument.
	 * @return True if message has been sent.
	 */
	public static boolean sendMessage(HandlerObject target, int what, int arg1, int arg2, Object obj) {
		return sendMessage(target, what, arg1, arg2, obj, 0);
	}


	/**
	 * Send message to handler of given object.
	 * @param target Target object.
	 * @param what Message code.
	 * @param arg1 First argument.
	 * @param arg2 Second argument.
	 * @param obj Object argument.
	 * @param removeMessages True to remove pending messages with the same code before sending.
	 * @return True if message has been sent.
	 */
	public static boolean sendMessage(HandlerObject target, int what, int arg1, int arg2, Object obj, boolean removeMessages) {
		Handler handler = getHandler(target);
		if (handler == null)
			return false;
		if (removeMessages)
			handler.removeMessages(what);
		// Message.obtain() takes a message from the pool and sets the handler as its target.
		return handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
	}


	/**
	 * Send message to handler of given object after a delay.
	 * @param target Target object.
	 * @param what Message code.
	 * @param arg1 First argument.
	 * @param arg2 Second argument.
	 * @param obj Object argument.
	 * @param delayMillis Delay in milliseconds.
	 * @return True if message has been sent.
	 */
	public static boolean sendMessage(HandlerObject target, int what, int arg1, int arg2, Object obj, long delayMillis) {
		Handler handler = getHandler(target);
		if (handler == null)
			return false;
		Message message = Message.obtain(handler, what, arg1, arg2, obj);
		// A zero or negative delay sends at once.
		return (delayMillis > 0 ? handler.sendMessageDelayed(message, delayMillis) : handler.sendMessage(message));
	}
}
