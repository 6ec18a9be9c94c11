package com.obnefen.p4.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javax.xml.parsers.SAXParserFactory;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.CallHandlerFactory;
import com.obnefen.p4.CallState;
import com.obnefen.p4.ClassInfo;
import com.obnefen.p4.ConfigClass;
import com.obnefen.p4.Operation;
import com.obnefen.p4.Profiler;

/**
 * The profiler that Profiler loads through its hidden loader. It instruments the methods that the
 * rules of p4.xml name, keeps one Operation per method and prints the report at exit.
 */
public class ProfilerImpl extends Profiler {

	private final ConfigHandlerImpl config = new ConfigHandlerImpl();
	private final Map operations = new LinkedHashMap();
	private final Map factories = new HashMap();
	/** The open calls of each thread, innermost last. */
	private final ThreadLocal calls = new ThreadLocal();

	/**
	 * Reads the resource p4.xml of this class's loader and prints the report to System.err at exit.
	 */
	public ProfilerImpl() throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream("p4.xml");
		SAXParserFactory.newInstance().newSAXParser().parse(in, config);
		in.close();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				report(System.err);
			}
		});
	}

	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		return doInstrument(loader, className, classfileBuffer, 0, classfileBuffer.length, protectionDomain);
	}

	/**
	 * Returns the class with the methods its rule names instrumented, or null when no rule names
	 * it. The class name is read from the bytes.
	 */
	protected byte[] doInstrument(ClassLoader loader, String classname, byte[] classbuffer, int offset,
			int length, ProtectionDomain pd) {
		try {
			ClassPool pool = new ClassPool(true);
			if (loader != null) {
				pool.appendClassPath(new LoaderClassPath(loader));
			}
			CtClass cc = pool.makeClass(new ByteArrayInputStream(classbuffer, offset, length));
			ClassFile cf = cc.getClassFile2();
			ConfigClass rule = config.matchesClass(new ClassInfo(cc.getName(), cc.getModifiers(),
					cf.getSuperclass(), null, cf.getInterfaces(), null));
			if (rule == null) {
				return null;
			}
			CtMethod[] methods = cc.getDeclaredMethods();
			boolean changed = false;
			for (int i = 0; i < methods.length; i++) {
				changed |= instrument(cc, methods[i], rule);
			}
			return changed ? cc.toBytecode() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Moves the method's code to a copy named with "$p4" and makes the method call it between entering
	 * its Operation and closing the CallState normally or by the exception, which still propagates.
	 * Abstract and native methods, and those with fewer code bytes than the rule's mincodelength,
	 * are left alone.
	 */
	private boolean instrument(CtClass cc, CtMethod m, ConfigClass rule) throws Exception {
		String cn = cc.getName();
		CodeAttribute code = m.getMethodInfo2().getCodeAttribute();
		if (code == null || !rule.matchesMethod(m.getName()) || code.getCodeLength() < rule.minCodeLength()) {
			return false;
		}
		String module = rule.getModuleName(cn), unit = rule.getUnitName(cn);
		String method = rule.getMethodPresentation(m.getName()), signature = m.getSignature().substring(1);
		OperationImpl op = (OperationImpl) doGetOperation(module, unit, method, signature, rule.getCategoryName(), null);
		String factory = rule.getCallHandlerFactoryName();
		if (factory != null) {
			CtClass[] types = m.getParameterTypes();
			String[] argTypes = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				argTypes[i] = types[i].getName();
			}
			op.handler = getFactory(factory).getHandler(cn, m.getName(), argTypes);
		}
		String copy = m.getName() + "$p4";
		cc.addMethod(CtNewMethod.copy(m, copy, cc, null));
		m.setBody("{ com.obnefen.p4.CallState p4call = com.obnefen.p4.Profiler.getOperation(\"" + module + "\", \""
				+ unit + "\", \"" + method + "\", \"" + signature + "\", \"" + rule.getCategoryName() + "\", null)."
				+ (factory == null ? "enter();" : "handleEnter(" + (Modifier.isStatic(m.getModifiers()) ? "null" : "$0")
						+ ", $args);") + " Object p4result = null; try { "
				+ (m.getReturnType() == CtClass.voidType ? "" : "p4result = ($w) ") + copy + "($$); }"
				+ " catch (Throwable p4t) { p4call.handleExceptionExit(p4t); throw p4t; }"
				+ " p4call.handleExit(p4result); return ($r) p4result; }");
		return true;
	}

	/**
	 * Each factory is made once, by name, through this class's loader.
	 */
	private synchronized CallHandlerFactory getFactory(String name) throws Exception {
		CallHandlerFactory factory = (CallHandlerFactory) factories.get(name);
		if (factory == null) {
			factory = (CallHandlerFactory) Class.forName(name, true, getClass().getClassLoader()).newInstance();
			factories.put(name, factory);
		}
		return factory;
	}

	protected synchronized Operation doGetOperation(String pn, String cn, String mn, String signature,
			String category, String resource) {
		String key = pn + ' ' + cn + ' ' + mn + ' ' + signature + ' ' + category + ' ' + resource;
		Operation op = (Operation) operations.get(key);
		if (op == null) {
			op = new OperationImpl(category + ' ' + (pn.length() == 0 ? "" : pn + '.') + cn + '.' + mn + '(' + signature);
			operations.put(key, op);
		}
		return op;
	}

	/**
	 * Attaches the information to the innermost open call of this thread; outside a call it is
	 * ignored.
	 */
	protected void doSetInfo(String channel, String info) {
		List open = (List) calls.get();
		if (open != null && !open.isEmpty()) {
			StringBuffer sb = ((CallStateImpl) open.get(open.size() - 1)).info;
			sb.append(sb.length() == 0 ? "" : " ").append(channel).append('=').append(info);
		}
	}

	/**
	 * Prints each called operation with its call count and time, and under it one line for each
	 * call that has information.
	 */
	public synchronized void report(PrintStream out) {
		Iterator it = operations.values().iterator();
		while (it.hasNext()) {
			OperationImpl op = (OperationImpl) it.next();
			synchronized (op) {
				if (op.count > 0) {
					out.println("P4: " + op.name + " calls=" + op.count + " time=" + Math.round(op.time / 10000.0) / 100.0 + " ms");
					for (int i = 0; i < op.lines.size(); i++) {
						out.println("\t" + op.lines.get(i));
					}
				}
			}
		}
	}

	/**
	 * One profiled method. With a CallHandler, it passes the receiver and arguments of each call to
	 * it.
	 */
	class OperationImpl extends Operation {
		final String name;
		CallHandler handler;
		long count;
		long time;
		final List lines = new ArrayList();

		OperationImpl(String name) {
			this.name = name;
		}

		public CallState enter() {
			List open = (List) calls.get();
			if (open == null) {
				calls.set(open = new ArrayList());
			}
			CallStateImpl call = new CallStateImpl(this);
			open.add(call);
			return call;
		}

		public CallState handleEnter(Object obj, Object[] params) {
			CallState call = enter();
			if (handler != null) {
				handler.handleEnter(obj, params);
			}
			return call;
		}
	}

	/**
	 * One open call, timed with System.nanoTime. Closing it adds it to its Operation.
	 */
	class CallStateImpl extends CallState {
		final OperationImpl op;
		final StringBuffer info = new StringBuffer();
		final long start = System.nanoTime();

		CallStateImpl(OperationImpl op) {
			this.op = op;
		}

		public void exit() {
			long time = System.nanoTime() - start;
			((List) calls.get()).remove(this);
			synchronized (op) {
				op.count++;
				op.time += time;
				if (info.length() > 0) {
					op.lines.add(info.toString());
				}
			}
		}

		public void handleExit(Object obj) {
			if (op.handler != null) {
				op.handler.handleExit(obj);
			}
			exit();
		}

		public void handleExceptionExit(Throwable throwable) {
			if (op.handler != null) {
				op.handler.handleExceptionExit(throwable);
			}
			exit();
		}
	}
}
