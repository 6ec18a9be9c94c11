/*
 * Unit tests of ProfilerImpl. Each test builds a fresh instance, which reads p4.xml from the test
 * class path. A test passes a nested class's bytes through Profiler.instrument, defines the result
 * in a new Loader and calls it by reflection. It then checks the text that report prints.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.obnefen.p4.CallState;
import com.obnefen.p4.Profiler;

public class ProfilerImplTest {

	public static class Traced {
		public int price(int n) {
			if (n < 0) {
				throw new IllegalArgumentException("negative");
			}
			return n * 10;
		}
	}

	public static class Short {
		public void tiny() {
		}
	}

	public static class Getters {
		public String getName() {
			return "x";
		}

		public String other() {
			return "y";
		}
	}

	/**
	 * Each load uses a new Loader whose parent is the test's loader. This lets the changed class
	 * be defined under the same name as the nested class already loaded there, since a loader can
	 * define a given name only once.
	 */
	static class Loader extends ClassLoader {
		Loader() {
			super(ProfilerImplTest.class.getClassLoader());
		}

		Class define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

	ProfilerImpl profiler;

	@Before
	public void setUp() throws Exception {
		profiler = new ProfilerImpl();
	}

	static byte[] bytes(Class c) throws Exception {
		// Reads the compiled class file found on the class path, with nested names kept in their $
		// form.
		return Files.readAllBytes(Paths.get(c.getResource("/" + c.getName().replace('.', '/') + ".class").toURI()));
	}

	/** Profiler.instrument: instrumented bytes for a class that a rule names, null for any other. */
	static Object load(Class c) throws Exception {
		byte[] b = bytes(c);
		byte[] changed = Profiler.instrument(null, c.getName(), b, 0, b.length, null);
		assertNotNull(changed);
		return new Loader().define(c.getName(), changed).newInstance();
	}

	String report() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		profiler.report(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void profilesByHandInTheSameOperation() throws Exception {
		Method m = Traced.class.getMethod("price", new Class[] { int.class });
		Object traced = load(Traced.class);
		traced.getClass().getMethod("price", new Class[] { int.class }).invoke(traced, new Object[] { Integer.valueOf(2) });
		// Entering this method's operation by hand reaches the same Operation, because operations
		// are keyed by package, class, method, signature, category and resource. So calls=2 below
		// counts both the instrumented call and this one.
		CallState call = Profiler.getOperation(m, "method").enter();
		Profiler.setInfo("note", "by hand");
		call.exit();
		// After exit, no call is open on this thread, so this information is dropped.
		Profiler.setInfo("outside", "ignored");
		String report = report();
		assertTrue(report, report.contains("P4: method com.obnefen.p4.runtime.ProfilerImplTest$Traced.price(I)I calls=2 time="));
		assertTrue(report, report.contains("\n\tthis=com.obnefen.p4.runtime.ProfilerImplTest$Traced arg[0]=2 result=20"));
		assertTrue(report, report.contains("\n\tnote=by hand"));
		assertFalse(report, report.contains("outside"));
	}

	@Test
	public void tracesTheExceptionAndRethrowsIt() throws Exception {
		Object traced = load(Traced.class);
		try {
			traced.getClass().getMethod("price", new Class[] { int.class }).invoke(traced, new Object[] { Integer.valueOf(-1) });
			fail();
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		assertTrue(report(), report().contains("arg[0]=-1 exception=java.lang.IllegalArgumentException: negative"));
	}

	@Test
	public void rulesPickClassesAndMethods() throws Exception {
		byte[] b = bytes(Short.class);
		// Neither Short nor CallState may come back changed, while Getters must. The report then
		// shows getName under the getter category and nothing for other. It has no tab line, since
		// no call carried information.
		assertNull(Profiler.instrument(null, Short.class.getName(), b, 0, b.length, null));
		b = bytes(CallState.class);
		assertNull(Profiler.instrument(null, CallState.class.getName(), b, 0, b.length, null));
		Object getters = load(Getters.class);
		getters.getClass().getMethod("getName", new Class[0]).invoke(getters, new Object[0]);
		getters.getClass().getMethod("other", new Class[0]).invoke(getters, new Object[0]);
		String report = report();
		assertTrue(report, report.contains("P4: getter com.obnefen.p4.runtime.ProfilerImplTest$Getters.getName()Ljava/lang/String; calls=1"));
		assertFalse(report, report.contains("other"));
		assertFalse(report, report.contains("\t"));
	}
}
