/*
 * Collects stack traces for a running process or a core file by running pstack, logs them along
 * with a pmap memory map, and parses pstack's text into ServerThread and ServerStackFrame objects
 * added to a ServerProcess. For core files pflags is also run, and findCrasher turns its output
 * into a set of lwp numbers that parseBacktraces uses to mark crashed threads; a running process
 * gets an empty set. After parsing, ihsCrashFilter may clear one crashed flag. A main method
 * drives the same steps from the command line and prints the summary.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 *  ServerPstackBackTracer defines methods to retrieve, store, and analyze
 *  stack traces using the pstack command.
 */

public class ServerPstackBackTracer
{
    /**
     * Receives logged commands, job results and parse warnings.
     */
    private ServerDocLog log;
    /**
     * True only where Platform reports pstack as present; main exits early otherwise.
     */
    static boolean available()
    {
	return Platform.hasPstack;
    }

    public String getFailureReason()
    {
        // The same fixed text is returned whatever happened.
        return "(unknown)";
    }

    public ServerPstackBackTracer(ServerDocLog log)
    {
        this.log = log;
    }

    /**
     * If a crashed thread looks like an IHS worker waiting in the
     * pod check read, and another crashed thread follows it, the IHS
     * worker is no longer marked as crashed.
     */
    private void ihsCrashFilter(ServerProcess p)
    {
        // The first crashed thread whose address-form trace contains the pod-check read marker;
        // crashed threads before it that lack the marker are passed over.
        ServerThread popularCrasher = null;
        Iterator t = p.getThreads().iterator();
        
	while (t.hasNext())
        {
            ServerThread nextThread = (ServerThread) t.next();
            if (nextThread.isCrashed())
            {
		if (popularCrasher == null)
		{
		    String btString = nextThread.getBackTrace().toString(true);
		    if (btString.indexOf("read<ap_mpm_pod_check<") != -1)
		    {
			// a web server thread waiting in the pod check.
			popularCrasher = nextThread;
		    }
		}
		else
		{
		    // Another thread looks like a crasher as well, so the
		    // waiting web server thread is not the one.
		    popularCrasher.setCrashed(false);
		    // Only the marked thread is cleared and the scan stops, so at most one flag changes
		    // per call; if the marker thread is the last crashed one it keeps its flag.
		    return;
		}
	    }
        }
    }

