/*
 * Represents one server process by its pid and the threads parsed from its stack traces, and runs
 * shell tools to probe it. Threads arrive through add, either directly or from a ServerBackTracer
 * that loadBacktraces creates once and keeps. They are read back through summarize, toString or
 * getCrashingThread. The probing and report methods build ps, kill, pldd, pfiles or lsof command
 * lines from the pid and run them through BatchJob or the ServerDocLog, so tool output lands in
 * the log. A pid of 0 stands for a process whose id is not yet known.
 */
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ServerProcess
{
    /**
     * Threads in the order they were added; numThreads is raised only by add, so the two agree
     * unless the list returned by getThreads is changed directly.
     */
    private ArrayList threads = new ArrayList();
    private int numThreads = 0;
    private long pid;

    /**
     * Created on the first loadBacktraces call and never reset, so a failed load is not retried;
     * couldLoadBacktraces keeps that first result.
     */
    private ServerBackTracer bt = null;
    private boolean couldLoadBacktraces = false;

    /**
     * Set by setCmdName or by the first successful ps lookup in getCmdName.
     */
    private String cmdName = null;

    ServerProcess(long pid)
    {
	setPid(pid);
    }

    /**
     * Leaves pid at 0, which heading reports as an unknown id; a pstack parse of a core file can
     * fill it in later.
     */
    ServerProcess()
    {
    }

    ArrayList getThreads()
    {
	return threads;
    }

    boolean SIGCONT(ServerDocLog log)
    {
	// Returns runCommand's result unchanged, after logging an error when it is false.
	boolean rc = log.runCommand("kill -CONT " + getPid());

	if (!rc)
	{
	    log.println("Error: We failed to wake up the process.");
	}

	return rc;
    }

    void setCmdName (String cmdName)
    {
	this.cmdName = cmdName;
    }

    String getCmdName(ServerDocLog log)
    {
	// A cached name skips the ps call entirely; a null result below is not cached, so a later call
	// runs ps again.
	if (cmdName != null)
	{
	    return cmdName;
	}

	/*
	 * We need to get the command name.
	 */
	String cmd = "ps " + Platform.psCmdOpts + " -p " + getPid();
	BatchJob job = new BatchJob(cmd);
	job.setEnvvars(Platform.psEnvvars);
	boolean worked = job.run();
	/*
	 * may as well let the user know what we're doing.
	 */
	log.reportJobResults(job);

	// Exactly two output lines are expected, a header and the row for this pid, and the name is
	// the first space-separated token of the second line. Any other line count, a failed run or a
	// nonzero exit gives null.
	if ((worked == true) && (job.getExitCode() == 0)
	    && (job.getStdout().size() == 2))
	{
	    cmdName = new StringTokenizer((String)job.getStdout().get(1), " ").nextToken();
	    return cmdName;
	}
	else
	{
	    log.println("Error: can't retrieve command for process "+
				getPid() + " via ps command");
	    return null;
	}
    }

    /**
     * Retrieve backtraces, if possible.  Return true if we could get the
     * backtraces, false if we couldn't.  Note that if backtraces for this
     * process have already been loaded we don't have to re-retrieve them.
     */
    public boolean loadBacktraces(ServerDocLog log)
    {
	// Testing bt rather than couldLoadBacktraces means a failed first attempt is returned again on
	// later calls without rerunning the tracer.
	if (bt == null) 
	{
	    bt = new ServerBackTracer(log);
	    couldLoadBacktraces = bt.getBacktraces(this);
	}
	return (couldLoadBacktraces);
    }


    
    /**
     * Determine whether a process is still alive or not.
     */
    public boolean isAlive(ServerDocLog log)
    {
	// On Win32 liveness is judged by whether backtraces can be loaded, and since that result is
	// cached, later calls return the first answer even if the process has since exited.
	if (Platform.isWin32)
	{
	    return loadBacktraces(log);
	}
 	BatchJob jb = new BatchJob("ps -p " +getPid());
 	jb.run();
 	log.reportJobResults(jb);
 
 	// A zero exit from ps -p is taken as the process existing; a job that failed to run counts as
 	// not alive.
 	return ((jb.ranOk()) && (jb.getExitCode() == 0));
    }

    /**
     * Determine whether we can probe the process.  Return true if
     * we can, otherwise return false.
     */
    public boolean isAccessible(ServerDocLog log)
    {
	if (Platform.isWin32)
	{
	    return loadBacktraces(log);
	}
	// kill -0 sends no signal, so a zero exit means only that the process exists and this user may
	// signal it.
	BatchJob jb = new BatchJob("kill -0 " +pid);
	jb.run();
	log.reportJobResults(jb);

	return ((jb.ranOk()) && (jb.getExitCode() == 0));
    }



    /**
     * Dump the loaded libraries for the process.
     */ 
    public void reportLoadedLibraries(ServerDocLog log, PrintStream out)
    {
	out.println("Saving loaded libraries for process " + getPid() +
			   " to the log");
	String cmd;

	// The tool's output goes to the log through runCommand; out only gets status lines. Solaris
	// uses pldd, other platforms lsof when Platform.hasLsof is set, and with neither the method
	// returns after a note.
	if (Platform.isSolaris)
	{
	    cmd = "pldd " + getPid();
	}
	else if (Platform.hasLsof)
	{
	    cmd = "lsof -n -P -p " + getPid();
	}
	else
	{
	    out.println("  (no tool to retrieve that information; "+
				       "please install lsof)");
	    return;
	}

	if (log.runCommand(cmd) == false)
	{
	    out.println("  (operation failed; see the log)");
	}

    }

    /**
     * Dump a list of all of the open file handles in for the process.
     */ 
    public void reportOpenFiles(ServerDocLog log, PrintStream out)
    {
	out.println("Saving open file descriptors for process " + getPid() +
			   " to the log");
	
	String cmd;

	// Same tool choice as reportLoadedLibraries with pfiles in place of pldd; the lsof per-process
	// listing serves both reports.
	if (Platform.isSolaris)
	{
	    cmd = "pfiles " + getPid();
	}
	else if (Platform.hasLsof)
	{
	    cmd = "lsof -n -P -p " + getPid();
	}
	else
	{
	    out.println("  (no tool to retrieve that information; "+
				       "please install lsof)");
	    return;
	}

	if (log.runCommand(cmd) == false)
	{
	    out.println("  (operation failed; see the log)");
	}
    }

    /**
     * Write a heading line which identifies this process to the buffer.
     */ 
    private void heading(StringBuffer out)
    {
	// 0 is the default pid left by the no-argument constructor, so it is shown as unknown rather
	// than as a real id.
	if (getPid() != 0)
	{
	    out.append("Process " + getPid() + "\n");
	}
	else
	{
	    out.append("Process with unknown id\n");
	}
    }

    /**
     * Returns a reference to the thread corresponding to the signal
     * (or whatever threw the process into crash mode - it might be 
     * debugger requested dump).  If there is no such thread, or we 
     * can't identify it, return null.
     */
    public ServerThread getCrashingThread()
    {
	// If several threads are flagged, the first one in list order is returned.
	Iterator i = threads.iterator();
	while (i.hasNext())
	{
	    ServerThread nextThread = (ServerThread) i.next();
	    if (nextThread.isCrashed())
	    {
		return nextThread;
	    }
	}
	return null;
    }

    /**
     * Returns a summary of a ServerProcess as a string.  The summary
     * includes unique stack traces for each thread, with the number
     * of threads sharing each one.
     */
    public String summarize()
    {
	StringBuffer buf = new StringBuffer("");     
	Iterator i = threads.iterator();
	Map stackTraces = new HashMap();
	Map.Entry trace;
	Integer numTraces;
	String traceAsString;
	// Passed to ServerBackTrace.toString so each trace is keyed by its address form; threads whose
	// keys match are counted as one trace.
	final boolean numAsAddresses = true;

	heading(buf);
	if (! i.hasNext())
	{
	    // there are no threads!  No stack traces available.
	    buf.append("  (no further information available)\n");
	    return new String(buf);
	}

	while (i.hasNext())
	{
	    /*
	     * For these purposes, ignore dead threads - we just want
	     * to see the stacks where the process failed, not where
	     * everything overall was stopped.
	     */ 
	    ServerThread nextThread = (ServerThread) i.next();
	    if (nextThread.isExited())
	    {
		continue;
	    }
	    // Threads with no backtrace or an empty one are skipped, so if every thread is exited or
	    // frameless only the heading is printed.
	    ServerBackTrace bt = nextThread.getBackTrace();
	    if (bt != null && bt.size() != 0)
	    {
		// For example, three live threads whose traces render to the same string give one map
		// entry with count 3, printed as 3 threads followed by the trace.
		traceAsString = bt.toString(numAsAddresses);
		numTraces = (Integer) stackTraces.get(traceAsString);
		if (numTraces == null)
		{
		    // first occurrence of this back trace
		    stackTraces.put(traceAsString, new Integer(1));
		}
		else
		{
		    // add one to the number of occurrences.
		    stackTraces.put(traceAsString, 
			    new Integer(numTraces.intValue() + 1));
		}
	    }
	}

	// now print out the stack traces that we found.
       
	i = stackTraces.entrySet().iterator();
        // HashMap iteration order is unspecified, so the trace groups print in no guaranteed
        // order.
        while (i.hasNext())
	{
	    trace = (Map.Entry) i.next();
            numTraces = (Integer) trace.getValue();
            buf.append(numTraces);
            buf.append(" thread");
            // A count of 1 keeps the singular, giving 1 thread: versus 2 threads:.
            if (numTraces.intValue() > 1)
            {
                buf.append("s");
            }
	    buf.append(": " + trace.getKey());

            buf.append("\n");
            // Each distinct trace string is handed to BacktraceAnalyzer with false as the second
            // argument; a non-null description is added on its own indented line.
            String description =
                new BacktraceAnalyzer( (String) trace.getKey(),
                                       false ).getDescription();
            if (description != null)
            {
            	buf.append("    (" + description + ")");
		buf.append("\n");
            }
	}
	return new String(buf);
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer("");   

	heading(buf);
	// The count comes from numThreads, so a process with no added threads prints only the heading.
	if (numThreads != 0)
	{
	    // print out lines about each thread.
	    buf.append(numThreads + " threads\n");
	    Iterator i = threads.iterator();

	    while (i.hasNext())
	    {
		ServerThread thread = (ServerThread) i.next();
		buf.append(thread + "\n");
	    }
	}

	return new String(buf);
    }


    // adds a thread to the ServerProcess
    boolean add(ServerThread newThread)
    {
	// ArrayList.add always returns true, so every call in practice increments numThreads.
	boolean rc = threads.add(newThread);
	if (rc == true)
	{
	    numThreads++;
	}
	return rc;
    }



    void setPid(long newpid)
    {
	pid = newpid;
    }
    long getPid()
    {
	return pid;
    }
}
