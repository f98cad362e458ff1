/*
 * Chooses one backtrace tool at construction, trying pstack, gdb, dbx and cdb in that order, and
 * forwards getBacktraces and getFailureReason to whichever tracer was created. available tests the
 * same conditions in the same order, so it agrees with what the constructor chooses. main opens a
 * log file, builds a ServerProcess for the id given as its argument, and prints the process
 * summary once backtraces load.
 */
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ServerBackTracer {
    /**
     * At most one of these four fields is non-null, set by the constructor; each delegating method
     * tests them in the same order.
     */
    private ServerPstackBackTracer pbt = null;
    private ServerGdbBackTracer dbt = null;
    private ServerDbxBackTracer dbxbt = null;
    private ServerCdbBackTracer cdbbt = null;

    static boolean available()
    {
	if (ServerPstackBackTracer.available()) {
	    return true;
	} else if (ServerGdbBackTracer.available()) {
	    return true;
	} else if (ServerDbxBackTracer.available()) {
	    return true;
	} else if (ServerCdbBackTracer.available()) {
	    return true;
	} else {
	    return false;
	}
    }
   
    /**
     * Creates only the first tracer whose tool is available; if none is, all fields stay null and
     * getBacktraces returns false.
     */
    public ServerBackTracer(ServerDocLog log)
    {
	if (ServerPstackBackTracer.available()) {
	    pbt = new ServerPstackBackTracer(log);
	} else if (ServerGdbBackTracer.available()) {
	    dbt = new ServerGdbBackTracer(log);
	} else if (ServerDbxBackTracer.available()) {
	    dbxbt = new ServerDbxBackTracer(log);
	} else if (ServerCdbBackTracer.available()) {
          cdbbt = new ServerCdbBackTracer(log);
        }
    }
    
    public boolean getBacktraces(ServerProcess process)
    {
	if (pbt != null) {
	    return pbt.getBacktraces(process);
	} else if (dbt != null) {
	    return dbt.getBacktraces(process);
	} else if (dbxbt != null) {
	    return dbxbt.getBacktraces(process);
	} else if (cdbbt != null) {
          return cdbbt.getBacktraces(process);
        } else {
	    /*
	     * This case will only be hit if ServerBackTracer is being used
	     * inconsistent with the value it returns from calling available().
	     */
	    return false;
	}
    }

    public boolean getBacktraces(ServerProcess process, String execName)
    {
	if (pbt != null) {
	    return pbt.getBacktraces(process, execName);
	} else if (dbt != null) {
	    return dbt.getBacktraces(process, execName);
	} else if (dbxbt != null) {
	    return dbxbt.getBacktraces(process, execName);
	} else if (cdbbt != null) {
          return cdbbt.getBacktraces(process, execName);
        } else {
	    /*
	     * This case will only be hit if ServerBackTracer is being used
	     * inconsistent with the value it returns from calling available().
	     */
	    return false;
	}
    }

    /**
     * Reports the chosen tracer's reason, or a fixed message when no tracer was created.
     */
    public String getFailureReason()
    {
	if (pbt != null) {
	    return pbt.getFailureReason();
	} else if (dbt != null) {
	    return dbt.getFailureReason();
	} else if (dbxbt != null) {
	    return dbxbt.getFailureReason();
	} else if (cdbbt != null) {
          return cdbbt.getFailureReason();
        } else {
	    return "no debugger was found";
	}
    }

    public static void main(String argv[])
    {
	final String outFilename = "ServerBackTracer.log";
	ServerDocLog log = null;
	try {
	    log = new ServerDocLog(
		new BufferedOutputStream(new FileOutputStream(outFilename)));
	} catch (FileNotFoundException e) {
	    System.err.println(e);
	    System.err.println("Log file " + outFilename + " could not be opened.");
	    e.printStackTrace();
	    System.exit(1);
	}

	ServerBackTracer tracer = new ServerBackTracer(log);

	if (!available()) {
	    System.err.println("No backtrace tool is implemented on this platform.");
	    System.exit(1);
	}

	if (argv.length != 1) {
	    System.err.println("Usage: java ServerBackTracer pid");
	    System.exit(1);
	}

	// Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal, so "0x1F" names process
	// 31.
	int processId = Integer.decode(argv[0]).intValue();
	ServerProcess process = new ServerProcess(processId);

	if (!tracer.getBacktraces(process)) {
	    System.err.println("Fatal error: backtraces could not be loaded");
	    System.err.println("Reason: " + tracer.getFailureReason());
	    System.exit(1);
	}

	// Reached only when backtraces loaded; on failure the program has already exited with the
	// tracer's reason.
	System.out.println(process.summarize());
    }
}
