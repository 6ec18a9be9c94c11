/*
 * Runs the Shop program in a separate JVM with the profiling agent and checks its merged output.
 * With the built home in target/p4, the report must list Shop's methods and their traced calls.
 * With a home holding only three jars, Shop must still run to the end, unprofiled.
 */
package com.obnefen.p4;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Shop as the README's agent command does, with P4HOME at home. */
	static String run(File home) throws Exception {
		// Standard error is merged in because the report is printed to System.err at exit.
		Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"-Dsun.boot.class.path=" + new File(home, "p4boot.jar"), "-javaagent:" + new File(home, "p4agent.jar"),
				"-cp", "target/test-classes", "Shop" }).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		for (int c; (c = in.read()) != -1;) {
			out.write(c);
		}
		assertEquals(0, p.waitFor());
		return out.toString();
	}

	@Test
	public void profilesAndTracesShop() throws Exception {
		String out = run(new File("target/p4"));
		assertTrue(out, out.contains("caught closed"));
		// main calls price with 0, 1 and 2, so calls=3, and the traced line of the last call gives
		// 2 * 10 = 20.
		assertTrue(out, out.contains("P4: method Shop.price(I)I calls=3 time="));
		assertTrue(out, out.contains("\n\tthis=Shop arg[0]=2 result=20"));
		assertTrue(out, out.contains("P4: method Shop.close(Ljava/lang/String;)V calls=1 time="));
		assertTrue(out, out.contains("\n\tthis=Shop arg[0]=closed exception=java.lang.IllegalStateException: closed"));
	}

	@Test
	public void runsUnprofiledWithoutP4Xml() throws Exception {
		File home = tmp.getRoot();
		String[] jars = { "p4boot.jar", "p4agent.jar", "javassist-3.0.jar" };
		for (int i = 0; i < jars.length; i++) {
			Files.copy(new File("target/p4", jars[i]).toPath(), new File(home, jars[i]).toPath());
		}
		String out = run(home);
		assertTrue(out, out.contains("P4: Unable to launch profiling agent."));
		assertTrue(out, out.contains("caught closed"));
		assertFalse(out, out.contains("P4: method"));
	}
}
