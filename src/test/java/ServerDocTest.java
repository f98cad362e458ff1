import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerDocTest
{
    static File root;
    static Process httpd;

    @BeforeClass
    public static void startHttpd() throws Exception
    {
	root = Files.createTempDirectory("root").toFile();
	new File(root, "bin").mkdir();
	new File(root, "conf").mkdir();
	Files.write(new File(root, "conf/httpd.conf").toPath(), "Listen 127.0.0.1:18123\n".getBytes());
	String exe = new File(root, "bin/httpd").getPath();
	assertEquals(0, new ProcessBuilder("gcc", "-g", "-pthread", "-o", exe,
					   "src/test/resources/httpd.c").inheritIO().start().waitFor());
	httpd = new ProcessBuilder(exe, "18123").start();
	Thread.sleep(500);
    }

    @AfterClass
    public static void stopHttpd() throws Exception
    {
	new ProcessBuilder("pkill", "-9", "-P", String.valueOf(httpd.pid())).start().waitFor();
	httpd.destroyForcibly();
    }

    /** Runs a main of the program in dir; returns its exit code, then stdout and stderr. */
    static String[] run(File dir, String... args) throws Exception
    {
	ArrayList cmd = new ArrayList();
	cmd.add("java");
	cmd.add("-cp");
	cmd.add(new File("target/classes").getAbsolutePath());
	for (int i = 0; i < args.length; i++)
	{
	    cmd.add(args[i]);
	}
	File out = new File(dir, ".out"), err = new File(dir, ".err");
	Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
	int rc = p.waitFor();
	return new String[] {String.valueOf(rc), new String(Files.readAllBytes(out.toPath())),
			     new String(Files.readAllBytes(err.toPath()))};
    }

    static File tmp() throws Exception
    {
	return Files.createTempDirectory("sd").toFile();
    }

    static String read(File f) throws Exception
    {
	return new String(Files.readAllBytes(f.toPath()));
    }

    static long childPid() throws Exception
    {
	return httpd.children().findFirst().get().pid();
    }

    @Test
    public void usageAndArgumentErrors() throws Exception
    {
	File d = tmp();
	String r[] = run(d, "ServerDoc");
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("tasks:"));
	r = run(d, "ServerDoc", "NoSuchTask");
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("Unexpected keyword"));
	r = run(d, "ServerDoc", "DescribeSingleProcess", "12x");
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("[12x] is not a valid process id number."));
	r = run(d, "ServerDoc", "GatherCrashDoc", d.getPath(), "core");
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("is not an IHS installation directory"));
    }

    @Test
    public void batchJobRunRule()
    {
	assertFalse(new BatchJob("no-such-program-here").run());
	BatchJob job = new BatchJob(new String[] {"/bin/sh", "-c", "echo one; echo two; exit 3"});
	assertTrue(job.run());
	assertEquals(3, job.getExitCode());
	assertEquals("[one, two]", job.getStdout().toString());
    }

    @Test
    public void statusSectionsComeBackThroughParseLog() throws Exception
    {
	File d = tmp();
	ServerDocLog log = ServerDocLog.openLog(new File(d, "log").getPath());
	for (int i = 1; i <= 2; i++)
	{
	    log.startSection("server status report");
	    log.println("Content-Type: text/html");
	    log.println();
	    log.println("<html>page " + i + "</html>");
	    log.stopSection();
	}
	log.close();
	assertEquals("0", run(d, "ServerDoc", "ParseLog", d.getPath())[0]);
	assertEquals("<html>page 2</html>\n", read(new File(d, "extracts/serverstatus2.html")));
    }

    @Test
    public void listAndDescribeProcesses() throws Exception
    {
	File d = tmp();
	String pid = String.valueOf(httpd.pid());
	String r[] = run(d, "ServerDoc", "ListAllProcesses", pid);
	assertTrue(r[1].contains("Process " + pid + " and any children"));
	assertEquals(4, r[1].split(" httpd\n").length);
	r = run(d, "ServerDoc", "DescribeAllProcesses", pid);
	assertTrue(r[1].contains("Gathering doc on 3 web server processes"));
	assertTrue(read(new File(d, "DescribeAllProcesses.log")).contains("thread apply all bt"));
    }

    @Test
    public void gdbBacktracesGroupThreads() throws Exception
    {
	File d = tmp();
	String r[] = run(d, "ServerBackTracer", String.valueOf(childPid()));
	assertTrue(r[1], r[1].contains("2 threads: ") && r[1].contains("<worker<"));
	assertTrue(r[1], r[1].contains("1 thread: ") && r[1].contains("<serve<main"));
    }

    @Test
    public void crashDocFindsTheSignalledThread() throws Exception
    {
	File d = tmp();
	long pid = childPid();
	assertEquals(0, new ProcessBuilder("gcore", "-o", new File(d, "core").getPath(),
					   String.valueOf(pid)).start().waitFor());
	String core = new File(d, "core." + pid).getPath();
	String r[] = run(d, "ServerDoc", "GatherCrashDoc", root.getPath(), core);
	assertEquals("0", r[0]);
	File docDir = d.listFiles((f, n) -> n.startsWith("CrashDoc."))[0];
	String report = read(new File(docDir, "report"));
	assertTrue(report, report.contains("Information about the thread which crashed:"));
	assertTrue(new File(docDir, "core_file_strings").exists());
    }

    @Test
    public void dbxStandInGivesTheSameThreads() throws Exception
    {
	File d = tmp();
	ProcessBuilder pb = new ProcessBuilder("java", "-Dos.name=AIX", "-cp",
	    new File("target/classes").getAbsolutePath(), "ServerBackTracer", String.valueOf(childPid()));
	pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
	File out = new File(d, "out");
	assertEquals(0, pb.directory(d).redirectOutput(out).start().waitFor());
	String s = read(out);
	assertTrue(s, s.contains("2 threads: ") && s.contains("1 thread: ") && s.contains("<serve<main"));
    }
}
