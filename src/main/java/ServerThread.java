/*
 * One thread of a ServerProcess as a backtracer parsed it: its debugger id and lwp, its state
 * (crashed, zombie, exited with a value) and its backtrace, whose frames arrive innermost first.
 */
public class ServerThread
{
    private int id = 0;
    private int lwp = 0;
    private int tid = 0;
    private boolean crashed = false;
    private boolean zombie = false;
    private boolean exited = false;
    private int exitValue = 0;
    private ServerBackTrace backTrace = new ServerBackTrace();

    public ServerThread()
    {
    }

    /**
     * The debugger's thread id, the lwp and the kernel's thread id.
     */
    public ServerThread(int id, int lwp, int tid)
    {
	this.id = id;
	this.lwp = lwp;
	this.tid = tid;
    }

    public void setId(int id)
    {
	this.id = id;
    }

    public int getId()
    {
	return id;
    }

    public void setLwp(int lwp)
    {
	this.lwp = lwp;
    }

    public int getLwp()
    {
	return lwp;
    }

    public void setCrashed()
    {
	setCrashed(true);
    }

    public void setCrashed(boolean crashed)
    {
	this.crashed = crashed;
    }

    public boolean isCrashed()
    {
	return crashed;
    }

    public void setZombie(boolean zombie)
    {
	this.zombie = zombie;
    }

    public void setExited(boolean exited)
    {
	this.exited = exited;
    }

    public boolean isExited()
    {
	return exited;
    }

    public void setExitValue(int exitValue)
    {
	this.exitValue = exitValue;
    }

    public void addStackFrame(ServerStackFrame frame)
    {
	backTrace.add(frame);
    }

    public ServerBackTrace getBackTrace()
    {
	return backTrace;
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append("Thread " + id + " (lwp " + lwp + ((tid != 0) ? ", tid " + tid : "") + ")");
	if (crashed)
	{
	    buf.append(" crashed");
	}
	if (zombie)
	{
	    buf.append(" zombie");
	}
	if (exited)
	{
	    buf.append(" exited with value " + exitValue);
	}
	buf.append("\n");
	for (int i = 0; i < backTrace.size(); i++)
	{
	    buf.append("  " + backTrace.get(i) + "\n");
	}
	return buf.toString();
    }
}