    /** 
     *  parse a string containing stack traces to create a list of ServerThread
     *  objects sharing the same ServerStackFrame elements as this backtracer's
     *  cache.
     */
    private boolean parseBacktraces(ServerProcess p, BatchJob job, HashMap crashers)
    {
        // Each element is one pstack output line; the first is read unconditionally as the process
        // heading.
        ArrayList stack = job.getStdout();

        int lineno = 0;
        int i;
        String line;
        ServerStackFrame ssf = null;
        ServerThread st = null;
        int beg=0;
        int j;
	int numThreads = 0;
        ServerThread suspectThread = null;
        
        line = (String) stack.get(lineno);
        lineno++;

        /*
         * extract the process id from "core 'imghttpd.core' of 14178:"
         */
        if ((p.getPid() == 0) && (line.length() > 4) && 
            (line.substring(0, 4).equals("core")))
        {
            // The pid is read only when the process has none yet and the first line starts with
            // core. Text after " of " is cut at the first colon, so "of 14178:" yields 14178.
            int ofLine = line.indexOf(" of ");
            if (ofLine != -1)
            {
                StringTokenizer st1 =
                    new StringTokenizer(line.substring(ofLine + 4), ":");
                p.setPid(Long.parseLong(st1.nextToken()));
            }    
        }

        // A line starting with a dash begins a new thread; any other line is a frame of the
        // current thread. Each thread is added to the process when the next header arrives, and
        // the last one after the loop.
        while (lineno < stack.size())
        {
	    line = (String) stack.get(lineno);
	    lineno++;

            if ((line.charAt(0) == '-'))
            {
                if (st != null)
                {
		    p.add(st);
		    st = null;
                }
		// Counts headers seen; it is checked only after the loop and does not affect the result.
		numThreads++;
		// starting a new thread  (or a backtrace)
                st = new ServerThread();

		// get the LWP and thread ids

		/*
		 * we have something like 
		 * -----------------  thread# 1  lwp# 1  --------------------
		 */

		i = line.indexOf("lwp# ");
		// The number runs from just past the label to the next space; the scan starts one
		// character in, so at least one digit is assumed. In "thread# 1  lwp# 1" both ids come out
		// as 1, parsed in base 10.
		if (i != -1)
		{
		    i = i + 5;  // skip beyond "lwp# "
		    int lwpEnd;
		    for (lwpEnd = i+1; line.charAt(lwpEnd) != ' '; lwpEnd++) ;
		    st.setLwp(Integer.parseInt(line.substring(i, lwpEnd), 10));
		}

		i = line.indexOf("thread# ");
		if (i != -1)
		{
		    i = i + 8; // skip beyond "thread# "
		    int threadEnd;
		    for (threadEnd = i+1; line.charAt(threadEnd) != ' '; threadEnd++) ;
		    st.setId(Integer.parseInt(line.substring(i, threadEnd), 10));
		}

                // remember the thread whose lwp was flagged as a crasher.
                if (crashers.get(Integer.toString(st.getLwp())) != null) 
                {
                    // Only the latest flagged header is kept; a later flagged thread replaces an
                    // earlier one.
                    suspectThread = st;
                }
		// The header line holds no frame, so the next line is read here and parsed below as that
		// thread's first frame.
		line = (String)stack.get(lineno);
		lineno++;
            }
	    else if (st == null)
	    {
		// No thread header precedes the frames, so the output
		// describes a single thread; use 1 for its ids.
		st = new ServerThread(1, 1, 1);
		// Lwp 1 is looked up in the pflags set, so this single thread is marked crashed when lwp 1
		// was flagged.
		if (crashers.get(Integer.toString(st.getLwp())) != null) 
		{
		    st.setCrashed();
		}
	    }

            // parse a line and create a stack frame for that line
            // of the stack trace.
            ssf = new ServerStackFrame();
            // A signal handler line becomes a frame named signal_handler_called at address 0 and
            // marks its thread crashed. Clearing suspectThread lets this override the pflags
            // guess, though a flagged header seen later sets it again.
            if (line.indexOf("called from signal handler") != -1)
            {
                ssf.setEntryPointName("signal_handler_called");
                ssf.setInstructionPtr(0);
                st.setCrashed();
                // the thread in the signal handler is the crasher, so
                // the thread flagged by pflags is no longer needed.
                suspectThread = null;
            }
            else
            {
                try
                {                   
                    // Worked example: for the frame line "  0001a2b4 main     (1, 2) + 6c", the
                    // first hex word gives instruction pointer 0x1a2b4, the name is main, the
                    // parenthesised arguments are skipped, and the offset 6c is read as 108.
                    i = 0;
                    while ((line.charAt(i) == ' ') || (line.charAt(i) == '\t'))
                    {
                        i++;
                    }
                    // Zombie is recognised only at the first non-blank position; continue adds no
                    // frame for that line.
                    if (line.indexOf("** zombie") == i)
		    {
			// a zombie line carries no stack frame.
                        st.setZombie(true);
			continue;
		    }

                    beg = i;

                    // up to the next blank
                    while (line.charAt(i) != ' ')
                    {
                        i++;
                    }
                    ssf.setInstructionPtr(
                            Long.parseLong(line.substring(beg, i), 16));
                    // skip following spaces
                    while (line.charAt(i) == ' ')
                    {
                        i++;
                    }
                    
                    beg = i;
                    
                    // the name ends at the next space or opening paren.
                    while ((line.charAt(i) != ' ') && (line.charAt(i) != '('))
                    {
                        i++;
                    }
                    
                    ssf.setEntryPointName(line.substring(beg, i));
                    // skip to opening paren
                    while (line.charAt(i) != '(')
                    {
                        i++;
                    }
                    // and skip the arguments.
                    while (line.charAt(i) != ')')
                    {
                        i++;
                    }
                    i++;
                    // and skip blanks if any.
                    while ((i < line.length()) && (line.charAt(i) == ' '))
                    {
                        i++;
                    }
                    
                    // looking for "+ 6c"
                    if ((i < line.length()) && (line.charAt(i) == '+'))
                    {
                        i++;
                        while ((i < line.length()) && (line.charAt(i) == ' '))
                        {
                            i++;
                        }
                        beg = i;
                        if (i < line.length())
                        {
                            j = 0;
                            // The offset ends at a comma or the end of the line, leaving any
                            // following text for the exit-value check below.
                            while ((i + j < line.length()) &&
                                   (line.charAt(i + j) != ','))
                            {
                                j++;
                            }
                            ssf.setEntryPointOffset(
                                    Integer.parseInt(line.substring(beg, beg + j), 16));
                            i += j;
                        }
                    }
                    
                    // A trailing exit value marks the thread exited, which keeps it out of
                    // ServerProcess.summarize; the value is parsed in base 16 starting two
                    // characters past the 15-character marker.
                    if ((i < line.length()) && (line.charAt(i) == ',') &&
                        (line.substring(i, i+15).equals(", exit value = ")))
                    {
                        st.setExited(true);
                        st.setExitValue(Integer.parseInt(line.substring(i+17), 16));
                    }

                } catch (Exception e)
                {
                    // Any parse exception, including running off the end of a malformed line,
                    // drops only this line's frame; parsing goes on with the next line.
                    log.println("Warning! An error occurred parsing this line: " +
                            line);
                    log.println(e);
                    ssf = null;
                }
            }
            if (ssf != null)
            {
		st.addStackFrame(ssf);
            }
        }

        // Adds the last thread, which has no following header to trigger its add.
        if (st != null)
        {
        	p.add(st);
        }
        if (numThreads == 0)
        {
            // no thread headers were found; go on anyway.
        }
        // The flagged thread is marked only now, after all lines, and only if no signal handler
        // line followed its header.
        if (suspectThread != null)
        {
	    suspectThread.setCrashed();
        }

        // Runs after all crash marking so it sees the final set of crashed threads.
        ihsCrashFilter(p);

        // Reaching the end always reports success, even if some lines failed to parse.
        return true;
    }

