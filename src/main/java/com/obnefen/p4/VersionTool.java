/*
 * Writes a one-line launch command for the current JVM, plus a line that saves the exit code, to
 * the file named by the first argument. Arguments are the output path, the Java home and the java
 * executable, followed by the program's own arguments. It creates the p4boot jar through
 * InstallTool when that jar is missing.
 */
package com.obnefen.p4;

import java.io.File;
import java.io.FileWriter;

public class VersionTool
{
	public static void main(String[] args)
	{
		try {
			if (args.length < 3) {
				System.err.println("Invalid arguments");
				System.exit(1);
			}

			String version = System.getProperty("java.version");
			if (version == null) {
				System.err.println("Unable to determine java version");
				System.exit(1);
			}

			String version_path = args[0], java_home = args[1];
			String java_exe = args[2];
			String lib_path = java_home + File.separator + "lib";
			String p4boot_path = lib_path + File.separator + "p4boot-" + version + ".jar";

			// Versions starting with "1.5" load lib/p4agent.jar as an agent; any other version
			// prepends the p4boot jar to the boot class path.
			String java_opt = (version.startsWith("1.5") ?
				("-javaagent:" + lib_path + File.separator + "p4agent.jar") :
				("-Xbootclasspath/p:" + p4boot_path));

			File f = new File(p4boot_path);
			// When the jar is missing, InstallTool writes its output into the lib directory.
			if (!f.isFile()) {
				// we assume the disk is writeable
				InstallTool.main(new String[] { lib_path });
			}

			StringBuffer sb = new StringBuffer();
			sb.append(java_exe + " ");
			sb.append(java_opt + " ");
			for (int i=3; i < args.length; i++) {
				// An argument with a space is quoted, so a b becomes "a b", and a single space is
				// placed only between arguments.
				if (args[i].indexOf(" ") == -1) {
					sb.append(args[i]);
				}
				else {
					sb.append("\""+args[i]+"\"");
				}
				if ((i+1)<args.length) sb.append(" ");
			}

			sb.append(System.getProperty("line.separator"));
			// Batch syntax that saves the launched program's exit code in P4_ERRORLEVEL.
			sb.append("set P4_ERRORLEVEL=%ERRORLEVEL%");
			sb.append(System.getProperty("line.separator"));

			FileWriter output_writer = new FileWriter(version_path);
			output_writer.write(sb.toString());
			output_writer.close();
		}
		catch (Throwable e) {
			System.err.println("Unable to determine java version");
			e.printStackTrace(System.err);
			System.exit(1);
		}
	}
}
