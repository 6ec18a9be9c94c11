/*
 * Receives each call's target and arguments, then its result or thrown exception.
 */
package com.obnefen.p4;

public interface CallHandler {
	public void handleEnter(Object obj, Object[] params);
	public void handleExit(Object result);
	public void handleExceptionExit(Throwable throwable);
}
