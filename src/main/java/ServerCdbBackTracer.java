/*
 * Collects thread backtraces through the cdb debugger by running it as a BatchJob against a
 * process id and echoing its output. getBacktraces creates the ServerDoc.tmp command file and logs
 * its contents, runs the debugger, records the job results in the shared ServerDocLog, then prints
 * each stdout line.
 */
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class ServerCdbBackTracer {
    ServerDocLog log;

    /**
     * True when the Platform probe at class load found cdb.
     */
    static boolean available()
    {
	return Platform.hasCdb;
    }

    public
    String getFailureReason()
    {
	return "(unknown)";
    }
    
    public ServerCdbBackTracer(ServerDocLog log)
    {
	this.log = log;
    }

    /**
     * Opens a buffered PrintStream on the named file; failure to create it ends the program, so
     * callers never receive null.
     */
    private static PrintStream createCmdFile(String dbgFilename)
    {
	PrintStream dbgFile = null;

	try {
	    dbgFile = new PrintStream(
		new BufferedOutputStream(
		    new FileOutputStream(dbgFilename)));
	} catch (FileNotFoundException e) {
	    System.err.println(
		"Fatal error: The cdb batch file could not be created.");
	    System.err.println("  " + e);
	    System.exit(1);
	}

	return dbgFile;
    }

    /**
     * Builds a stack frame from one line: the function name is the text before the first '(', and
     * the instruction pointer is the hex after ") at 0x", or -1 when that marker is absent. E.g.
     * "foo(int) at 0x1a2b" gives name foo and pc 6699. A line without '(' ends in an index
     * exception.
     */
    ServerStackFrame parseCdbStackFrame(String s)
    {
	int p = 0;
	while (s.charAt(p) != '(') {
	    ++p;
	}
	
	String funcName = s.substring(0, p);
	long pc;

	int q = s.indexOf(") at 0x");
	if (q == -1) {
	    pc = -1;
	} else {
	    pc = Long.parseLong(s.substring(q + 7), 16);
	}

	ServerStackFrame sf = new ServerStackFrame();
	sf.setInstructionPtr(pc);
	sf.setEntryPointName(funcName);
	return sf;
    }

    /**
     * Runs cdb attached to the process id with the -c commands and logs the job results whether or
     * not it succeeded. It returns false only when the run fails; otherwise every stdout line is
     * echoed to System.out and true is returned.
     */
    public boolean getBacktraces(ServerProcess process)
    {
	String dbgFilename = "ServerDoc.tmp";

	String cmdStr =
	    "cdb" +
	    " -c " + "~*kb;Q" + " -p " + process.getPid();
	
	PrintStream dbgFile = createCmdFile(dbgFilename);
	dbgFile.close();

	log.showFileContents(dbgFilename);

	BatchJob cmd = new BatchJob(cmdStr);

	boolean run = cmd.run();
	log.reportJobResults(cmd);

	if (!run) {
	    return false;
	}

	ArrayList out = cmd.getStdout();

	int si = 0;

	while (si < out.size()) {
	    String line = (String) out.get(si++);

	    System.out.println(line);
	}

	return true;
    }

    public boolean
    getBacktraces(ServerProcess process, String imageName)
    {
	return false;
    }
}
