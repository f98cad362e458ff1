/*
 * Writes traceprocess.sh, the script that ServerDoc.gatherHighCpuDoc runs as
 * "traceprocess.sh <pid> <seconds> <outfile>": it traces the system calls of every thread of the
 * process for that many seconds into outfile, with timestamps, then stops the tracer and leaves
 * the process running. The tracer is strace on Linux, truss on Solaris and AIX, tusc on HP-UX.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class CreateTraceprocess
{
    /**
     * Returns false where the script cannot be written.
     */
    static boolean output(String filename)
    {
	String tracer;
	if (Platform.isSolaris || Platform.isAIX)
	{
	    tracer = "truss -f -d -o \"$3\" -p \"$1\"";
	}
	else if (Platform.isHPUX)
	{
	    tracer = "tusc -f -l -T \"\" -o \"$3\" \"$1\"";
	}
	else
	{
	    tracer = "strace -f -tt -o \"$3\" -p \"$1\"";
	}

	PrintStream out;
	try
	{
	    out = new PrintStream(new FileOutputStream(filename));
	}
	catch (IOException e)
	{
	    return false;
	}
	out.println("#!/bin/sh");
	out.println("# usage: traceprocess.sh <pid> <seconds> <outfile>");
	out.println(tracer + " &");
	out.println("tracer=$!");
	out.println("sleep \"$2\"");
	out.println("kill -INT $tracer");
	out.println("wait $tracer");
	out.println("exit 0");
	out.close();
	return !out.checkError();
    }
}
