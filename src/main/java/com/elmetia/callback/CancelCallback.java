package com.elmetia.callback;

/**
 * Told when the user cancels a long global loading (the retry/cancel overlay of BaseDialog).
 */
public interface CancelCallback {
	void onCancel();
}
