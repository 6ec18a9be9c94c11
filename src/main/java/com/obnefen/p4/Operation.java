package com.obnefen.p4;

/**
 * Entry point for one profiled method. Each entry yields a CallState that records the exit.
 */
public abstract class Operation {
	public abstract CallState enter();
	public abstract CallState handleEnter(Object obj, Object[] params);
}
