/*
 * The frames of one thread, innermost first. toString(boolean) gives the '<'-joined form, such as
 * read<ap_mpm_pod_check<child_main<make_child<main, that BacktraceAnalyzer matches and that
 * ServerProcess.summarize groups threads by.
 */
import java.util.ArrayList;

public class ServerBackTrace
{
    private ArrayList frames = new ArrayList();

    void add(ServerStackFrame frame)
    {
	frames.add(frame);
    }

    ServerStackFrame get(int i)
    {
	return (ServerStackFrame) frames.get(i);
    }

    public int size()
    {
	return frames.size();
    }

    /**
     * A frame without a name is written as its instruction pointer in hex when numAsAddresses is
     * true, else as ??.
     */
    public String toString(boolean numAsAddresses)
    {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < frames.size(); i++)
	{
	    ServerStackFrame frame = get(i);
	    if (i > 0)
	    {
		buf.append('<');
	    }
	    if (frame.getEntryPointName() != null)
	    {
		buf.append(frame.getEntryPointName());
	    }
	    else if (numAsAddresses)
	    {
		buf.append("0x" + Long.toHexString(frame.getInstructionPtr()));
	    }
	    else
	    {
		buf.append("??");
	    }
	}
	return buf.toString();
    }
}
