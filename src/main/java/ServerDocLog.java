/*
 * The log of a ServerDoc run: a PrintStream that flushes each line, so that a task which ends
 * without closing it still leaves a complete file. Besides plain lines it records the external
 * commands run through BatchJob with their output, the contents of files, and named sections that
 * ServerDoc.parseLog later finds by their "start of " and "end of " lines.
 */
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class ServerDocLog extends PrintStream
{
    private String sectionName = null;

    public ServerDocLog(OutputStream out)
    {
	super(out, true);
    }

    /**
     * Writes to standard output.
     */
    public ServerDocLog()
    {
	this(System.out);
    }

    /**
     * Opens the named file; where it cannot be opened, says why and exits.
     */
    public static ServerDocLog openLog(String filename)
    {
	try
	{
	    return new ServerDocLog(new FileOutputStream(filename));
	}
	catch (IOException e)
	{
	    System.err.println(e);
	    System.err.println("Log file " + filename + " could not be opened.");
	    System.exit(1);
	    return null;
	}
    }

    public boolean runCommand(String command)
    {
	return runCommand(command, null);
    }

    /**
     * Runs the command and records it; true only when it ran and exited 0.
     */
    public boolean runCommand(String command, String envvars[])
    {
	BatchJob job = new BatchJob(command);
	job.setEnvvars(envvars);
	job.run();
	reportJobResults(job);
	return job.ranOk() && (job.getExitCode() == 0);
    }

    public void reportJobResults(BatchJob job)
    {
	println("==== command: " + job.getCommand());
	if (!job.wasStarted())
	{
	    println("==== the command could not be started");
	}
	else
	{
	    println("==== exit code: " + job.getExitCode());
	}
	printLines("stdout", job.getStdout());
	printLines("stderr", job.getStderr());
	println("==== end of command: " + job.getCommand());
	println();
    }

    private void printLines(String name, ArrayList lines)
    {
	if (lines.size() == 0)
	{
	    return;
	}
	println("---- " + name + ":");
	for (int i = 0; i < lines.size(); i++)
	{
	    println(lines.get(i));
	}
    }

    public void showFileContents(String path)
    {
	BufferedReader in;
	try
	{
	    in = new BufferedReader(new FileReader(path));
	}
	catch (IOException e)
	{
	    println("==== file " + path + " could not be read (" + e.getMessage() + ")");
	    println();
	    return;
	}
	println("==== contents of file " + path + ":");
	try
	{
	    String line;
	    while ((line = in.readLine()) != null)
	    {
		println(line);
	    }
	    in.close();
	}
	catch (IOException e)
	{
	    println(e);
	}
	println("==== end of file " + path);
	println();
    }

    public void startSection(String name)
    {
	sectionName = name;
	println("==== start of " + name);
    }

    public void stopSection()
    {
	println("==== end of " + sectionName);
	sectionName = null;
    }
}
