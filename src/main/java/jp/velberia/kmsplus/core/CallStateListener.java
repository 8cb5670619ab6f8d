package jp.velberia.kmsplus.core;

/**
 * One handler of CallStateDispatcher. Returning true keeps later listeners from seeing the state.
 */
public interface CallStateListener {
	boolean handleCallState(int state, String incomingNumber);
}
