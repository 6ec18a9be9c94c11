/*
 * Records call details as profiler info: the receiver's class and each argument on entry, then the
 * result or the thrown exception on exit.
 */
package com.obnefen.p4.handlers;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.Profiler;

public class TracingCallHandler implements CallHandler {

    private final String receiverType;
    private final String method;
    private final String[] argTypes;
    private String name;

    public TracingCallHandler(String receiverType, String method, String[] argTypes) {
        this.receiverType = receiverType;
        this.method = method;
        this.argTypes = argTypes;

        // Builds a signature like Foo.bar(int, String), with ", " only between argument types; an
        // empty array gives Foo.bar(). argTypes must be non-null.
        StringBuffer sb = new StringBuffer(receiverType);
        sb.append('.');
        sb.append(method);
        sb.append('(');
        for (int i = 0; i < argTypes.length; i++) {
            sb.append(argTypes[i]);
            if (i != argTypes.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(')');
        this.name = sb.toString();
    }

    public void handleEnter(Object $this, Object[] args) {
        // A null receiver adds no "this" entry; only its class name is recorded.
        if ($this != null) {
            Profiler.setInfo("this", $this.getClass().getName());
        }
        for (int i = 0; i < args.length; i++) {
            // String.valueOf records a null argument as "null"; args itself must be non-null.
            Profiler.setInfo("arg[" + i + "]", String.valueOf(args[i]));
        }
    }

    public void handleExit(Object result) {
        Profiler.setInfo("result", String.valueOf(result));
    }

    public void handleExceptionExit(Throwable thrown) {
        Profiler.setInfo("exception", thrown.toString());
    }
}
