/*
 * Collects thread backtraces through AIX's dbx in batch, from a command file: "dbx -a <pid>"
 * attaches to a running process (and the command file's detach leaves it running), "dbx
 * <executable> <core>" loads a core. A first run lists the threads with "thread"; then one run per
 * thread selects it with "thread current N" and prints its frames with "where". The frames, one
 * a line as "name(args) at 0xaddr" or "name(args), line N in "file"", are parsed with the frame
 * parser that ServerCdbBackTracer shares. For a core, the current thread ('>') took the signal
 * and is marked crashed.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ServerDbxBackTracer
{
    private ServerDocLog log;

    /**
     * Why the last getBacktraces failed, as dbx said it.
     */
    private String failureReason = "(unknown)";

    static boolean available()
    {
	return Platform.hasDbx;
    }

    public ServerDbxBackTracer(ServerDocLog log)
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
	return getBacktraces(p, new String[] {"-a", String.valueOf(p.getPid())}, "detach", false);
    }

    //
    // get the backtraces for a core file.
    //
    public boolean getBacktraces(ServerProcess p, String coreFilename)
    {
	return getBacktraces(p, new String[] {p.getCmdName(log), coreFilename}, "quit", true);
    }

    private boolean getBacktraces(ServerProcess p, String target[], String lastCmd,
				  boolean isCore)
    {
	failureReason = "(unknown)";
	ArrayList rows = runDbx(target, "thread\n" + lastCmd);
	if (rows == null)
	{
	    return false;
	}

	ServerCdbBackTracer frameParser = new ServerCdbBackTracer(log);
	boolean gotThread = false;
	for (int i = 0; i < rows.size(); i++)
	{
	    // a row looks like ">$t1     run     running   2151     u   no   pro  main"
	    String row = ((String) rows.get(i)).trim();
	    boolean current = row.startsWith(">");
	    if (current || row.startsWith("*"))
	    {
		row = row.substring(1);
	    }
	    if (!row.startsWith("$t"))
	    {
		continue;
	    }
	    StringTokenizer tok = new StringTokenizer(row.substring(2));
	    ServerThread st = new ServerThread();
	    st.setId(Integer.parseInt(tok.nextToken()));
	    while (tok.hasMoreTokens())
	    {
		// the kernel thread id is the first all-digit column.
		String word = tok.nextToken();
		if (word.matches("[0-9]+"))
		{
		    st.setLwp(Integer.parseInt(word));
		    break;
		}
	    }
	    if (isCore && current)
	    {
		st.setCrashed();
	    }

	    ArrayList frames = runDbx(target, "thread current " + st.getId() + "\nwhere\n" + lastCmd);
	    for (int j = 0; (frames != null) && (j < frames.size()); j++)
	    {
		String line = (String) frames.get(j);
		if ((line.indexOf('(') > 0) && ((line.indexOf(") at 0x") != -1)
						|| (line.indexOf("), line ") != -1)))
		{
		    ServerStackFrame ssf = frameParser.parseCdbStackFrame(line.trim());
		    if (ssf.getInstructionPtr() == -1)
		    {
			ssf.setInstructionPtr(0);
		    }
		    st.addStackFrame(ssf);
		}
	    }
	    p.add(st);
	    gotThread = true;
	}
	if (!gotThread && failureReason.equals("(unknown)"))
	{
	    failureReason = "dbx showed no threads";
	}
	return gotThread;
    }

    /**
     * Runs dbx on the target with the commands from a command file; returns its output lines,
     * or null where it could not run or failed.
     */
    private ArrayList runDbx(String target[], String commands)
    {
	File cmdFile;
	try
	{
	    cmdFile = File.createTempFile("ServerDoc", ".dbx");
	    PrintStream out = new PrintStream(new FileOutputStream(cmdFile));
	    out.println(commands);
	    out.close();
	}
	catch (IOException e)
	{
	    failureReason = "the dbx command file could not be created: " + e;
	    return null;
	}
	log.showFileContents(cmdFile.getPath());

	BatchJob job = new BatchJob(new String[] {"dbx", "-c", cmdFile.getPath(),
						  target[0], target[1]});
	boolean worked = job.run();
	log.reportJobResults(job);
	cmdFile.delete();

	ArrayList lines = new ArrayList(job.getStdout());
	lines.addAll(job.getStderr());
	for (int i = 0; i < lines.size(); i++)
	{
	    if (((String) lines.get(i)).indexOf("not a fullcore") != -1)
	    {
		failureReason = "Core dump is not a full core dump (check AIX \"full core\" settings)";
	    }
	}
	if (!worked || (job.getExitCode() != 0))
	{
	    if (failureReason.equals("(unknown)") && (lines.size() != 0))
	    {
		failureReason = ((String) lines.get(lines.size() - 1)).trim();
	    }
	    return null;
	}
	return job.getStdout();
    }
}
