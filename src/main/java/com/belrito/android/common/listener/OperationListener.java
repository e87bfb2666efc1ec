package com.belrito.android.common.listener;

/**
 * Result of an asynchronous operation, such as a native hold request.
 */
public interface OperationListener {

	/** The operation succeeded. */
	void operationSuccessed();

	/** The operation failed. */
	void operationFailed();
}