    private void saveMemoryMap(String pid)
    {
	/*
	 * capture the memory map in the log along with the stack traces.
	 */
	String cmd = "pmap " + pid;
	// The pmap output is only logged; its result is ignored and does not stop the pstack run.
	log.runCommand(cmd);
    }
	
    // 
    // get the back traces for a RUNNING process
    // 
    public boolean getBacktraces(ServerProcess p)
    {
        saveMemoryMap(String.valueOf(p.getPid()));
	
	// use pstack to get the stack traces
	String cmd = "pstack " + p.getPid();
	BatchJob job = new BatchJob(cmd);
	boolean worked = job.run();
	/*
	 * may as well let the user know what we're doing.
	 */
	log.reportJobResults(job);

	// A failed run or a nonzero pstack exit returns false with no threads added.
	if ((worked == true) && (job.getExitCode() == 0)) {

	    // no crasher information is available for a running process.
	    HashMap emptyMap = new HashMap();
	    // With an empty set, crash marks come only from signal handler lines, and the pod-check
	    // filter may then clear one.
	    return parseBacktraces(p, job, emptyMap);
	}
	else {
	    return false;
	}
    }

    /*
     *  Return a HashMap containing lwp's which we believe were involved in the
     *  crash.  (The key of each entry is the lwp, expressed as a string.)
     */
    private HashMap findCrasher(BatchJob job)
    {
	// try to find the crashing thread.  The
        // lines in question look like:
        // /8:     FLTBOUNDS [ lp: 0x22bc ]
        // /9:  sigs = 0020, 0000, 0000, 0000

	int lwpNum = -1;
        // The returned map acts as a set: keys are lwp numbers as decimal strings, values are
        // empty strings, and repeats collapse into one entry.
        ArrayList stdout = job.getStdout();
	// lwpNum stays -1 until the first slash line, so signal and pending lines before it are
	// ignored.
	int lineNumber = 0;
	HashMap hm = new HashMap();

	while (lineNumber < stdout.size()) {
	    // The slash is looked for from the second character on, after any spaces, so a line with
	    // its slash in the first column is not read as an lwp line.
	    int lineOffset = 1;
	    String nextLine = (String)stdout.get(lineNumber);
	    lineNumber++;
	    while ( (lineOffset < nextLine.length() ) &&
			    (nextLine.charAt(lineOffset) == ' ')) {
		lineOffset++;
	    }
	    if ((lineOffset < nextLine.length()) &&
		    (nextLine.charAt(lineOffset) == '/')) {
		// we got a lwp number.
		StringTokenizer st = new StringTokenizer(nextLine.substring(lineOffset+1), ":");
		// The number before the first colon becomes the current lwp, and later lines are credited
		// to it until the next slash line; a PR_PCINVAL mention on the slash line itself also
		// flags it.
		lwpNum = Integer.parseInt(st.nextToken());
		if (nextLine.indexOf("PR_PCINVAL") != -1) {
		    hm.put((Integer.toString(lwpNum)), "");
		}
	    } else if ((lwpNum != -1) && (nextLine.indexOf("cursig = SIG") != -1)) {
		// the current lwp has a signal pending; mark it as a crasher.
		hm.put(Integer.toString(lwpNum), "");
	    } else if ((lwpNum != -1) &&
		    (nextLine.indexOf("lwppend = 0x00000400") != -1)) {
		hm.put(Integer.toString(lwpNum), "");
	    }
	}
	return hm;
    }

