/*
 * Holds one call after entry and takes its normal or exceptional exit.
 */
package com.obnefen.p4;

public abstract class CallState {
	public abstract void exit();
	public abstract void handleExit(Object obj);
	public abstract void handleExceptionExit(Throwable throwable);
}
