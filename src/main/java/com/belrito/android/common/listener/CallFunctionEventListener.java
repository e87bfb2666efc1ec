package com.belrito.android.common.listener;

/**
 * Called when an in-call function (mute, hold, add call ...) is chosen, with its code.
 */
public interface CallFunctionEventListener {
	public void onCallFunctionEvent(int function);
}