    //
    // get the backtraces for a core file.
    //
    public boolean getBacktraces(ServerProcess p, String coreFilename)
    {
        saveMemoryMap(coreFilename);
        String cmd = "pstack " + coreFilename;
	// make the job
	BatchJob job = new BatchJob(cmd);
	job.run();
	// record that we ran.
	log.reportJobResults(job);

	// pflags runs only when pstack succeeded, and its own failure falls back to an empty set
	// rather than failing the whole call.
	if ((job.ranOk()) && (job.getExitCode() == 0)) {

	    // run pflags on the core to find the crashing lwps.
	    BatchJob pflags = new BatchJob("pflags " + coreFilename);
	    pflags.run();
	    log.reportJobResults(pflags);
	    HashMap crashers = null;

	    if ((pflags.ranOk()) && (pflags.getExitCode() == 0)) {
		crashers = findCrasher(pflags);
	    } else {
		crashers = new HashMap();
	    }
	    return parseBacktraces(p, job, crashers);
	}
	else {
	    return false;
	}
    }

    //
    // command-line version
    //
    public static void main(String[] argv)
    {
        ServerDocLog sdl = new ServerDocLog();
        ServerPstackBackTracer sbt = new ServerPstackBackTracer(sdl);
        boolean isPid;
        int pid;

        if (! ServerPstackBackTracer.available())
        {
            System.err.println("The pstack-based backtracer is not implemented on this platform.");
            System.exit(1);
        }

        if (argv.length != 1)
        {
            System.err.println("Usage: java ServerPstackBackTracer pid|corefile");
            System.exit(1);
        }

        try
        {
            // Integer.decode accepts decimal, 0x hex or leading-0 octal; anything it rejects is
            // treated as a core file path.
            pid = Integer.decode(argv[0]).intValue();
            isPid = true;
        } catch (NumberFormatException e)
        {
            isPid = false;
            pid = -1;
        }

        if (isPid)
        {
            // you gave us a pid
            ServerProcess p = new ServerProcess(pid);
            if (! sbt.getBacktraces(p))
            {
                System.err.println("backtraces could not be retrieved");
            }
            System.out.println(p.summarize());
        }
        else
        {
            // you gave us a corefile
            ServerProcess p = new ServerProcess();
            if (! sbt.getBacktraces(p, argv[0]))
            {
                System.err.println("backtraces could not be retrieved");
            }
            System.out.print(p.summarize());
	    // Only the core-file branch reports the crashing thread; the running-process branch has no
	    // pflags data and prints just the summary.
	    ServerThread crashingThread = p.getCrashingThread();
	    if (crashingThread != null)
	    {
		System.out.println();
		System.out.println("Information about the thread which "+
				   "crashed:");
		System.out.print(crashingThread);
	    }
	    else
	    {
		System.out.println("The crashing thread could not be "+
				   "determined automatically.");
	    }
		    
        }
    }

}
