/*
 * The web server's processes: a parent and its children, found in one ps listing of every
 * process. A parent pid of -1 stands for a parent that has exited and left its children behind;
 * then every process whose command name is httpd is kept. build runs ps through a BatchJob
 * recorded in the log and fills the list with ServerProcess objects whose command names are set.
 */
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ServerProcessList
{
    private ServerDocLog log;
    private PrintStream report;
    private long parentPid;
    private boolean includeParent;
    private ArrayList processes = new ArrayList();

    public ServerProcessList(ServerDocLog log, PrintStream report, long parentPid,
			     boolean includeParent)
    {
	this.log = log;
	this.report = report;
	this.parentPid = parentPid;
	this.includeParent = includeParent;
    }

    /**
     * Returns false only when ps could not run or failed.
     */
    public boolean build()
    {
	BatchJob job = new BatchJob("ps -e -o pid,ppid,comm");
	job.setEnvvars(Platform.psEnvvars);
	boolean worked = job.run();
	log.reportJobResults(job);
	if (!worked || (job.getExitCode() != 0))
	{
	    report.println("The process list could not be retrieved with ps; see the log.");
	    return false;
	}

	ArrayList lines = job.getStdout();
	// the first line is the heading.
	for (int lineno = 1; lineno < lines.size(); lineno++)
	{
	    StringTokenizer st = new StringTokenizer((String) lines.get(lineno));
	    if (st.countTokens() < 3)
	    {
		continue;
	    }
	    long pid = Long.parseLong(st.nextToken());
	    long ppid = Long.parseLong(st.nextToken());
	    String cmdName = st.nextToken("").trim();
	    boolean keep;
	    if (parentPid == -1)
	    {
		keep = new File(cmdName).getName().equals("httpd");
	    }
	    else
	    {
		keep = (ppid == parentPid) || (includeParent && (pid == parentPid));
	    }
	    if (keep)
	    {
		ServerProcess p = new ServerProcess(pid);
		p.setCmdName(cmdName);
		if (pid == parentPid)
		{
		    processes.add(0, p);
		}
		else
		{
		    processes.add(p);
		}
	    }
	}
	return true;
    }

    public int size()
    {
	return processes.size();
    }

    public ArrayList getProcesses()
    {
	return processes;
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < processes.size(); i++)
	{
	    ServerProcess p = (ServerProcess) processes.get(i);
	    buf.append(p.getPid() + " " + p.getCmdName(log) + "\n");
	}
	return buf.toString();
    }
}
