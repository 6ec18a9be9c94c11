package com.obnefen.a;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * Stand-in for the obfuscated ClassLoader transformer of instrument.jar that InstallTool runs: it
 * makes ClassLoader.defineClass(String, byte[], int, int, ProtectionDomain) pass its bytes through
 * Profiler.instrument, and leaves every other class alone.
 */
public class b implements ClassFileTransformer {

	/**
	 * Returns the changed java/lang/ClassLoader.class, and null for every other class.
	 */
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		if (!"java/lang/ClassLoader.class".equals(className)) {
			return null;
		}
		try {
			ClassPool pool = ClassPool.getDefault();
			CtClass cl = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
			CtMethod m = cl.getDeclaredMethod("defineClass", pool.get(new String[] { "java.lang.String", "byte[]",
					"int", "int", "java.security.ProtectionDomain" }));
			m.insertBefore("{ byte[] p4 = com.obnefen.p4.Profiler.instrument(this, $1, $2, $3, $4, $5);"
					+ " if (p4 != null) { $2 = p4; $3 = 0; $4 = p4.length; } }");
			byte[] result = cl.toBytecode();
			cl.detach();
			return result;
		} catch (Exception e) {
			throw new IllegalClassFormatException(e.toString());
		}
	}
}
