package com.obnefen.p4;

/**
 * Supplies the handler for one method, identified by class name, method name and argument type names.
 */
public interface CallHandlerFactory {
	CallHandler getHandler(String className, String methodName, String[] argTypes);
}
