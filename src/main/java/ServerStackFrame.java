/*
 * One frame of a thread's backtrace as a debugger printed it: the entry point's name, the
 * instruction pointer and the offset into the entry point.
 */
public class ServerStackFrame
{
    private String entryPointName = null;
    private long instructionPtr = 0;
    private int entryPointOffset = 0;

    public ServerStackFrame()
    {
    }

    public void setEntryPointName(String entryPointName)
    {
	this.entryPointName = entryPointName;
    }

    public String getEntryPointName()
    {
	return entryPointName;
    }

    public void setInstructionPtr(long instructionPtr)
    {
	this.instructionPtr = instructionPtr;
    }

    public long getInstructionPtr()
    {
	return instructionPtr;
    }

    public void setEntryPointOffset(int entryPointOffset)
    {
	this.entryPointOffset = entryPointOffset;
    }

    public int getEntryPointOffset()
    {
	return entryPointOffset;
    }

    public String toString()
    {
	return "0x" + Long.toHexString(instructionPtr) + " " +
	    (entryPointName == null ? "??" : entryPointName) +
	    " + 0x" + Integer.toHexString(entryPointOffset);
    }
}
