/*
 * Builds a new tracing handler on every request, passing receiver type, method name and argument
 * types through unchanged.
 */
package com.obnefen.p4.handlers;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.CallHandlerFactory;

public class TracingCallHandlerFactory implements CallHandlerFactory {
    public CallHandler getHandler(String receiverType, String method, String[] argTypes) {
        return new TracingCallHandler(receiverType, method, argTypes);
    }
}
