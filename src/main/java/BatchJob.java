/*
 * Runs one external command to completion without a shell. The command line is split on
 * whitespace, or given as an argv array. run starts the process, reads its stdout and stderr to
 * the end (stderr on a second thread so that neither pipe can fill and block the process), and
 * waits for it. The output lines are kept without their line ends for the caller and for
 * ServerDocLog.reportJobResults.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BatchJob
{
    private String argv[];
    private String envvars[] = null;
    private ArrayList stdout = new ArrayList();
    private ArrayList stderr = new ArrayList();
    private int exitCode = -1;
    private boolean started = false;
    private boolean completed = false;

    static
    {
	// The JDK picks its process launcher from os.name when it first starts a process. Where
	// os.name is set to another platform's name (-Dos.name=AIX on Linux, to take that platform's
	// branches with the stand-ins in stubs/), the launcher is set up under the real name first.
	String os = System.getProperty("os.name");
	if (!os.equals("Linux") && new java.io.File("/proc/self/exe").exists())
	{
	    System.setProperty("os.name", "Linux");
	    try
	    {
		Class.forName("java.lang.ProcessImpl");
	    }
	    catch (ClassNotFoundException e)
	    {
	    }
	    System.setProperty("os.name", os);
	}
    }

    public BatchJob(String command)
    {
	StringTokenizer st = new StringTokenizer(command);
	argv = new String[st.countTokens()];
	for (int i = 0; i < argv.length; i++)
	{
	    argv[i] = st.nextToken();
	}
    }

    public BatchJob(String argv[])
    {
	this.argv = argv;
    }

    /**
     * "NAME=value" entries forming the whole environment; null keeps the inherited one.
     */
    public void setEnvvars(String envvars[])
    {
	this.envvars = envvars;
    }

    /**
     * Returns true when the process could be started, whatever its exit code.
     */
    public boolean run()
    {
	Process proc;
	try
	{
	    proc = Runtime.getRuntime().exec(argv, envvars);
	}
	catch (Exception e)
	{
	    stderr.add(e.toString());
	    return false;
	}
	started = true;

	final Process errProc = proc;
	Thread errReader = new Thread()
	{
	    public void run()
	    {
		readLines(errProc.getErrorStream(), stderr);
	    }
	};
	errReader.start();
	readLines(proc.getInputStream(), stdout);
	try
	{
	    errReader.join();
	    exitCode = proc.waitFor();
	    completed = true;
	}
	catch (InterruptedException e)
	{
	    stderr.add(e.toString());
	}
	return true;
    }

    private static void readLines(InputStream in, ArrayList lines)
    {
	try
	{
	    BufferedReader r = new BufferedReader(new InputStreamReader(in));
	    String line;
	    while ((line = r.readLine()) != null)
	    {
		lines.add(line);
	    }
	    r.close();
	}
	catch (IOException e)
	{
	    lines.add(e.toString());
	}
    }

    public boolean ranOk()
    {
	return started && completed;
    }

    public boolean wasStarted()
    {
	return started;
    }

    public int getExitCode()
    {
	return exitCode;
    }

    public ArrayList getStdout()
    {
	return stdout;
    }

    public ArrayList getStderr()
    {
	return stderr;
    }

    public String getCommand()
    {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < argv.length; i++)
	{
	    if (i > 0)
	    {
		buf.append(' ');
	    }
	    buf.append(argv[i]);
	}
	return buf.toString();
    }
}
