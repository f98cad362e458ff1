/*
 * Collects thread backtraces through gdb in batch mode, attached to a running process (which goes
 * on running once gdb detaches) or loading a core file with its executable. The job is recorded
 * in the shared ServerDocLog, and gdb's "thread apply all bt" text is parsed into ServerThread and
 * ServerStackFrame objects added to the ServerProcess. For a core, gdb's current thread, the one
 * that took the signal, is marked crashed.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ServerGdbBackTracer
{
    private ServerDocLog log;

    /**
     * Why the last getBacktraces failed, as gdb said it.
     */
    private String failureReason = "(unknown)";

    static boolean available()
    {
	return Platform.hasGdb;
    }

    public ServerGdbBackTracer(ServerDocLog log)
    {
	this.log = log;
    }

    public String getFailureReason()
    {
	return failureReason;
    }

    //
    // get the back traces for a RUNNING process
    //
    public boolean getBacktraces(ServerProcess p)
    {
	return runGdb(p, new String[] {"-p", String.valueOf(p.getPid())});
    }

    //
    // get the backtraces for a core file.
    //
    public boolean getBacktraces(ServerProcess p, String coreFilename)
    {
	return runGdb(p, new String[] {p.getCmdName(log), coreFilename});
    }

    private boolean runGdb(ServerProcess p, String target[])
    {
	String argv[] = new String[] {"gdb", "-batch", "-nx", target[0], target[1],
				      "-ex", "info inferiors", "-ex", "thread apply all bt"};
	BatchJob job = new BatchJob(argv);
	boolean worked = job.run();
	log.reportJobResults(job);
	failureReason = "(unknown)";
	if (!worked)
	{
	    failureReason = "gdb could not be run";
	    return false;
	}
	findFailureReason(job.getStderr());
	findFailureReason(job.getStdout());
	return (job.getExitCode() == 0) && parseBacktraces(p, job.getStdout());
    }

    /**
     * Keeps the first line in which gdb says that it could not attach or load.
     */
    private void findFailureReason(ArrayList lines)
    {
	for (int i = 0; i < lines.size() && failureReason.equals("(unknown)"); i++)
	{
	    String line = (String) lines.get(i);
	    if ((line.indexOf("ptrace:") != -1) || (line.indexOf("not a core dump") != -1)
		|| (line.indexOf("No such file or directory.") != -1)
		|| (line.indexOf("Could not attach") != -1)
		|| (line.indexOf("No such process") != -1)
		|| (line.indexOf("not in executable format") != -1))
	    {
		failureReason = line.trim();
	    }
	}
    }

    /**
     * Parses lines such as
     *   [Current thread is 1 (Thread 0x7f873bc7b740 (LWP 2151))]
     *   * 1    process 2151      1 (core)             /tmp/root/bin/httpd
     *   Thread 2 (Thread 0x7f873bc7a6c0 (LWP 2154) "httpd"):
     *   #0  0x00007f873bd4d545 in __GI___clock_nanosleep (clock_id=0, ...) at ...
     *   #1  main (argc=2, argv=0x7ffce3200af8) at httpd.c:48
     *   #2  <signal handler called>
     */
    private boolean parseBacktraces(ServerProcess p, ArrayList lines)
    {
	int currentThread = -1;
	ServerThread st = null;
	boolean gotThread = false;

	for (int lineno = 0; lineno < lines.size(); lineno++)
	{
	    String line = (String) lines.get(lineno);
	    try
	    {
		if (line.startsWith("[Current thread is "))
		{
		    currentThread = Integer.parseInt(
			new StringTokenizer(line.substring(19), " ").nextToken());
		}
		else if ((p.getPid() == 0) && line.startsWith("* ")
			 && (line.indexOf(" process ") != -1))
		{
		    p.setPid(Long.parseLong(new StringTokenizer(
			line.substring(line.indexOf(" process ") + 9), " ").nextToken()));
		}
		else if (line.startsWith("Thread "))
		{
		    st = new ServerThread();
		    st.setId(Integer.parseInt(
			new StringTokenizer(line.substring(7), " ").nextToken()));
		    int i = line.indexOf("(LWP ");
		    if (i != -1)
		    {
			st.setLwp(Integer.parseInt(
			    new StringTokenizer(line.substring(i + 5), ")").nextToken()));
		    }
		    else if ((i = line.indexOf("(process ")) != -1)
		    {
			st.setLwp(Integer.parseInt(
			    new StringTokenizer(line.substring(i + 9), " )").nextToken()));
		    }
		    if (st.getId() == currentThread)
		    {
			st.setCrashed();
		    }
		    p.add(st);
		    gotThread = true;
		}
		else if ((st != null) && line.startsWith("#"))
		{
		    st.addStackFrame(parseFrame(st, line));
		}
	    }
	    catch (Exception e)
	    {
		log.println("Warning! An error occurred parsing this line: " + line);
		log.println(e);
	    }
	}
	if (!gotThread)
	{
	    failureReason = "gdb showed no threads";
	}
	return gotThread;
    }

    private ServerStackFrame parseFrame(ServerThread st, String line)
    {
	ServerStackFrame ssf = new ServerStackFrame();
	StringTokenizer tok = new StringTokenizer(line, " ");
	tok.nextToken();  // the frame number
	String word = tok.nextToken();
	if (word.equals("<signal"))
	{
	    ssf.setEntryPointName("signal_handler_called");
	    st.setCrashed();
	    return ssf;
	}
	if (word.startsWith("0x"))
	{
	    ssf.setInstructionPtr(Long.parseLong(word.substring(2), 16));
	    tok.nextToken();  // "in"
	    word = tok.nextToken();
	}
	if (!word.equals("??"))
	{
	    ssf.setEntryPointName(word);
	}
	return ssf;
    }
}
