/*
 * JUnit tests that compile a small C server from src/test/resources/httpd.c into a temporary
 * install root, start it once for the whole class, and drive the program's main classes against
 * it. Each main runs in its own JVM through run or runAs, and the tests check the exit code,
 * stdout, stderr and the files written into a fresh temporary directory. The shared state is root
 * and httpd: startHttpd sets them and stopHttpd kills the children first, then the parent. With an
 * os name, runAs sets -Dos.name and puts the stubs/ directory first on PATH, so another platform's
 * branches run on this machine.
 */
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
    /**
     * The install root holding bin/httpd and conf/httpd.conf; tests pass it wherever an
     * installation directory is expected.
     */
    static File root;
    /**
     * The parent server process. Tests take its pid, or a child's pid through childPid.
     */
    static Process httpd;

    @BeforeClass
    public static void startHttpd() throws Exception
    {
	root = Files.createTempDirectory("root").toFile();
	new File(root, "bin").mkdir();
	new File(root, "conf").mkdir();
	// Port 18123 matches the argument given to the server below and the address that
	// hangDocTakesThreePasses passes to GatherHangDoc.
	Files.write(new File(root, "conf/httpd.conf").toPath(), "Listen 127.0.0.1:18123\n".getBytes());
	String exe = new File(root, "bin/httpd").getPath();
	// -g keeps symbol names such as serve and main, which later backtrace assertions match. A
	// failed compile fails the class setup here.
	assertEquals(0, new ProcessBuilder("gcc", "-g", "-pthread", "-o", exe,
					   "src/test/resources/httpd.c").inheritIO().start().waitFor());
	httpd = new ProcessBuilder(exe, "18123").start();
	// Gives the server time to fork its children before any test looks for them.
	Thread.sleep(500);
    }

    @AfterClass
    public static void stopHttpd() throws Exception
    {
	// Killing only the parent would leave its children running, so they are killed first by parent
	// pid.
	new ProcessBuilder("pkill", "-9", "-P", String.valueOf(httpd.pid())).start().waitFor();
	httpd.destroyForcibly();
    }

    /** Runs a main of the program in dir; returns its exit code, then stdout and stderr. */
    static String[] run(File dir, String... args) throws Exception
    {
	return runAs(null, dir, args);
    }

    /** As run, with os.name set to os and stubs/ first on PATH where os is not null. */
    static String[] runAs(String os, File dir, String... args) throws Exception
    {
	ArrayList cmd = new ArrayList();
	cmd.add("java");
	if (os != null)
	{
	    cmd.add("-Dos.name=" + os);
	}
	cmd.add("-cp");
	// Classes are loaded from target/classes, so the main code must already be compiled when the
	// tests run.
	cmd.add(new File("target/classes").getAbsolutePath());
	for (int i = 0; i < args.length; i++)
	{
	    cmd.add(args[i]);
	}
	// Output goes to files in dir rather than pipes, so nothing has to be drained while waitFor
	// blocks. These files also appear in dir, which is why tests find their doc directories by
	// name prefix.
	File out = new File(dir, ".out"), err = new File(dir, ".err");
	ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err);
	if (os != null)
	{
	    pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
	}
	Process p = pb.start();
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
	// Takes whichever child is listed first; throws NoSuchElementException if the server has no
	// children.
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
	// Port 70000 is above 65535, so the address is rejected.
	r = run(d, "ServerDoc", "GatherHangDoc", root.getPath(), "auto", "127.0.0.1:70000");
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("The non-secure-address parameter is invalid."));
	// The core file exists but has zero bytes, which gives the "is empty." error.
	File empty = new File(d, "core");
	empty.createNewFile();
	r = run(d, "ServerDoc", "GatherCrashDoc", root.getPath(), empty.getPath());
	assertEquals("1", r[0]);
	assertTrue(r[2].contains("is empty."));
    }

    @Test
    public void batchJobRunRule()
    {
	// run is false only when the process cannot be started. A nonzero exit still returns true, and
	// the exit code reads back as 3.
	assertFalse(new BatchJob("no-such-program-here").run());
	BatchJob job = new BatchJob(new String[] {"/bin/sh", "-c", "echo one; echo two; exit 3"});
	assertTrue(job.run());
	assertEquals(3, job.getExitCode());
	// Stdout lines come back without their line ends.
	assertEquals("[one, two]", job.getStdout().toString());
    }

    @Test
    public void statusSectionsComeBackThroughParseLog() throws Exception
    {
	File d = tmp();
	ServerDocLog log = ServerDocLog.openLog(new File(d, "log").getPath());
	// Two sections share one name. ParseLog numbers the extracts, so the second page lands in
	// serverstatus2.html, holding only the part after the blank line.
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
	// Splitting on " httpd\n" gives 4 pieces when 3 lines end in httpd: the parent and its two
	// children.
	assertEquals(4, r[1].split(" httpd\n").length);
	r = run(d, "ServerDoc", "DescribeAllProcesses", pid);
	assertTrue(r[1].contains("Gathering doc on 3 web server processes"));
	assertTrue(read(new File(d, "DescribeAllProcesses.log")).contains("thread apply all bt"));
	pid = String.valueOf(childPid());
	run(d, "ServerDoc", "DescribeSingleProcess", pid);
	String log = read(new File(d, "DescribeSingleProcess." + pid + ".log"));
	// A child's single thread is blocked in accept, and lsof is run on that child's pid.
	assertTrue(log, log.contains("1 thread: __libc_accept<serve<main") && log.contains("lsof -n -P -p " + pid));
    }

    @Test
    public void describeConfigSavesTheStandardDoc() throws Exception
    {
	File d = tmp();
	assertEquals("0", run(d, "ServerDoc", "DescribeConfig", root.getPath())[0]);
	File docDir = d.listFiles((f, n) -> n.startsWith("ServerConfig."))[0];
	assertTrue(new File(docDir, "httpd.conf").exists());
	String log = read(new File(docDir, "log"));
	assertTrue(log.contains("==== command: uname -a") && log.contains("==== command: java -version"));
    }

    @Test
    public void hangDocTakesThreePasses() throws Exception
    {
	File d = tmp();
	String r[] = run(d, "ServerDoc", "GatherHangDoc", root.getPath(), String.valueOf(httpd.pid()), "127.0.0.1:18123");
	assertEquals(r[2], "0", r[0]);
	File docDir = d.listFiles((f, n) -> n.startsWith("HangDoc."))[0];
	String report = read(new File(docDir, "report"));
	// Four pieces means the phrase occurs three times, once per pass. The seven pieces below mean
	// six occurrences of the accept backtrace.
	assertEquals(report, 4, report.split("Saving the server status report to the log").length);
	assertEquals(report, 7, report.split("1 thread: __libc_accept<serve<main").length);
	assertTrue(read(new File(docDir, "log")).contains("Server Status"));
    }

    @Test
    public void highCpuDocTracesThreePasses() throws Exception
    {
	File d = tmp();
	run(d, "ServerDoc", "GatherHighCpuDoc", root.getPath(), String.valueOf(childPid()), "-");
	File docDir = d.listFiles((f, n) -> n.startsWith("HighCpuDoc."))[0];
	assertTrue(new File(docDir, "traceprocess.sh").canExecute());
	for (int i = 0; i < 3; i++)
	{
	    // The tracer writes trace.0 to trace.2, and each file holds nanosleep calls made while the
	    // child runs.
	    assertTrue(read(new File(docDir, "trace." + i)).contains("nanosleep("));
	}
    }

    @Test
    public void gdbBacktracesGroupThreads() throws Exception
    {
	File d = tmp();
	String r[] = run(d, "ServerBackTracer", String.valueOf(childPid()));
	// gdb's output groups two threads with the same worker backtrace, and one thread in serve
	// under main.
	assertTrue(r[1], r[1].contains("2 threads: ") && r[1].contains("<worker<"));
	assertTrue(r[1], r[1].contains("1 thread: ") && r[1].contains("<serve<main"));
    }

    static void kill(String sig, long pid) throws Exception
    {
	new ProcessBuilder("kill", sig, String.valueOf(pid)).start().waitFor();
    }

    @Test
    public void crashDocFindsTheSignalledThreadAndSignalFrames() throws Exception
    {
	File d = tmp();
	// ulimit -c unlimited lets the SIGSEGV below leave a core in d, named core or core.<pid>.
	Process h = new ProcessBuilder("sh", "-c", "ulimit -c unlimited; exec " + new File(root, "bin/httpd")
				       + " 18124").directory(d).start();
	Thread.sleep(500);
	Object kids[] = h.children().toArray();
	// The first child is made to crash and the second is parked in a signal handler.
	long crashed = ((ProcessHandle) kids[0]).pid(), parked = ((ProcessHandle) kids[1]).pid(), worker = 0;
	String tasks[] = new File("/proc/" + crashed + "/task").list();
	for (int i = 0; i < tasks.length; i++)
	{
	    // The highest task id is taken as the worker thread. The SIGSEGV goes to that thread, so
	    // the crashed thread is not the process's main thread.
	    worker = Math.max(worker, Long.parseLong(tasks[i]));
	}
	// SIGUSR2 sends the parked child into a handler. Its backtrace then shows pause above
	// signal_handler_called above accept.
	kill("-USR2", parked);
	kill("-SEGV", worker);
	Thread.sleep(500);
	String r[] = run(d, "ServerBackTracer", String.valueOf(parked));
	kill("-9", parked);
	h.destroyForcibly();
	assertTrue(r[1], r[1].contains("1 thread: __libc_pause<parked<signal_handler_called<__libc_accept<serve<main"));
	File core = new File(d, "core");
	if (!core.exists())
	{
	    core = new File(d, "core." + crashed);
	}
	r = run(d, "ServerDoc", "GatherCrashDoc", root.getPath(), core.getPath());
	assertEquals("0", r[0]);
	File docDir = d.listFiles((f, n) -> n.startsWith("CrashDoc."))[0];
	String report = read(new File(docDir, "report"));
	// In the core, the signalled thread is reported as Thread 1, with the worker's task id as its
	// lwp.
	assertTrue(report, report.contains("Information about the thread which crashed:\nThread 1 (lwp " + worker + ") crashed"));
	assertTrue(new File(docDir, "core_file_strings").exists());
	// The same core is read again along the SunOS path, with stubs/ first on PATH.
	r = runAs("SunOS", d, "ServerPstackBackTracer", core.getPath());
	assertTrue(r[1], r[1].contains("(lwp " + worker + ") crashed"));
	// Renaming the first CrashDoc directory leaves only the AIX run's directory for the listing
	// below to find.
	docDir.renameTo(new File(d, "gdb"));
	runAs("AIX", d, "ServerDoc", "GatherCrashDoc", root.getPath(), core.getPath());
	docDir = d.listFiles((f, n) -> n.startsWith("CrashDoc."))[0];
	report = read(new File(docDir, "report"));
	assertTrue(report, report.contains("(lwp " + worker + ") crashed"));
    }

    @Test
    public void standInsGiveTheSameThreads() throws Exception
    {
	File d = tmp();
	String pid = String.valueOf(childPid());
	String s = runAs("AIX", d, "ServerBackTracer", pid)[1];
	assertTrue(s, s.contains("2 threads: ") && s.contains("1 thread: ") && s.contains("<serve<main"));
	s = runAs("SunOS", d, "ServerPstackBackTracer", pid)[1];
	assertTrue(s, s.contains("2 threads: ") && s.contains("1 thread: ") && s.contains("<serve<main"));
    }

    /** Trace lines for one direction of connection c1, 16 bytes a line as the trace writes them. */
    static void traceData(StringBuffer t, int flag, byte data[])
    {
	// Each trace line carries the connection id c1, the direction flag, the offset in hex, and up
	// to 16 data bytes in hex with a space after every fourth byte; %-35s pads a short last line.
	for (int off = 0; off < data.length; off += 16)
	{
	    StringBuffer hex = new StringBuffer();
	    for (int i = off; i < off + 16 && i < data.length; i++)
	    {
		hex.append(String.format("%02x", data[i] & 0xff)).append((i % 4 == 3) ? " " : "");
	    }
	    t.append(String.format("[d t] c1 x %08x x 10.0.0.1 %08x: %-35s |x|\n", flag, off, hex));
	}
    }

    @Test
    public void parseNetTraceSplitsKeepAliveMessages() throws Exception
    {
	File d = tmp();
	java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
	java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(gz);
	z.write("second body".getBytes());
	z.close();
	java.io.ByteArrayOutputStream resp = new java.io.ByteArrayOutputStream();
	// The chunked response carries chunks of 5 and 1 bytes, "first" and " ", then the zero chunk.
	// The gzip response that follows decompresses to "second body", so sent.body becomes "first
	// second body".
	resp.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nfirst\r\n1\r\n \r\n0\r\n\r\n".getBytes());
	resp.write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + gz.size() + "\r\n\r\n").getBytes());
	gz.writeTo(resp);
	StringBuffer t = new StringBuffer("[d t] c9 x 00000080 x 10.0.0.2\n[d t] c1 x 00000020 x 10.0.0.1\n");
	// Flag 1 data ends up in recvd: a POST whose Content-Length gives the body "abc", then a GET
	// with no body whose header block ends recvd.hdr.
	traceData(t, 1, "POST /a HTTP/1.1\r\nContent-Length: 3\r\n\r\nabcGET /b HTTP/1.1\r\n\r\n".getBytes());
	traceData(t, 2, resp.toByteArray());
	t.append("[d t] c1 x 00000040 x 10.0.0.1\n[d t] c7 x 00000040 x 10.0.0.1\n");
	Files.write(new File(d, "trace").toPath(), t.toString().getBytes());
	new File(d, "out").mkdir();
	String r[] = run(d, "ServerDoc", "ParseNetTrace", "trace", "out");
	assertTrue(r[2].contains("proxy") && r[2].contains("non-existent connection with id c7"));
	File c = new File(d, "out/10.0.0.1/0");
	assertEquals("first second body", read(new File(c, "sent.body")));
	assertEquals("abc", read(new File(c, "recvd.body")));
	assertTrue(read(new File(c, "recvd.hdr")).endsWith("GET /b HTTP/1.1\r\n\r\n"));
	assertFalse(new File(d, "out/10.0.0.2").exists());
	new File(d, "raw").mkdir();
	run(d, "NetTraceParser", "trace", "raw");
	assertEquals(read(new File(c, "sent")), read(new File(d, "raw/10.0.0.1/0/sent")));
	// NetTraceParser writes the same raw sent file but no split header or body files.
	assertFalse(new File(d, "raw/10.0.0.1/0/sent.hdr").exists());
    }

    @Test
    public void checkPlatformNotesAMissingTool() throws Exception
    {
	File d = tmp();
	assertEquals("", run(d, "ServerDoc", "CheckPlatform")[2]);
	File bin = new File(d, "bin");
	bin.mkdir();
	// PATH holds only lsof and kill, so the first missing tool reported is gdb.
	Files.createSymbolicLink(new File(bin, "lsof").toPath(), new File("/usr/bin/lsof").toPath());
	Files.createSymbolicLink(new File(bin, "kill").toPath(), new File("/usr/bin/kill").toPath());
	ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
	    new File("target/classes").getAbsolutePath(), "ServerDoc", "CheckPlatform");
	pb.environment().put("PATH", bin.getPath());
	File err = new File(d, "err");
	pb.directory(d).redirectError(err).start().waitFor();
	assertEquals("The gdb program is required but missing.", read(err).split("\n")[0]);
    }

    @Test
    public void backtraceAnalyzerTakesTheFirstMatchAndItsOptions() throws Exception
    {
	File d = tmp();
	String r[] = run(d, "BacktraceAnalyzer", "readLine<htresponseRead<websphereExecute<as_handler<main");
	assertTrue(r[1], r[1].contains("(WebSphere plug-in reading response from app server)"));
	String ssl = "S_Read__FP9SSLHandlePvi<core_input_filter";
	assertTrue(run(d, "BacktraceAnalyzer", "-c", ssl)[1].contains("PK13230"));
	// The PK13230 match appears only when -c is given.
	assertFalse(run(d, "BacktraceAnalyzer", ssl)[1].contains("PK13230"));
	assertEquals("", run(d, "BacktraceAnalyzer", "-q", "read<main")[1]);
	// With -q a matched backtrace prints nothing, and an unmatched one prints a "Not found" line.
	assertEquals("Not found: nothing<known\n", run(d, "BacktraceAnalyzer", "-q", "nothing<known")[1]);
	assertEquals("1", run(d, "BacktraceAnalyzer", "-x", "read<main")[0]);
    }

    @Test
    public void processListKeepsParentChildrenOrEveryHttpd() throws Exception
    {
	ServerDocLog log = new ServerDocLog(new java.io.ByteArrayOutputStream());
	ServerProcessList list = new ServerProcessList(log, System.out, httpd.pid(), true);
	assertTrue(list.build());
	// The parent and its two children are listed, with the parent first.
	assertEquals(3, list.size());
	assertEquals(httpd.pid(), ((ServerProcess) list.getProcesses().get(0)).getPid());
	list = new ServerProcessList(log, System.out, -1, true);
	assertTrue(list.build());
	// With -1, every process named httpd is kept by name, and the java processes are not.
	assertTrue(list.toString(), list.toString().contains(childPid() + " httpd\n"));
	assertFalse(list.toString(), list.toString().contains(" java\n"));
    }

    @Test
    public void traceScriptTracesAndLeavesTheProcessRunning() throws Exception
    {
	File d = tmp();
	File script = new File(d, "traceprocess.sh");
	assertTrue(CreateTraceprocess.output(script.getPath()));
	// A busy shell loop makes write calls, so a one-second trace is sure to record some. The
	// script must exit 0 and leave the process alive.
	Process busy = new ProcessBuilder("sh", "-c", "while :; do echo x > /dev/null; done").start();
	File out = new File(d, "trace.0");
	assertEquals(0, new ProcessBuilder("sh", script.getPath(), String.valueOf(busy.pid()), "1",
					   out.getPath()).start().waitFor());
	assertTrue(read(out), read(out).contains("write("));
	assertTrue(busy.isAlive());
	busy.destroyForcibly();
    }
}
