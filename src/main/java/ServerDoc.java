/*
 * Collects diagnostic material about an installed web server and its running or crashed processes
 * into a new timestamped directory. `main` picks a task by its first argument, checks the other
 * arguments, opens a "log" file for raw command output and a "report" file for the summary, and
 * sets the install root and server address fields before calling one gather method. Each gather
 * method runs `saveStandardDoc` first, which copies configuration and log files and records OS,
 * network, machine, Java and toolkit details. It then gets backtraces through `ServerBackTracer`
 * and `ServerProcess`, repeating three times with pauses for the hang and high-CPU tasks.
 * `showEnvvars` fills `path` and `java_home`, which `saveJavaInfo` reads later, so that order must
 * be kept. Many fatal conditions end the JVM with `System.exit(1)` instead of returning.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ServerDoc
{
  /**
   * Printed into every report by the three-argument constructor, so a report shows which collector
   * version produced it.
   */
  public final String ihsdiagVersion = "1.4.3";

  //---------------------------------------------------------------------------
  // private members
  private ServerDocLog log;
  /**
   * Summary output for the user. It is a file opened with autoflush for the gather tasks, the log
   * itself for DescribeSingleProcess, and standard output otherwise. `reportError` writes to it
   * and to standard error.
   */
  private PrintStream report;
  /**
   * Host part of the non-secure address argument. It stays null when the user passes "-", and
   * `seeIfServerResponds` then skips all HTTP probes.
   */
  private String serverIp;
  /**
   * Set from the part after the colon, which `main` has already checked to lie between 1 and
   * 65535.
   */
  private int serverInsecurePort;  // 0 for undefined
  /**
   * Request path for the status page. `main` sets it only when an address was given, and while it
   * is null the gather loops never call `serverStatus`.
   */
  private String statusURI;
  private String installRoot;
  /**
   * Destination for `saveFile` copies, flattened conf files and the helper shell scripts. The
   * zero-argument constructor uses the current directory.
   */
  private String docDirName;
  /**
   * Value of PATH captured from the environment listing by `findSelectedEnvvars`. It stays null
   * until `showEnvvars` has run successfully, and `saveJavaInfo` then logs "(PATH not set)".
   */
  private String path;
  /**
   * JAVA_HOME captured the same way as `path`. `saveJavaInfo` only logs it and never uses it to
   * locate Java.
   */
  private String java_home;
  /**
   * Includes its CRLF terminator, so it can be appended directly between the request line and the
   * following headers.
   */
  private final String userAgent = "User-Agent: ServerDoc.jar\r\n";
  /**
   * 30 MiB, which is 31457280 bytes. A core of this size or larger is not copied into the doc
   * directory.
   */
  private final int MAX_CORE_SIZE = 30 * 1024 * 1024;

  //---------------------------------------------------------------------------
  // constructor
  ServerDoc(String docDirName,ServerDocLog log,PrintStream report)
  {
    // The report stream must already be open, because the start banner and version are written
    // right away below.
    this.docDirName = docDirName;
    this.log = log;
    this.report = report;
    // The timestamped start banner pairs with the end banner that `describeDocDir` writes, which
    // marks where one run's report begins and ends.
    report.println(new Date() + " start of report");
    report.println("ihsdiag version: " + ihsdiagVersion);
  }

  //---------------------------------------------------------------------------
  // zero-args constructor
  ServerDoc()
  {
    // Used by the process-description tasks. `main` then replaces `log` with a file-backed log,
    // and for DescribeSingleProcess it also replaces `report`.
    this.docDirName = ".";
    log = new ServerDocLog();
    // No start banner is written here, unlike in the three-argument constructor.
    report = System.out;
  }

  //---------------------------------------------------------------------------
  // private reportError
  private void reportError(String message)
  {
    // Each message goes to both streams. When `report` is `System.out`, the same text appears on
    // stdout and stderr.
    report.println(message);
    System.err.println(message);
  }

  //---------------------------------------------------------------------------
  // private reportError
  private void reportError()
  {
    reportError("");
  }

  //---------------------------------------------------------------------------
  // private toNativePath
  // converts UNIX path to Windows path when running on Windows
  private String toNativePath(String path)
  {
    // Replaces every '/' with the platform separator and leaves all other characters as they are.
    // For example, "C:/srv/conf" becomes "C:\srv\conf" on Windows and is unchanged on UNIX.
    StringBuffer sb = new StringBuffer("");
    for(int i = 0;i < path.length();i++)
    {
      if(path.charAt(i) == '/')
        sb.append(File.separator);
      else
        sb.append(path.charAt(i));
    }
    return new String(sb);
  }

//---------------------------------------------------------------------------
// private visitNode
private void visitNode(int recursionDepth,int maxRecursionDepth,ArrayList fileList,String pathname)
{
  // Recursively collects regular files under `pathname` into `fileList`. Paths that do not exist
  // are ignored, and anything that is neither a file nor a directory is ignored too.
  File f = new File(pathname);
  if(f.exists())
  {
    if(f.isFile())
      fileList.add(f);
    else if(f.isDirectory())
    {
      // Children are recursed into only while `recursionDepth` <= `maxRecursionDepth`. Called from
      // `saveTree` as (1,5), a directory at depth 5 still lists its children at depth 6, but a
      // directory at depth 6 lists nothing, so files up to five levels below the root are
      // collected.
      String[] children = f.list();
      // Each child path is built from the parent string plus the separator, so collected paths
      // keep the form of the root argument.
      for(int i = 0;i < children.length;i++)
        if(recursionDepth <= maxRecursionDepth)
          visitNode(recursionDepth + 1,maxRecursionDepth,fileList,
            pathname + File.separator + children[i]);
    }
  }
}

  //---------------------------------------------------------------------------
  // private saveTree
  private void saveTree(String root)
  {
    try
    {
      ArrayList fileList = new ArrayList();
      // Copies every file collected under `root` into the doc directory, with a flat name made
      // from its relative path.
      visitNode(1,5,fileList,root);
      // The absolute root is the prefix that each collected file's absolute path is expected to
      // start with. Files that do not match are only logged.
      String rootCanonPath = new File(root).getAbsolutePath();
      for(int i = 0;i < fileList.size();i++)
      {
        File f = (File)fileList.get(i);
        String absFilePath = f.getAbsolutePath();
        if(absFilePath.indexOf(rootCanonPath) == 0)
        {
          // The +1 skips the separator after the root. With root "/srv/conf" and file
          // "/srv/conf/extra/a.conf", the relative path is "extra/a.conf".
          String relativePath = absFilePath.substring(rootCanonPath.length() + 1);
          // Each separator in the relative path becomes '_', so "extra/a.conf" is saved as
          // "extra_a.conf" and subdirectories never need to be created in the doc directory.
          StringBuffer sb = new StringBuffer("");
          for(int j = 0;j < relativePath.length();j++)
            if(relativePath.charAt(j) == File.separatorChar)
              sb.append('_');
            else
              sb.append(relativePath.charAt(j));
          log.println("saving conf file " + relativePath + " as " + sb + "...");
          String destPathname = docDirName + File.separator + sb;
          // The return value is ignored, because `saveFile` already logs its own I/O errors.
          saveFile(absFilePath,destPathname);
        }
        else
          log.println("unexpected path for " + absFilePath);
      }
    }
    catch(Exception ex)
    {
      // Any failure while walking or copying stops the rest of the tree, but it is only logged, so
      // the caller carries on collecting other data.
      log.println("An error occurred saving directory tree under " + root);
      log.println(ex);
    }
  }

  //---------------------------------------------------------------------------
  // private saveFile
  private boolean saveFile(String pathname)
  {
    // A null destination makes the two-argument form save under the doc directory with the source
    // file's own base name.
    return saveFile(pathname,null);
  }

  //---------------------------------------------------------------------------
  // private saveFile
  private boolean saveFile(String pathname,String saveAsPathname)
  {
    boolean saved = false;

    // Callers pass '/'-separated paths even on Windows, so they are converted before the existence
    // check and the open.
    pathname = toNativePath(pathname);

    File original = new File(pathname);
    // A missing source is not an error here. The method just returns false without logging, which
    // lets callers list optional files freely.
    if(original.exists())
    {
      InputStream in = null;
      OutputStream out = null;
      try
      {
        in = new FileInputStream(pathname);
        // The default destination is `docDirName` plus the source's base name, so two sources with
        // the same base name overwrite each other.
        if(saveAsPathname == null)
          saveAsPathname = docDirName + File.separator + original.getName();
        out = new FileOutputStream(saveAsPathname);
        int bytesRead;
        // Copies in 8 KiB chunks until `read` returns -1 at end of file. Only the `bytesRead`
        // bytes of each chunk are written.
        byte[] buf = new byte[8192];
        while((bytesRead = in.read(buf)) != -1)
          out.write(buf,0,bytesRead);
        if(in != null)
          in.close();
        if(out != null)
          out.close();
        // True is reached only after both streams were closed without an `IOException`.
        saved = true;
      }
      catch(IOException ioe)
      {
        log.println(ioe);
      }
    }
    // True only when the source existed and the whole copy and both closes succeeded.
    return saved;
  }

  //---------------------------------------------------------------------------
  // checkForBackTracer
  private void checkForBackTracer()
  {
    // Every backtrace task calls this first, because later steps depend on the external tools
    // being present.
    if(!ServerBackTracer.available())
    {
      reportError("The tools for retrieving backtraces are not available.");
      reportError("Perhaps PATH needs to be adjusted?");
      reportError("Run \"java -jar ServerDoc.jar CheckPlatform\" to see what");
      reportError("can't be found.");
      // Ends the JVM, so callers never continue without the backtrace tools.
      System.exit(1);
    }
  }

  //---------------------------------------------------------------------------
  // describeSingleProcess
  // fetches a thread-stack for one server process, reports it,
  // and appends any relevant information to the report
  public boolean describeSingleProcess(long pid)
  {
    // Exits the program if the backtrace tools are missing. It does not return false in that case.
    checkForBackTracer();
    ServerBackTracer bt = new ServerBackTracer(log);
    ServerProcess p = new ServerProcess(pid);
    // The summary is printed only when backtraces were obtained. The open-file listing is
    // attempted either way.
    boolean backtraceAvailable = bt.getBacktraces(p);
    if(backtraceAvailable)
      report.print(p.summarize());

    // report the list of open files
    p.reportOpenFiles(log,report);
    // The result reflects only backtrace retrieval, which callers use to decide whether to
    // diagnose a dead or inaccessible process.
    return(backtraceAvailable);
  }

  //---------------------------------------------------------------------------
  // describeAllProcesses
  // fetches a thread-stack for all server processes, reports it,
  // and appends any relevant information to the report
  public boolean describeAllProcesses(long parentPid)
  {
    boolean processExited = false;
    boolean couldNotAccess = false;
    boolean skipped = false;
    boolean unknownError = false;
    // Builds the list of the parent process and its children. `gatherHangDoc` passes -1 here in
    // auto mode.
    ServerProcessList spl = new ServerProcessList(log,report,parentPid,true);
    if(!spl.build())
    {
      reportError("Fatal error: A list of processes could not be built.");
      return false;
    }
    else
    {
      // Returns false only when the list cannot be built or is empty. Failures on single processes
      // are recorded but still lead to a true result.
      if(spl.size() == 0)
      {
        reportError("No active web server processes were found.");
        return false;
      }
      // The console shows each pid followed by a status mark, and the key below explains the marks
      // that were used.
      System.out.println("Gathering doc on " + spl.size() + " web server processes...");
      for(int i = 0;i < spl.getProcesses().size();i++)
      {
        ServerProcess p = (ServerProcess)spl.getProcesses().get(i);
        long pid = p.getPid();
        // Pids and marks are printed on one console line, separated by two spaces, so progress is
        // visible during long debugger runs.
        System.out.print(pid);
        // On AIX a process whose command name is "sidd" is never passed to the backtracer. It gets
        // the '%' mark and is noted in the report.
        if(Platform.isAIX && p.getCmdName(log).equals("sidd"))
        {
          System.out.print("%");
          report.println("Process " + pid);
          report.println("Skipping sidd.  Most versions of sidd will exit when dbx attaches.");
          skipped = true;
        }
        else if(!describeSingleProcess(pid))
        {
          report.println("Process " + pid);
          // A fresh `ServerProcess` is used to tell why tracing failed. The checks run in order,
          // so an exited process gets '+' before the permission check is tried, and '?' covers
          // everything else.
          ServerProcess px = new ServerProcess(pid);
          if(!px.isAlive(log))
          {
            System.out.print("+");
            report.println("Process " + pid + " is no longer active.");
            processExited = true;
          }
          else if(!px.isAccessible(log))
          {
            System.out.print("!");
            report.println("We don't have permission to analyze process " + pid + ".");
            couldNotAccess = true;
          }
          else
          {
            System.out.print("?");
            report.println("An unknown error occurred analyzing process " + pid + ".");
            unknownError = true;
          }
        }
        // A blank report line separates the entries of each process.
        report.println();
        System.out.print("  ");
      }
      System.out.println();
      // The key lists only the marks that actually occurred in this pass.
      if(processExited || couldNotAccess || skipped || unknownError)
      {
        System.out.println("Key to non-fatal errors:");
        if(processExited)
          System.out.println("  + This process exited before data could be collected.");
        if(couldNotAccess)
          System.out.println("  ! This process couldn't be analyzed due to permissions.");
        if(skipped)
          System.out.println("  % This process was skipped intentionally (e.g., sidd).");
        if(unknownError)
          System.out.println("  ? An unknown error occurred analyzing this process.");
      }
    }
    // Callers such as `gatherHangDoc` keep looping while this is true, even when some processes
    // could not be analyzed.
    return true;
  }

  //---------------------------------------------------------------------------
  // listAllProcesses
  public void listAllProcesses(long parentPid)
  {
    // Unlike `describeAllProcesses`, a failed build here ends the program.
    ServerProcessList spl = new ServerProcessList(log,report,parentPid,true);
    if(!spl.build())
    {
      reportError("Fatal error: A list of processes could not be built.");
      System.exit(1);
    }
    // The list is printed through its `toString` form after a header naming the parent pid.
    report.println("Process " + parentPid + " and any children");
    report.println(spl);
  }

  //---------------------------------------------------------------------------
  // serverStatus
  public void serverStatus()
  {
    String hostHeader = "Host: " + serverIp + ":" + serverInsecurePort + "\r\n";
    Socket socket = null;
    try
    {
      socket = new Socket(serverIp,serverInsecurePort);
      // Reads time out after 1.5 seconds. A slow server then throws an `IOException`, which the
      // second catch reports.
      socket.setSoTimeout(1500);
    }
    catch(IOException ioe)
    {
      report.println("an error occurred setting up a connection");
      report.println("to server " + serverIp + ":" + serverInsecurePort);
      report.println(ioe);
      return;
    }
    try
    {
      PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The request uses HTTP/1.0 with `Connection: close`, so the server ends the connection
      // after the body and the read loop below can stop at end of stream.
      String httpRequest = "GET " + statusURI + " HTTP/1.0\r\n"
          + userAgent + hostHeader
          + "Connection: close\r\n\r\n";
      out.print(httpRequest);
      out.flush();
      // Half-closing the output tells the server that the request is complete, while the response
      // can still be read.
      socket.shutdownOutput();
      // The first line is the status line. A null at end of stream is replaced by a placeholder so
      // the checks below never see null.
      String line = in.readLine();
      if(line == null)
        line = "(no response received)";
      log.println("HTTP response from server status request: " + line);
      // Only a status line that starts exactly with "HTTP/1.1 200" counts as success. Any other
      // status is logged as a failed retrieval.
      if(line.indexOf("HTTP/1.1 200") != 0)
        log.println(statusURI + " could not be retrieved");
      else
      {
        // All remaining lines, headers and blank separator included, are written inside a named
        // log section. `parseLog` later finds these sections and drops the header block.
        log.startSection("server status report");
        while((line = in.readLine()) != null)
          log.println(line);
        log.stopSection();
      }
      // The connection is closed in the finally block on both paths.
      return;
    }
    catch(IOException ioe)
    {
      report.println("couldn't read server response: " + ioe);
    }
    finally
    {
      try
      { socket.close(); }
      catch(IOException ioe)
      { }
    }
  }

  //---------------------------------------------------------------------------
  // isServerResponding
  public boolean isServerResponding()
  {
    boolean serverResponded = false;
    Socket socket = null;
    try
    {
      socket = new Socket(serverIp,serverInsecurePort);
      // Uses the same 1.5 second read timeout as `serverStatus`, so a hung server makes `readLine`
      // throw and the method returns false.
      socket.setSoTimeout(1500);
    }
    catch(IOException ioe)
    {
      report.println("an error occurred setting up a connection");
      report.println("to server " + serverIp + ":" + serverInsecurePort);
      report.println(ioe);
      return false;
    }
    try
    {
      PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The request is HTTP/1.1 with no Host header. HTTP/1.1 requires a server to answer such a
      // request with 400, so that answer shows the server parsed the request and replied.
      String httpRequest = "GET / HTTP/1.1\r\n" + userAgent
          + "Connection: close\r\n\r\n";
      out.print(httpRequest);
      out.flush();
      socket.shutdownOutput();
      // The status line is logged in every case, including the placeholder when the server closed
      // without replying.
      String line = in.readLine();
      if(line == null)
        line = "(no response received)";
      log.println("HTTP response from bad request: " + line);
      // Only a status line that starts with "HTTP/1.1 400" sets the result. A 200 or any other
      // answer still counts as not responding.
      if(line.indexOf("HTTP/1.1 400") == 0)
        serverResponded = true;
    }
    catch(IOException ioe)
    {
      report.println("couldn't read server response: " + ioe);
    }
    finally
    {
      try
      { socket.close(); }
      catch(IOException ioe)
      { }
    }
    return serverResponded;
  }

  //---------------------------------------------------------------------------
  // checkFileReadable
  private void checkFileReadable(String pathname)
  {
    try
    {
      // Opening and reading the first block up to 8192 bytes shows that the data can really be
      // read with the current permissions, before any other collection starts.
      FileInputStream fis = new FileInputStream(pathname);
      byte b[] = new byte[8192];
      // The number of bytes read is ignored. Only an `IOException` matters here.
      fis.read(b);
      fis.close();
    }
    catch(IOException e)
    {
      reportError();
      reportError("An error occurred accessing file " + pathname + ":");
      reportError(" " + e);
      reportError("If there is a permissions problem, run this program as root.");
      reportError();
      // An unreadable core file ends the program before any doc directory content is gathered for
      // it.
      System.exit(1);
    }
  }

  //---------------------------------------------------------------------------
  // reportGskitVersion
  private void reportGskitVersion(BatchJob job)
  {
    ArrayList lines = job.getStdout();
    for(int i = 0;i < lines.size();i++)
    {
      String s = (String)lines.get(i);
      // Only the first line containing "ProductVersion" is used. The loop breaks after it even
      // when no version token follows.
      int pos = s.indexOf("ProductVersion");
      if(pos != -1)
      {
        // The tokenizer starts at "ProductVersion" and splits on spaces only, so "ProductVersion
        // 1.2.3" yields "1.2.3" as the second token.
        StringTokenizer st = new StringTokenizer(s.substring(pos)," ");
        // The first token is always "ProductVersion" itself, because the substring begins there.
        st.nextToken();  // skip over ProductVersion
        if(st.hasMoreTokens())
        {
          String version = st.nextToken();
          System.out.println("Available GSKit version: " + version);
          report.println("Available GSKit version: " + version);
          log.println("Available GSKit version: " + version);
        }
        // A matching line ends the search even when it had no version token, so no later line is
        // examined.
        break;
      }
    }
  }

  //---------------------------------------------------------------------------
  // tryGskNVer
  private void tryGskNVer(File gskDir,String gsklevel)
  {
    // Builds a Windows command path from backslash literals, for example "<dir>\bin\gsk7ver.exe".
    // It is called only from Windows branches.
    String command = gskDir.getAbsolutePath() + "\\bin\\" + gsklevel + "ver.exe";
    String[] envvars = new String[1];
    // The job's environment array holds a single PATH entry pointing at the toolkit's lib
    // directory.
    envvars[0] = "PATH=" + gskDir.getAbsolutePath() + "\\lib";
    BatchJob job = new BatchJob(command);
    job.setEnvvars(envvars);
    // When the job cannot be started, only the command is logged and no version is reported.
    boolean success = job.run();
    if(success)
    {
      log.reportJobResults(job);
      reportGskitVersion(job);
    }
    else
      log.println(command + " could not be run");
  }

  //---------------------------------------------------------------------------
  // gskitLevelsViaRegistry
  private boolean gskitLevelsViaRegistry()
  {
    // Looks up the install path of each listed toolkit level in the Windows registry and runs that
    // level's version tool if a path is found.
    final String[] gskVers = new String[] { "5","7" };
    for(int i = 0;i < gskVers.length;i++)
    {
      // Queries the InstallPath value of each level's CurrentVersion key.
      String command = "reg query HKLM\\Software\\IBM\\GSK" + gskVers[i] + "\\CurrentVersion /v InstallPath";
      BatchJob job = new BatchJob(command);
      boolean success = job.run();
      // Returns false at once when the query cannot be run, which makes `showGskitLevels` fall
      // back to probing drive paths.
      if(!success)
      {
        log.println("The \"reg query\" command did not work.");
        return false;
      }
      else
      {
        log.reportJobResults(job);
        String installPath = null;
        ArrayList lines = job.getStdout();
        for(int j = 0;j < lines.size();j++)
        {
          String s = (String)lines.get(j);
          // Parses a line such as "InstallPath<TAB>REG_SZ<TAB><path>". The substring starts at the
          // name so leading spaces are dropped, and only tab-separated fields match.
          int pos = s.indexOf("InstallPath");
          if(pos != -1)
          {
            // The three tokens must appear in order: the name, the type REG_SZ, and then the path,
            // which becomes `installPath`.
            StringTokenizer st = new StringTokenizer(s.substring(pos),"\t");
            if(st.hasMoreTokens())
            {
              String t = st.nextToken();
              if(t.equals("InstallPath"))
              {
                if(st.hasMoreTokens())
                {
                  t = st.nextToken();
                  if(t.equals("REG_SZ"))
                  {
                    if(st.hasMoreTokens())
                    {
                      installPath = st.nextToken();
                      // The first complete match ends the scan of this level's output.
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        // A missing or unparsable value skips this level silently, apart from the job output
        // already logged.
        if(installPath != null)
        {
          File gskDir = new File(installPath);
          tryGskNVer(gskDir,"gsk" + gskVers[i]);
        }
      }
    }
    // True means the query tool itself worked, even if neither level was found, so no fallback
    // probing follows.
    return true;
  }

  //---------------------------------------------------------------------------
  // showGskitLevels
  private void showGskitLevels(String docDir)
  {
    // On Windows the registry is tried first. On other systems fixed tool names under /bin are
    // probed.
    if(Platform.isWin32)
    {
      // A true result means the registry path has already handled reporting, so the drive-letter
      // fallback is skipped.
      if(gskitLevelsViaRegistry())
        return;
      if(installRoot != null)
      {
        // The fallback needs a root such as "D:\srv": at least four characters with ':' second, so
        // that its first character can be taken as the drive letter.
        if(installRoot.length() >= 4)
        {
          if(installRoot.charAt(1) == ':')
          {
            // With "D:\srv" the letter is 'D', and each toolkit directory is looked for under
            // Program Files on that drive.
            char letter = installRoot.charAt(0);
            String[] gskVers = new String[] { "gsk5","gsk7" };
            for(int i = 0;i < gskVers.length;i++)
            {
              // Builds the fixed directory for this level on the chosen drive. A missing directory
              // is only logged.
              File gskDir = new File(letter + ":\\Program Files\\IBM\\" + gskVers[i]);
              if(gskDir.exists())
                tryGskNVer(gskDir,gskVers[i]);
              else
                log.println(gskVers[i] + " wasn't found on drive " + letter);
            }
            // Returns after trying both levels, so the "unknown install root" message is written
            // only when the root had no drive letter.
            return;
          }
        }
      }
      // Reached when the registry query could not run and the root is null, shorter than four
      // characters, or lacks a drive letter.
      log.println("The IHS install root is unknown or does not contain drive letter.");
    }
    else
    {
      // Only /bin is searched. Each name in `gskVers` is run if it exists there.
      String[] dirPath = new String[] { "/bin" };
      // Each existing tool is run on its own, so several installed levels each get their own
      // version line.
      String[] gskVers = new String[] { "gsk4ver","gsk5ver","gsk6ver","gsk7ver","gsk7ver_gcc295","gsk7ver_64" };
      for(int i = 0;i < dirPath.length;i++)
      {
        for(int j = 0;j < gskVers.length;j++)
        {
          File gskVer = new File(dirPath[i] + File.separator + gskVers[j]);
          // Missing tools are skipped without logging.
          if(gskVer.exists())
          {
            // On HP-UX these two tools are started through a generated script, because they are
            // run with SHLIB_PATH set.
            if(Platform.isHPUX && (gskVers[j].equals("gsk5ver") || gskVers[j].equals("gsk7ver_64")))
            {
              // On HP-UX, gsk5ver and gsk7ver_64 are run through a shell
              // script in the current directory which sets SHLIB_PATH.
              PrintStream ps = null;
              // The script is written to the current working directory, not the doc directory, and
              // is deleted after it has run.
              File shScript = new File("./gskitversion.sh");
              try
              {
                ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(shScript)));
                ps.println("#!/bin/sh");
                ps.println("SHLIB_PATH=/usr/lib /bin/" + gskVers[j]);
                ps.close();
              }
              catch(Exception ex)
              {
                log.println("gsk5ver/gsk7ver_64 wrapper could not be created: " + ex);
                // Setting `ps` to null is the signal below that the script does not exist and must
                // not be run.
                ps = null;
              }
              if(ps != null)
              {
                // The script must be executable before `BatchJob` can start it directly.
                log.runCommand("chmod 0755 " + shScript.getAbsolutePath());
                BatchJob job = new BatchJob(shScript.getAbsolutePath());
                job.run();
                log.reportJobResults(job);
                if(job.ranOk())
                  reportGskitVersion(job);
                // Removed only when it was created, so no stray script is left behind after a
                // successful run.
                shScript.delete();
              }
            }
            else
            {
              // Other tools are run directly by their absolute path. The version is parsed only
              // when the job reports a clean run.
              BatchJob job = new BatchJob(gskVer.getAbsolutePath());
              job.run();
              log.reportJobResults(job);
              if(job.ranOk())
                reportGskitVersion(job);
            }
          }
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  // saveMachineInfo
  private void saveMachineInfo()
  {
    // The platform checks are separate `if` statements, so each matching block runs. The last
    // block adds mount and disk usage on every non-Windows system.
    if(Platform.isSolaris)
    {
      log.runCommand("/usr/sbin/psrinfo -v");
      log.runCommand("/usr/sbin/prtconf");
      log.runCommand("/usr/sbin/swap -l");
      log.runCommand("/usr/sbin/swap -s");
    }
    if(Platform.isLinux)
    {
      log.runCommand("cat /proc/cpuinfo");
      log.runCommand("cat /proc/meminfo");
      log.runCommand("/sbin/sysctl -a");
      log.runCommand("cat /proc/sys/kernel/threads-max");
      log.runCommand("cat /proc/sys/fs/file-max");
      log.runCommand("cat /proc/sys/fs/file-nr");
      log.runCommand("cat /proc/sys/fs/inode-nr");
    }
    if(Platform.isAIX)
    {
      // On AIX the first available processor device is found, so its attributes can be listed.
      BatchJob lsdevProc = new BatchJob("/usr/sbin/lsdev -C -c processor -S Available");
      boolean success = lsdevProc.run();
      if(success)
      {
        log.reportJobResults(lsdevProc);
        ArrayList stdoutLines = lsdevProc.getStdout();
        // An empty listing means no processor name, so `lsattr` is skipped.
        if(stdoutLines.size() >= 1)
        {
          // The device name is the first space-separated token of the first line. For a line
          // starting "proc0 Available", `lsattr -El proc0` is run.
          StringTokenizer st = new StringTokenizer((String)stdoutLines.get(0)," ");
          if(st.hasMoreTokens())
          {
            String cpu = st.nextToken();
            log.runCommand("/usr/sbin/lsattr -El " + cpu);
          }
        }
      }
      log.runCommand("lsdev -C");
    }
    if(Platform.isHPUX)
      log.runCommand("/usr/sbin/ioscan -fnkC processor");
    // Windows gets no machine information beyond what other methods collect.
    if(!Platform.isWin32)
    {
      log.runCommand("mount");
      log.runCommand("df -k");
    }
  }

  //---------------------------------------------------------------------------
  // saveNetworkInfo
  private void saveNetworkInfo()
  {
    // These two commands run on every platform. The interface listing that follows depends on the
    // platform.
    log.runCommand("netstat -an");
    log.runCommand("hostname");
    if(Platform.isWin32)
    {
      log.runCommand("netstat -ns");
      log.runCommand("ipconfig /all");
    }
    else if(Platform.isLinux)
      log.runCommand("/sbin/ifconfig -a");
    else
      log.runCommand("/usr/bin/netstat -in");
    // All five resolver and hosts files are requested on every platform, including Windows. Which
    // of them exist depends on the system.
    log.showFileContents("/etc/resolv.conf");
    log.showFileContents("/etc/nsswitch.conf");
    log.showFileContents("/etc/netsvc.conf");
    log.showFileContents("/etc/hosts");
    log.showFileContents("/etc/ipnodes");
  }

  //---------------------------------------------------------------------------
  // findSelectedEnvvars
  // scans output of env command for remembered environment variables
  private void findSelectedEnvvars(BatchJob job)
  {
    // Scans the environment listing for PATH and JAVA_HOME and stores them in fields that
    // `saveJavaInfo` reads.
    ArrayList lines = job.getStdout();
    for(int i = 0;i < lines.size();i++)
    {
      String line = (String)lines.get(i);
      // Splitting on '=' gives the name as the first token and the text up to the next '=' as the
      // value. "PATH=" alone yields one token and leaves the field unchanged.
      StringTokenizer st = new StringTokenizer(line,"=");
      if(st.hasMoreTokens())
      {
        String name = st.nextToken();
        if(st.hasMoreTokens())
        {
          String value = st.nextToken();
          // Names are compared without case, so Windows' "Path" also fills `path`. A later
          // duplicate line overwrites an earlier one.
          if(name.equalsIgnoreCase("PATH"))
            path = value;
          else if(name.equalsIgnoreCase("JAVA_HOME"))
            java_home = value;
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  // showEnvvars
  private void showEnvvars()
  {
    // Windows needs `cmd.exe /c set` because `set` is a shell builtin there. UNIX uses the `env`
    // program.
    BatchJob job;
    if(Platform.isWin32)
      job = new BatchJob("cmd.exe /c set");
    else
      job = new BatchJob("env");
    boolean success = job.run();
    if(success)
    {
      log.reportJobResults(job);
      // Parsing happens only when the job ran, so a failed run leaves `path` and `java_home` null.
      findSelectedEnvvars(job);
    }
  }

  //---------------------------------------------------------------------------
  // spacify
  // returns a pathname enclosed in quotes if there is a space in it,
  // otherwise returns the pathname unchanged
  private String spacify(String pathName)
  {
    String adjPathName;
    // Only a space triggers quoting. For example, C:\Program Files becomes "C:\Program Files" with
    // surrounding quotes, ready for the `cmd.exe` command line.
    if(pathName.indexOf(" ") != -1)
      adjPathName = "\"" + pathName + "\"";
    else
      adjPathName = pathName;
    return adjPathName;
  }

  //---------------------------------------------------------------------------
  // showDirectory
  private void showDirectory(String pathname)
  {
    // On UNIX, display directory permissions and ownership.
    // On Windows, display names and timestamps, but no permissions.
    pathname = toNativePath(pathname);
    if(Platform.isWin32)
      log.runCommand("cmd.exe /c dir " + spacify(pathname));
    else
    {
      // The `-ld` call shows the directory entry itself, and `-la` lists its contents. The path is
      // passed unquoted on UNIX.
      log.runCommand("ls -ld " + pathname);
      log.runCommand("ls -la " + pathname);
    }
  }

  //---------------------------------------------------------------------------
  // saveJavaInfo
  // Determines the java installation from the first java in PATH, or from
  // the jvm bundled with IHS in _jvm if there is one, and saves some of its
  // files, e.g., US_export_policy.jar, local_policy.jar, and gskikm.jar.
  private void saveJavaInfo()
  {
    String javaRoot = null;

    log.println("Java information");

    log.print("First java in PATH: ");
    // `do { } while(false)` runs once and gives `break` a way to leave the PATH search early while
    // still running the code after it.
    do  // so that we can break out
    {
      if(path == null)
      {
        log.println("(PATH not set)");
        break;
      }
      String javaProgramName;
      if(Platform.isWin32)
        javaProgramName = "java.exe";
      else
        javaProgramName = "java";
      try
      {
        // PATH is split with the platform's separator, ':' on UNIX and ';' on Windows, and entries
        // are tried in order.
        StringTokenizer st = new StringTokenizer(path,File.pathSeparator);
        boolean foundJava = false;
        // Stops at the first directory that holds the Java executable, matching which `java` a
        // shell would run.
        while(!foundJava&&st.hasMoreTokens())
        {
          String dir = st.nextToken();
          File f = new File(dir + File.separator + javaProgramName);
          if(!f.exists())
            continue;
          // Only existence is tested, not whether the file can be executed.
          foundJava = true;
          log.println(f.getAbsolutePath());
          File parent = f.getParentFile();
          // The root is the executable's grandparent, so /opt/java/bin/java gives /opt/java.
          javaRoot = parent.getParent();
          if(javaRoot == null)
          {
            log.println("A java executable was found in PATH but its parent dir");
            log.println("could not be retrieved.");
            break;
          }

          // If the java found is under a jre directory, back up one more
          // level to the java installation root.
          if(javaRoot.indexOf("jre") != -1)
          {
            // Two levels backup
            String javaRoot2 = null;
            try
            {
              // For /opt/java/jre/bin/java, the first step gives /opt/java/jre, and this step goes
              // one more level up to /opt/java.
              javaRoot2 = parent.getParentFile().getParent();
            }
            catch(Exception ex)
            {
              log.println("unable to find java installation from " + f.getAbsolutePath());
            }
            if(javaRoot2 != null)
              javaRoot = javaRoot2;
          }
        }
      }
      catch(Exception e)
      {
        log.println("An exception occurred examining java from PATH: ");
        log.println(e);
        e.printStackTrace(log);
        // Any failure during the search leaves `javaRoot` null, so no directories or files are
        // examined from PATH.
        javaRoot = null;
      }
    } while(false);

    // JAVA_HOME is only recorded in the log and takes no part in choosing `javaRoot`.
    if(java_home != null)
      log.println("JAVA_HOME: " + java_home);
    else
      log.println("JAVA_HOME: (JAVA_HOME not set)");

    log.println("Version of java found in PATH:");
    // Runs whatever `java` the tool's own environment resolves, which should match the PATH entry
    // found above.
    log.runCommand("java -version");

    // A `_jvm` directory under the install root takes priority over the Java found in PATH for all
    // steps that follow.
    File ihsJvm = new File(installRoot + File.separator + "_jvm");
    if(ihsJvm.exists())
    {
      log.println("Ignoring java from PATH...  There is a jvm installed with IHS...");
      javaRoot = ihsJvm.getAbsolutePath();
      log.println("Version of java bundled with IHS:");
      log.runCommand(javaRoot + File.separator + "bin" + File.separator + "java -version");
    }
    else
      log.println("There is no java bundled with IHS.");

    // From here on `javaRoot` is either the PATH-derived root or the install's `_jvm`. A null root
    // skips all listings and copies.
    if(javaRoot != null)
    {
      if(!Platform.isWin32)
      {
        log.runCommand("file " + javaRoot + "/bin/java");
        log.runCommand("file " + javaRoot + "/jre/bin/java");
      }
      // Paths are built with '/' and converted by `showDirectory` and `saveFile`, so the same
      // strings work on Windows.
      showDirectory(javaRoot);
      showDirectory(javaRoot + "/jre");
      showDirectory(javaRoot + "/jre/lib");
      showDirectory(javaRoot + "/jre/lib/ext");
      showDirectory(javaRoot + "/jre/lib/security");
      // The policy jars and extension jar are copied by base name. Missing ones are skipped
      // without a message.
      saveFile(javaRoot + "/jre/lib/security/local_policy.jar");
      saveFile(javaRoot + "/jre/lib/security/US_export_policy.jar");
      saveFile(javaRoot + "/jre/lib/ext/gskikm.jar");

      if(Platform.isLinux)
      {
        // The owning package of the executable is queried. Only a single-line answer is treated as
        // a package name to list with `rpm -ql`.
        BatchJob job = new BatchJob("rpm -qf " + javaRoot + "/bin/java");
        boolean success = job.run();
        if(success)
        {
          log.reportJobResults(job);
          if(job.getExitCode() == 0)
          {
            ArrayList lines = job.getStdout();
            // Any other number of lines, such as none or an error text, skips the file listing.
            if(lines.size() == 1)
            {
              log.runCommand("rpm -ql " + lines.get(0));
            }
          }
        }
        else
          log.println("rpm query of java executable file failed");
      }
      else if(Platform.isAIX)
      {
        // On AIX the fileset that owns the executable is found with `lslpp -w`.
        BatchJob job = new BatchJob("lslpp -w " + javaRoot + "/bin/java");
        boolean success = job.run();
        if(success)
        {
          log.reportJobResults(job);
          if(job.getExitCode() == 0)
          {
            ArrayList lines = job.getStdout();
            // Exactly three output lines are required. The fileset is taken as the second
            // space-separated token of the third line and then listed with `lslpp -f`.
            if(lines.size() == 3)
            {
              StringTokenizer st = new StringTokenizer((String)lines.get(2)," ");
              if(st.hasMoreTokens())
              {
                st.nextToken();
                if(st.hasMoreTokens())
                {
                  String fileset = st.nextToken();
                  log.runCommand("lslpp -f " + fileset);
                }
              }
            }
          }
        }
        else
          log.println("lslpp query of java executable file failed");
      }
    }
  }

  //---------------------------------------------------------------------------
  // saveOSInfo
  private void saveOSInfo()
  {
    // Windows gets version, Program Files listing and mapped drives. UNIX systems share the
    // `uname` and debugger checks, then get platform-specific package queries.
    if(Platform.isWin32)
    {
      log.runCommand("cmd.exe /c ver");
      log.runCommand("cmd.exe /c dir \"C:\\Program Files\"");
      log.runCommand("cmd.exe /c net use");
    }
    else
    {
      log.runCommand("uname -a");

      log.runCommand("gdb --version");

      if(Platform.isAIX)
      {
        log.runCommand("lslpp -L all");
        log.runCommand("oslevel -r");
        log.runCommand("oslevel -g");
        log.runCommand("/usr/sbin/no -o nbc_limit");
        log.runCommand("netstat -c");
        log.runCommand("/usr/sbin/lsattr -El sys0 -a fullcore");

        log.println("Checking for specific AIX APARs which solve IHS problems...");
        // `uname -rv` prints release and version on one line, which is compared exactly with fixed
        // pairs to choose which fixes to query with `instfix`.
        BatchJob uname = new BatchJob("uname -rv");
        boolean success = uname.run();
        if(success)
        {
          log.reportJobResults(uname);
          if(uname.getExitCode() == 0)
          {
            ArrayList lines = uname.getStdout();
            // Anything other than exactly one output line is reported as unrecognized.
            if(lines.size() == 1)
            {
              String unameRes = (String)lines.get(0);
              // Each recognized pair runs its own fixed set of `instfix -vik` queries. Any other
              // pair is logged as an unrecognized release.
              if(unameRes.equals("3 4"))
              {
                log.runCommand("/usr/sbin/instfix -vik IY42085");
              }
              else if(unameRes.equals("1 5"))
              {
                log.runCommand("/usr/sbin/instfix -vik IY46223");
                log.runCommand("/usr/sbin/instfix -vik IY57365");
              }
              else if(unameRes.equals("2 5"))
              {
                log.runCommand("/usr/sbin/instfix -vik IY47284");
                log.runCommand("/usr/sbin/instfix -vik IY46214");
                log.runCommand("/usr/sbin/instfix -vik IY57293");
              }
              else if(unameRes.equals("3 5"))
              {
                log.runCommand("/usr/sbin/instfix -vik IY58143");
              }
              else
                log.println("This release of AIX is not recognized.");
            }
            else
              log.println("The output of uname isn't recognizeable.");
          }
          else
            log.println("uname returned an error");
        }
        else
          log.println("We failed to run uname.");
      }
      // On Linux, a distribution release file is copied when it exists as a regular file.
      if(Platform.isLinux)
      {
        File f;
        f = new File("/etc/redhat-release");
        if(f.isFile())
          saveFile(f.getAbsolutePath());

        f = new File("/etc/SuSE-release");
        if(f.isFile())
          saveFile(f.getAbsolutePath());

        // run rpm -qa through a wrapper script with LD_ASSUME_KERNEL unset
        PrintStream ps = null;
        // The rpm wrapper is written into the doc directory and left there after use.
        File shScript = new File(docDirName + "/showrpms.sh");
        try
        {
          ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(shScript)));
          ps.println("#!/bin/sh");
          // LD_ASSUME_KERNEL is unset in the script's shell, so `rpm -qa` runs without it whatever
          // the tool's own environment holds.
          ps.println("unset LD_ASSUME_KERNEL");
          ps.println("rpm -qa");
          ps.close();
        }
        catch(Exception ex)
        {
          log.println("rpm wrapper could not be created: " + ex);
          ps = null;
        }
        if(ps != null)
        {
          log.runCommand("chmod 0755 " + shScript.getAbsolutePath());
          log.println("Using showrpms.sh to get output of \"rpm -qa\"...");
          // The script is started by absolute path, which works only after the `chmod` above.
          log.runCommand(shScript.getAbsolutePath());
        }
        log.runCommand("ls -l /usr/lib");
        log.runCommand("ls -l /lib");
      }
      // On Solaris `/etc/release` is copied with `saveFile`, and a missing file is skipped without
      // a message.
      if(Platform.isSolaris)
      {
        saveFile("/etc/release");
        log.runCommand("pkginfo -l");
        log.runCommand("showrev -p");
        log.runCommand("coreadm");
        log.runCommand("pkginfo SUNWuiu8");
      }
      if(Platform.isHPUX)
      {
        log.runCommand("tusc -V");
        log.runCommand("/usr/sbin/swlist");
        log.runCommand("/usr/sbin/swlist -l product");
      }
    }
  }

  //---------------------------------------------------------------------------
  // saveMiscInfo
  private void saveMiscInfo()
  {
    // Windows collects nothing here.
    if(!Platform.isWin32)
    {
      log.runCommand("ipcs -a");
      log.runCommand("ps -ef");
      log.runCommand("id");

      // run ulimit -a through a shell script
      PrintStream ps = null;
      // `ulimit` is a shell builtin with no program of its own, so it is run inside a small script
      // written to the doc directory.
      File wrapper = new File(docDirName + "/showulimit.sh");
      try
      {
        ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(wrapper)));
        ps.println("#!/bin/sh");
        ps.println("ulimit -a");
        ps.close();
      }
      catch(Exception ex)
      {
        log.println("ulimit wrapper could not be created: " + ex);
        ps = null;
      }
      if(ps != null)
      {
        log.runCommand("chmod 0755 " + wrapper.getAbsolutePath());
        // The script reports the limits of a fresh `/bin/sh`, which inherits the tool's own
        // limits.
        log.runCommand(wrapper.getAbsolutePath());
      }
    }
  }

  //---------------------------------------------------------------------------
  // reportServerVersion
  private void reportServerVersion(String command)
  {
    boolean success = false;
    // Runs the given server command with its -V option and extracts the version from its output.
    BatchJob job = new BatchJob(command);
    job.run();
    log.reportJobResults(job);
    // Output is parsed only when the job ran cleanly, but the job results are logged either way.
    if(job.ranOk())
    {
      ArrayList lines = job.getStdout();
      for(int i = 0;i < lines.size();i++)
      {
        String s = (String)lines.get(i);
        // The first line containing "Server version:" is used.
        if(s.indexOf("Server version:") != -1)
        {
          // The version follows the first '/'. For "Server version: Name/2.0.47 (Unix)", the text
          // after the slash is split on spaces and gives "2.0.47".
          int pos = s.indexOf("/");
          if(pos != -1)
          {
            // If nothing follows the slash, the loop goes on to later lines.
            StringTokenizer st = new StringTokenizer(s.substring(pos + 1)," ");
            if(st.hasMoreTokens())
            {
              String version = st.nextToken();
              System.out.println("Web server version: " + version);
              report.println("Web server version: " + version);
              log.println("Web server version: " + version);
              success = true;
              break;
            }
          }
        }
      }
    }
    // Failure covers a job that did not run cleanly as well as output with no usable version line.
    // It is announced on the report and the console.
    if(!success)
    {
      report.println("The web server version could not be determined.");
      System.out.println("The web server version could not be determined.");
    }
  }

  //---------------------------------------------------------------------------
  // saveStandardDoc
  private void saveStandardDoc(String docDir)
  {
    // The signature file is shown for every layout. The steps after it depend on which executables
    // are present under the install root.
    log.showFileContents(installRoot + File.separator + "version.signature");
    if(Platform.isWin32)
    {
      // On Windows, bin/Apache.exe selects the layout with bin, lib and modules directories.
      // Otherwise the executable is expected in the root itself.
      boolean is130 = new File(installRoot + File.separator + "bin" + File.separator + "Apache.exe").exists();
      if(is130)
      {
        reportServerVersion(installRoot + File.separator + "bin" + File.separator + "Apache -V");
        showDirectory(installRoot + "/bin");
        showDirectory(installRoot + "/lib");
        showDirectory(installRoot + "/modules");
      }
      else
      {
        reportServerVersion(installRoot + File.separator + "Apache -V");
        showDirectory(installRoot);
        showDirectory(installRoot + "/modules");
      }
    }
    else if(new File(installRoot + File.separator + "bin" + File.separator + "envvars-std").exists())
    {
      // On UNIX, bin/envvars-std selects the `apachectl` layout, and bin/envvars is shown as well.
      // Without it the `httpd` command and a libexec directory are used.
      reportServerVersion(installRoot + File.separator + "bin" + File.separator + "apachectl -V");
      showDirectory(installRoot + "/bin");
      showDirectory(installRoot + "/modules");
      log.showFileContents(installRoot + File.separator + "bin" + File.separator + "envvars");
    }
    else  // !Win32 and there isn't a bin/envvars-std file
    {
      // This layout runs `bin/httpd -V` and lists bin and libexec instead of modules.
      reportServerVersion(installRoot + File.separator + "bin" + File.separator + "httpd -V");
      showDirectory(installRoot + "/bin");
      showDirectory(installRoot + "/libexec");
    }
    // The start script and the server binary are copied on every UNIX layout. Missing ones are
    // skipped.
    if(!Platform.isWin32)
    {
      saveFile(installRoot + File.separator + "bin" + File.separator + "apachectl");
      saveFile(installRoot + File.separator + "bin" + File.separator + "httpd");
    }
    // `ldd` shows the shared libraries the server binary resolves on Linux and Solaris.
    if(Platform.isLinux||Platform.isSolaris)
      log.runCommand("ldd " + installRoot + File.separator + "bin" + File.separator + "httpd");
    // The whole conf tree is copied with flattened names through `saveTree`.
    saveTree(installRoot + File.separator + "conf");
    if(Platform.isWin32)
    {
      // Windows and UNIX use different log file names, error.log versus error_log, so each
      // platform copies its own set.
      saveFile(installRoot + File.separator + "bin" + File.separator + "ikeyman.bat");
      saveFile(installRoot + File.separator + "logs" + File.separator + "error.log");
      saveFile(installRoot + File.separator + "logs" + File.separator + "access.log");
    }
    else
    {
      saveFile(installRoot + File.separator + "bin" + File.separator + "ikeyman");

      saveFile(installRoot + File.separator + "logs" + File.separator + "error_log");
      saveFile(installRoot + File.separator + "logs" + File.separator + "access_log");
    }
    // The pid file is saved on every platform.
    saveFile(installRoot + File.separator + "logs" + File.separator + "httpd.pid");
    // `showEnvvars` must come before `saveJavaInfo`, because it fills the `path` field that the
    // Java search reads.
    showEnvvars();
    saveOSInfo();
    saveNetworkInfo();
    saveMachineInfo();
    // `saveJavaInfo` also reads `installRoot` to look for a bundled `_jvm`.
    saveJavaInfo();
    showGskitLevels(docDir);
    saveMiscInfo();
  }

  //---------------------------------------------------------------------------
  // describeDocDir
  private void describeDocDir(String docDir)
  {
    // Tells the user where the material is and how to package it. The advice is printed only to
    // the console.
    System.out.println("Reports, log files, and configuration files have been saved to directory");
    System.out.println("  " + docDir);
    System.out.println("If you have additional log files or configuration files, copy them there");
    System.out.println("before packing up the directory.");
    System.out.println("Web server log and conf files other than the default will have to be");
    System.out.println("copied manually.");
    System.out.println("WebSphere plug-in conf and log files will have to be copied manually.");
    System.out.println();
    System.out.println("Hint for packing up the directory:");
    // The packing hint suggests zip on Windows, and tar followed by gzip elsewhere, each named
    // after the doc directory.
    if(Platform.isWin32)
    {
      System.out.println("  zip -r " + docDir + ".zip " + docDir);
      System.out.println("  (or use any other program to create a .zip)");
    }
    else
    {
      System.out.println("  tar -cf " + docDir + ".tar " + docDir);
      System.out.println("  gzip " + docDir + ".tar");
    }
    // Writes the end banner that closes the report started by the constructor's start banner.
    report.println(new Date() + " end of report");
  }

  //---------------------------------------------------------------------------
  // saveCoredumpDoc
  private void saveCoredumpDoc(String docDir,String path_to_core)
  {
    // The command is run through `/bin/sh -c`, because the `>` redirection into the doc directory
    // needs a shell.
    String[] stringsCommand = new String[3];
    stringsCommand[0] = "/bin/sh";
    stringsCommand[1] = "-c";
    // Produces a command like "strings /tmp/core > CrashDoc.200509071312/core_file_strings".
    stringsCommand[2] = "strings " + path_to_core + " > " + docDir + File.separator + "core_file_strings";
    BatchJob job = new BatchJob(stringsCommand);
    job.run();
    log.reportJobResults(job);

    // `pldd` is run only on Solaris. `ls`, `cksum` and `file` run on every platform.
    if(Platform.isSolaris)
      log.runCommand("pldd " + path_to_core);
    log.runCommand("ls -la " + path_to_core);
    log.runCommand("cksum " + path_to_core);
    // The `file` output is kept so its first line can be checked to confirm the given path really
    // is a core dump.
    BatchJob fileJob = new BatchJob("file " + path_to_core);
    fileJob.run();
    log.reportJobResults(fileJob);

    // Check for common mistake: wrong dump specified
    if(fileJob.ranOk()&&fileJob.getExitCode() == 0)
    {
      // Only the first output line is examined, and only when `file` ran cleanly with exit code 0.
      ArrayList lines = fileJob.getStdout();
      if(lines.size() >= 1)
      {
        // The warning is skipped when the line contains "core file", or matches either of the two
        // other accepted patterns.
        String resp = (String)lines.get(0);
        // The checks are nested, so the warning below appears only when all three tests fail.
        if(resp.indexOf("core file") == -1)
          if(!(resp.indexOf("ELF 32-") == 0&&resp.indexOf("MSB") != -1&&resp.indexOf("httpd") != -1))
            if(!(resp.indexOf("non r") != -1&&resp.indexOf("32-bit, httpd") != -1))
            {
              reportError("Warning!  The `file' command does not identify " + path_to_core + " as a");
              reportError("coredump.");
              reportError();
              reportError("Output from `file' command:");
              reportError("  " + resp);
              reportError("The expected string \"core file\" does not appear.");
              reportError();
              reportError("If " + path_to_core + " is not the right coredump file, interrupt");
              reportError("this program and run it again with the correct path to the coredump.");
              reportError("If " + path_to_core + " is the correct path, ignore this warning.");
              reportError();
              // Waits 10 seconds after the warning so the user can interrupt before long
              // collection steps run with the wrong file. An interrupt ends the wait early.
              try{Thread.sleep(10000);}
              catch(InterruptedException e)
              {
              }
            }
      }
    }

    // The file length decides whether the core is copied into the doc directory.
    File input = new File(path_to_core);
    long inputLength = input.length();
    // A zero length skips the copy silently. `main` already refuses empty core files before
    // getting here.
    if(inputLength != 0)
    {
      // A core of 50 MiB, which is 52428800 bytes, is at least 31457280 and is not copied. A core
      // of 10 MiB is copied.
      if(inputLength < MAX_CORE_SIZE)
      {
        // The copy is always named "core" in the doc directory, whatever the source file was
        // called.
        File output = new File(docDir + File.separator + "core");
        InputStream in = null;
        OutputStream out = null;
        try
        {
          in = new FileInputStream(input);
          out = new FileOutputStream(output);
          int bytesRead;
          byte[] buf = new byte[8192];
          while((bytesRead = in.read(buf)) != -1)
            out.write(buf,0,bytesRead);
          if(in != null)
            in.close();
          if(out != null)
            out.close();
          report.println("core file copied to " + output.getAbsolutePath());
        }
        catch(IOException ioe)
        {
          report.println("an error occurred copying the core file");
        }
      }
      else
      {
        // Oversized cores are reported with their length, and the console shows a banner asking
        // the user to handle the file manually.
        report.println("not copying the core file due to size (" + inputLength + ")");
        System.out.println();
        System.out.println("******************************************************************************");
        System.out.println("* The core file is not being copied into the documentation directory         *");
        System.out.println("* automatically due to size.  If it is not too big to easily transfer, you   *");
        System.out.println("* can copy it manually into the documentation directory.  Otherwise, keep a  *");
        System.out.println("* copy of it in case IBM support needs it for problem diagnosis.             *");
        System.out.println("******************************************************************************");
        System.out.println();
      }
    }
  }

  //---------------------------------------------------------------------------
  // gatherCrashDoc
  public void gatherCrashDoc(String docDir,String path_to_core)
  {
    // Exits at once if the core cannot be read, before any directory content is written.
    checkFileReadable(path_to_core);
    // Standard documentation is gathered before the backtracer check, so it is saved even when the
    // tools are missing.
    saveStandardDoc(docDir);
    // Exits here when the backtrace tools are absent, so neither the core copy nor the backtraces
    // are attempted.
    checkForBackTracer();
    saveCoredumpDoc(docDir,path_to_core);
    // A process object without a pid describes the crashed process, and it is filled from the core
    // file.
    ServerProcess p = new ServerProcess();
    // The executable path is the install's bin/httpd and is passed with the core to the
    // backtracer.
    p.setCmdName(installRoot + File.separator + "bin" + File.separator + "httpd");
    ServerBackTracer bt = new ServerBackTracer(log);
    // A true result only prints a separator line. The summary and crashing-thread details below
    // are written either way.
    boolean tracesRetrieved = bt.getBacktraces(p,path_to_core);
    if(tracesRetrieved)
      report.println();
    else
    {
      // The failure reason is printed, and it is matched by substring to decide on the extra
      // banner below.
      String reason = bt.getFailureReason();
      reportError();
      reportError("Backtraces for core file " + path_to_core + " could not be retrieved.");
      reportError("Possible reason: " + reason);
      reportError();
      // The banner appears only when the reason contains the exact full-core text.
      if(reason.indexOf("Core dump is not a full core dump (check AIX \"full core\" settings)") != -1)
      {
        reportError("*********************************************************");
        reportError("* The AIX \"full core\" option was not enabled at the     *");
        reportError("* time of the crash.  The coredump may not contain      *");
        reportError("* information required to diagnose the problem.  Submit *");
        reportError("* the documentation for this crash to IBM support for   *");
        reportError("* analysis, but also review the information about the   *");
        reportError("* AIX \"full core\" option in the ihsdiag documentation   *");
        reportError("* so that more information is saved in the coredump if  *");
        reportError("* the crash occurs again.  The relevant section of the  *");
        reportError("* ihsdiag documentatation is titled \"configuring IHS    *");
        reportError("* and the OS to take core dumps.\"                       *");
        reportError("*********************************************************");
        reportError();
      }
    }
    report.println("Summary of the process which crashed:");
    report.print(p.summarize());
    // With no identifiable crashing thread, the note below is printed only if traces were obtained
    // at all.
    ServerThread t = p.getCrashingThread();
    ServerBackTrace bte = null;
    if(t != null)
    {
      report.println();
      report.println("Information about the thread which crashed:");
      report.print(t);
      bte = t.getBackTrace();
      if(bt != null)
      {
        String btString = bte.toString(true);
        // The crashing thread's backtrace is matched against known patterns, and a non-null
        // description is printed in parentheses under the thread.
        BacktraceAnalyzer analyzer = new BacktraceAnalyzer(btString,true);
        String matchMsg = analyzer.getDescription();
        if(matchMsg != null)
          report.println("    (" + matchMsg + ")");
      }
    }
    else
      if(tracesRetrieved)
        report.println("The crashing thread could not be determined automatically.");
    describeDocDir(docDir);
  }

  //---------------------------------------------------------------------------
  // seeIfServerResponds
  boolean seeIfServerResponds()
  {
    boolean isResponding;
    // Without an address from the command line, `serverIp` is null and the port is 0, so no HTTP
    // probe is made and false is returned.
    if((serverIp == null)||(serverInsecurePort == 0))
    {
      report.println("Skipping web server test (no server IP or port specified)...");
      isResponding = false;
    }
    else
    {
      report.println("Checking ability to respond to a simple request:");
      // Delegates to `isServerResponding`, which sends a request with no Host header and expects a
      // 400 reply.
      isResponding = isServerResponding();
      if(isResponding)
      {
        report.println("  The server responded as expected to a simple request ");
        report.println("  which bypassed all plug-in modules.");
      }
      else
      {
        report.println("  The server is not responding to the simplest requests in a reasonable ");
        report.println("  period of time.");
      }
    }
    return isResponding;
  }

  //---------------------------------------------------------------------------
  // checkPidRunning
  private boolean checkPidRunning(ServerProcess p)
  {
    // False is returned after logging and reporting. Callers then end the program.
    if(!p.isAlive(log))
    {
      long pid = p.getPid();
      log.println("The check for process " + pid + " failed.");
      reportError("The specified process " + pid + " is not active, or the ps");
      reportError("command could not display it.  Execution cannot continue.");
      return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------
  // checkPidAccessible
  private boolean checkPidAccessible(ServerProcess p)
  {
    // Failure usually means the tool was not run with enough rights for the target process.
    // Callers exit on false.
    if(!p.isAccessible(log))
    {
      long pid = p.getPid();
      log.println("We don't have permissions to analyze pid " + pid + ".");
      reportError("We don't have permission to send signals to pid " + pid + ".");
      reportError("If that is the correct pid and you didn't run the tool as");
      reportError("root, you should re-run the tool as root.");
      return false;
    }
    return true;
  }

  //---------------------------------------------------------------------------
  // gatherHangDoc
  public void gatherHangDoc(String docDir,long pid)
  {
    // There are three collection passes. The pauses between them are 60 seconds, then 30 seconds,
    // and none after the last pass.
    final int NUM_TRACES = 3;  // number of passes
    boolean thereWasAnError = false;

    // Standard documentation is saved before the pid checks, so the directory holds it even when
    // the program exits below.
    saveStandardDoc(docDir);
    checkForBackTracer();
    // A pid of -1 means auto mode, where `main` received "auto". The single-process checks are
    // skipped and `describeAllProcesses` works from -1.
    if(pid == -1)  // auto
      log.println("GatherHangDoc was invoked in \"auto\" mode.");
    else
    {
      // An explicit pid must be alive, accessible and traceable, or the program exits with
      // guidance.
      ServerProcess p = new ServerProcess(pid);
      if(!checkPidRunning(p))
      {
        reportError();
        reportError("If that is the correct process id from the web server pid file but");
        reportError("the process is no longer active, you should re-run the tool in auto");
        reportError("mode (use \"auto\" for the parent-pid parameter).");
        reportError();
        System.exit(1);
      }
      // Permission failure exits the program after `checkPidAccessible` has explained the problem.
      if(!checkPidAccessible(p))
        System.exit(1);
      // Backtraces are loaded once up front so the loaded-library report below can be produced.
      if(!p.loadBacktraces(log))
      {
        log.println("The attempt to load backtraces for process " + p.getPid() + " failed.");
        reportError();
        reportError("An unknown error occurred accessing process " + pid + ".");
        reportError("Please send in the directory " + docDir + " for analysis.");
        System.exit(1);
      }
      // The loaded libraries are reported once, not on every pass.
      p.reportLoadedLibraries(log,report);
    }
    // Loops until three passes are done or `describeAllProcesses` fails to list any process.
    for(int iteration = 0;!thereWasAnError&&iteration < NUM_TRACES;iteration++)
    {
      // The status page is fetched only when the simple probe succeeded and a status path is
      // configured.
      if(seeIfServerResponds())
      {
        if(statusURI != null)
        {
          report.println("Saving the server status report to the log");
          serverStatus();
        }
      }
      // Connection state is logged on every pass, so changes between passes can be compared.
      log.runCommand("netstat -an");
      report.println("");
      report.println("Checking the state of all web server processes:");
      // Only a failed or empty process list stops further passes. Failures on single processes do
      // not.
      thereWasAnError = !describeAllProcesses(pid);
      // Both files are flushed each pass, so they are complete up to this point even if the user
      // interrupts the long pauses.
      report.flush();
      log.flush();

      if(!thereWasAnError)
      {
        // The pause is 60 - 30 × pass: 60 seconds after pass 0, 30 after pass 1, and 0 after pass
        // 2, which skips the pause.
        int slptime = 60 - iteration * 30;
        if(slptime > 0)
        {
          report.println(new Date() + " sleeping " + slptime + " seconds before gathering doc again...");
          report.flush();
          System.out.println();
          System.out.println("Seconds remaining before gathering information again:");
          for(int i = 0;i < 10;i++)
          {
            // Each pause is split into ten sleeps of `slptime` / 10 seconds. For 60 the countdown
            // prints 60, 54, 48 and so on, six seconds apart.
            int interval = slptime / 10;
            System.out.print((slptime - (interval * i)) + "...");
            try{Thread.sleep(interval * 1000);}
            catch(InterruptedException e)
            {
            }
          } 
          System.out.println();
        }
      }
      System.out.println();
    }
    describeDocDir(docDir);
  }

  //---------------------------------------------------------------------------
  // gatherHighCpuDoc
  public void gatherHighCpuDoc(String docDir,long pid)
  {
    final int NUM_TRACES = 3;  // number of passes
    boolean thereWasAnError = false;
    boolean traceScriptCreated;
    // The trace script is written into the doc directory, and each pass's trace output goes to
    // trace.<pass> there.
    String traceScriptFilename = docDir + File.separator + "traceprocess.sh";
    saveStandardDoc(docDir);
    checkForBackTracer();

    // Windows never gets a trace script, so the per-pass tracing step is skipped there.
    if(Platform.isWin32)
      traceScriptCreated = false;
    else
    {
      // `CreateTraceprocess.output` writes the script and reports success. A false result only
      // leaves a note in the report, and collection continues.
      traceScriptCreated = CreateTraceprocess.output(traceScriptFilename);
      if(traceScriptCreated)
        log.runCommand("chmod 0755 " + traceScriptFilename);
      else
      {
        report.println("Process trace script " + traceScriptFilename + " could not be created.");
        report.println("Some information will be missing.");
        report.println();
      }
    }

    // High-CPU collection always targets one explicit pid. `main` requires a positive number for
    // it, so there is no auto mode.
    ServerProcess p = new ServerProcess(pid);
    if(!checkPidRunning(p))
      System.exit(1);
    if(!checkPidAccessible(p))
      System.exit(1);
    // A failed load ends the program. On Linux the message adds the hint about thread ids versus
    // process ids.
    if(!p.loadBacktraces(log))
    {
      reportError();
      reportError("An unknown error occurred accessing process " + pid + ".");
      reportError("Please send in the directory " + docDir + " for analysis.");
      reportError();
      if(Platform.isLinux)
      {
        reportError("If process " + pid + " is not a real process id but instead is");
        reportError("a thread process id, try specifying the real process id.");
      }
      System.exit(1);
    }
    p.reportLoadedLibraries(log,report);

    // Same three-pass loop as `gatherHangDoc`, but it traces one process and stops when that
    // process's backtraces cannot be retrieved.
    for(int iteration = 0;!thereWasAnError&&iteration < NUM_TRACES;iteration++)
    {
      if(seeIfServerResponds())
      {
        if(statusURI != null)
        {
          report.println("Saving the server status report to the log");
          serverStatus();
        }
      }
      // Each pass also captures per-process performance data with platform-specific `ps` options
      // and environment.
      log.runCommand("netstat -an");
      if(!Platform.isWin32)
        log.runCommand("ps " + Platform.psPerfCmdOpts,Platform.psEnvvars);
      report.println("");
      report.println("Checking the state of the web server process:");
      System.out.println("Getting backtraces for process " + pid);
      // A failure here ends the loop after the error below is reported. Any earlier passes' data
      // stays in the log.
      thereWasAnError = !describeSingleProcess(pid);
      report.flush();
      log.flush();

      if(!thereWasAnError)
      {
        // trace the process for 10 seconds

        if(traceScriptCreated)
        {
          report.println(new Date() + " Tracing process " + pid + " for 10 seconds...");
          System.out.println("Tracing process " + pid + " for 10 seconds...");
          // The script is called with the pid, a duration of 10 seconds, and an output path ending
          // in the pass number, such as ".../trace.0".
          log.runCommand(traceScriptFilename + " " + pid + " 10 " + docDir + File.separator + "trace." + iteration);
        }
        // Same pause schedule as the hang task: 60 seconds, then 30, and none after the third
        // pass.
        int slptime = 60 - iteration * 30;
        if(slptime > 0)
        {
          report.println(new Date() + " sleeping " + slptime + " seconds before gathering doc again...");
          report.flush();
          System.out.println();
          System.out.println("Seconds remaining before gathering information again:");
          for(int i = 0;i < 10;i++)
          {
            int interval = slptime / 10;
            System.out.print((slptime - (interval * i)) + "...");
            try{Thread.sleep(interval * 1000);}
            catch(InterruptedException e)
            {
            }
          } 
          System.out.println();
        }
      }
      else
      {
        // Reports the failure and adds a second line if the process has since exited.
        reportError("Backtraces for process " + pid + " could not be retrieved.");
        if(!p.isAlive(log))
          reportError("Process " + pid + " is no longer active.");
      }
      System.out.println();
    }
    describeDocDir(docDir);
  }

  //---------------------------------------------------------------------------
  static String newDocDir(String task)
  {
    // Minute resolution means a second run of the same task within one minute finds the directory
    // already existing and exits.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    // The name is the task plus a timestamp, such as "HangDoc.200509071312", created relative to
    // the current directory.
    String dirname = task + "." + sdf.format(new Date());
    File f = new File(dirname);
    // An existing directory is never reused, so earlier material is never overwritten.
    if(f.exists())
    {
      System.err.println("New doc directory " + dirname + " already exists.");
      System.err.println("Please remove or rename it before continuing.");
      System.exit(1);
    }
    // `mkdir` creates only the last level, which is enough for a name made directly under the
    // current directory.
    boolean success = f.mkdir();
    if(!success)
    {
      System.err.println("New doc directory " + dirname + " could not be created.");
      System.exit(1);
    }
    return dirname;
  }

  // ---------------------------------------------------------------------------
  // gatherHangDocUsage
  public static void gatherHangDocUsage(String progName)
  {
    // Every usage method prints to stderr and exits, so callers can treat the call as the end of
    // the program.
    System.err.println("usage: " + progName + " GatherHangDoc {server-install-path} {parent-pid} {non-secure-address}");
    System.err.println();
    System.err.println("example: " + progName + " GatherHangDoc /usr/IBMIHS 1398 127.0.0.1:80");
    System.err.println();
    System.err.println("If the parent process has exited, leaving stranded children, specify \"auto\"");
    System.err.println("for the parent-pid parameter.");
    System.err.println("If there is no non-SSL port, specify \"-\" for the non-secure-address parameter.");
    // Exits with status 1 even though it only prints help. Callers rely on it never returning.
    System.exit(1);
  }

  // ---------------------------------------------------------------------------
  // gatherHighCpuDocUsage
  public static void gatherHighCpuDocUsage(String progName)
  {
    System.err.println("usage: " + progName + " GatherHighCpuDoc {server-install-path} {pid} {non-secure-address}");
    System.err.println();
    System.err.println("The pid parameter is the process id of a high-cpu process.");
    System.err.println("example: " + progName + " GatherHighCpuDoc /usr/IBMIHS 1398 127.0.0.1:80");
    System.err.println();
    System.err.println("If there is no non-SSL port, specify \"-\" for the non-secure-address parameter.");
    System.exit(1);
  }

  // ---------------------------------------------------------------------------
  // gatherCrashDocUsage
  public static void gatherCrashDocUsage(String progName)
  {
    System.err.println("usage: " + progName + " GatherCrashDoc {ServerInstallPath} {corefile}");
    System.err.println();
    System.err.println("example: " + progName + " GatherCrashDoc /usr/IBMIHS /tmp/core");
    System.err.println();
    System.exit(1);
  }

  // ---------------------------------------------------------------------------
  // installRootOk
  public static boolean installRootOk(String path_to_root)
  {
    // Requires the server executable to exist: Apache.exe in the root or in bin on Windows, and
    // bin/httpd elsewhere.
    File f;
    if(Platform.isWin32)
    {
      // look for Apache.exe in the root, then in bin
      f = new File(path_to_root + File.separator + "Apache.exe");
      // On Windows the root is checked first, and bin is tried only when the root has no
      // executable.
      if(!f.exists())
        f = new File(path_to_root + File.separator + "bin" + File.separator + "Apache.exe");
    }
    else
      f = new File(path_to_root + File.separator + "bin" + File.separator + "httpd");
    if(!f.exists())
      return false;
    return true;
  }

  // ---------------------------------------------------------------------------
  // parsePid
  static long parsePid(String arg)
  {
    // Returns a positive pid or exits. "abc" fails to parse and becomes -1, and "0" parses but
    // fails the positive check.
    long pid;
    boolean bad = false;
    try
    {
      // Parses as a `long`, so values beyond the `long` range throw and are rejected like
      // non-numbers.
      pid = Long.parseLong(arg);
    }
    catch(NumberFormatException e)
    {
      bad = true;
      pid = -1;
    }
    // Zero and negative values are rejected. That keeps -1 free as the auto-mode value set only by
    // `main`.
    if(pid <= 0)
      bad = true;
    if(bad)
    {
      System.err.println("[" + arg + "] is not a valid process id number.");
      System.exit(1);
    }
    return pid;
  }

  // ---------------------------------------------------------------------------
  // verifyInstallRoot
  private static void verifyInstallRoot(String installRoot)
  {
    // Only checks that the path exists. DescribeConfig uses this weaker check instead of
    // `installRootOk`, so it accepts any existing directory.
    if(!(new File(installRoot)).exists())
    {
      System.err.println("Web server directory \"" + installRoot + "\" does not exist.");
      System.exit(1);
    }
  }

  // ---------------------------------------------------------------------------
  // copyUntilTag
  // Copies lines from reader to outfilename until a line containing the tag
  // is found, or EOF.  If skipBlock is true, lines up to and including the
  // first empty line are not copied.
  private static void copyUntilTag(BufferedReader reader,String tag,String outfilename,boolean skipBlock)
  {
    // Reads from the same reader the caller uses, so the caller's next `readLine` continues after
    // the tag line, which is consumed here and not written.
    PrintWriter out = null;
    try
    {
      out = new PrintWriter(new BufferedWriter(new FileWriter(outfilename)));
      String s;
      boolean done = false;
      // Stops at the tag or at end of file. An unterminated section copies everything to the end.
      while(!done&&((s = reader.readLine()) != null))
      {
        // The tag is matched anywhere in the line, not only at its start.
        if(s.indexOf(tag) != -1)
          done = true;
        else
        {
          if(skipBlock)
          {
            // For sections written by `serverStatus`, the lines before the first empty line are
            // the HTTP response headers, so the extract holds only the body.
            if(s.length() == 0)
              skipBlock = false;
          }
          else
            out.println(s);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
    out.close();
  }

  // ---------------------------------------------------------------------------
  // parseLog
  // Copies each server status report in the log into its own file
  // in the extracts directory.
  private static void parseLog(String packagedir)
  {
    int serverStatusCount = 0;
    // Extracts go into an "extracts" subdirectory of the package, which is created if missing.
    File extractsDir = new File(packagedir + File.separator + "extracts");
    if(!extractsDir.exists())
      extractsDir.mkdir();
    BufferedReader in = null;
    try
    {
      in = new BufferedReader(new FileReader(packagedir + File.separator + "log"));
    }
    catch(FileNotFoundException e)
    {
      e.printStackTrace();
      System.exit(1);
    }
    try
    {
      String line;
      while((line = in.readLine()) != null)
      {
        // Each line containing the start marker opens a new numbered extract: serverstatus1.html,
        // serverstatus2.html, and so on, in log order.
        int matchPoint = line.indexOf("start of server status report");
        if(matchPoint != -1)
        {
          serverStatusCount++;
          // The same reader is passed on, so the search for the next start marker resumes after
          // this section's end tag.
          copyUntilTag(in,"end of server status report",
            extractsDir.getCanonicalPath() + File.separator + "serverstatus" + serverStatusCount + ".html",true);
        }
      }
      in.close();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      System.exit(1);
    }
  }

  // ---------------------------------------------------------------------------
  public static void main(String[] args)
  {
    // Program name shown in usage text and hints.
    String program = "java -jar ServerDoc.jar";

    // command-line parameters, logged in the report
    StringBuffer clparms = new StringBuffer("");

    // Without a task keyword, the task list is printed and the program exits.
    if(args.length < 1)
    {
      System.err.println("usage: " + program + " {task} {other-parameters}");
      System.err.println("tasks:");
      System.err.println("  DescribeSingleProcess");
      System.err.println("  DescribeAllProcesses");
      System.err.println("  ListAllProcesses");
      System.err.println("  GatherCrashDoc");
      System.err.println("  GatherHangDoc");
      System.err.println("  GatherHighCpuDoc");
      System.err.println("  CheckPlatform");
      System.err.println("  DescribeConfig");
      System.err.println("  ParseNetTrace");
      System.err.println("for help on a task, run \"" + program + " {task}\"");
      System.exit(1);
    }

    // Arguments are joined with single spaces so they can be recorded in the report as given, for
    // example "GatherHangDoc /srv auto -".
    for(int i = 0;i < args.length;i++)
    {
      clparms.append(args[i]);
      if(i + 1 < args.length)
        clparms.append(" ");
    }

    String task = args[0];

    // Task keywords are matched without case, so "gatherhangdoc" selects the same branch.
    if(task.equalsIgnoreCase("DescribeSingleProcess"))
    {
      if(args.length != 2)
      {
        System.err.println("usage: " + program + " DescribeSingleProcess serverpid");
        System.exit(1);
      }
      long pid = parsePid(args[1]);
      ServerDoc serverDoc = new ServerDoc();
      serverDoc.log = ServerDocLog.openLog("DescribeSingleProcess." + pid + ".log");
      // The report is pointed at the log, so summary and raw output end up in one file named after
      // the pid.
      serverDoc.report = serverDoc.log;
      boolean reported = serverDoc.describeSingleProcess(pid);
      if(!reported)
      {
        serverDoc.reportError("Backtraces for process " + pid + " could not be retrieved.");
        ServerProcess p = new ServerProcess(pid);
        if(!p.isAlive(serverDoc.log))
          serverDoc.reportError("Process " + pid + " is no longer active.");
        else if(!p.isAccessible(serverDoc.log))
          serverDoc.reportError("We don't have permission to analyze this process.");
      }
    }

    else if(task.equalsIgnoreCase("DescribeAllProcesses"))
    {
      if(args.length != 2)
      {
        System.err.println("usage: " + program + " DescribeAllProcesses serverparentpid");
        System.exit(1);
      }
      long pid = parsePid(args[1]);
      ServerDoc serverDoc = new ServerDoc();
      // Only the log is redirected. The report stays on standard output, so the summary appears on
      // the console.
      serverDoc.log = ServerDocLog.openLog("DescribeAllProcesses.log");
      serverDoc.describeAllProcesses(pid);
    }

    else if(task.equalsIgnoreCase("ListAllProcesses"))
    {
      if(args.length != 2)
      {
        System.err.println("usage: " + program + " ListAllProcesses serverpid");
        System.exit(1);
      }
      long pid = parsePid(args[1]);
      ServerDoc serverDoc = new ServerDoc();
      serverDoc.log = ServerDocLog.openLog("ListAllProcesses.log");
      serverDoc.listAllProcesses(pid);
    }

    else if(task.equalsIgnoreCase("GatherCrashDoc"))
    {
      // The crash task requires exactly an install path and a core file. Each check exits through
      // the usage method on failure.
      if(args.length != 3)
        gatherCrashDocUsage(program);
      String serverInstallPath = args[1];
      if(!installRootOk(serverInstallPath))
      {
        System.err.println();
        System.err.println(serverInstallPath + " is not an IHS installation directory.");
        System.err.println();
        gatherCrashDocUsage(program);
      }
      // The core path must be an existing regular file, not a directory or device.
      File f = new File(args[2]);
      if(!f.isFile())
      {
        System.err.println();
        System.err.println(args[2] + " is not an existing normal file.");
        System.err.println();
        gatherCrashDocUsage(program);
      }
      // An empty core would yield no backtraces, so the run stops with a hint about the core size
      // limit.
      if(f.length() == 0)
      {
        System.err.println("Fatal error: The specified core file, " + args[2] + ", is empty.");
        System.err.println("This may be caused by a coredump ulimit of 0 for IHS.");
        System.err.println("Run \"ulimit -c unlimited\" prior to starting IHS.");
        System.exit(1);
      }
      // The doc directory is created only after all argument checks pass, so invalid invocations
      // leave nothing behind.
      String docdir = newDocDir("CrashDoc");
      String logname = docdir + File.separator + "log";
      String reportname = docdir + File.separator + "report";
      PrintStream report = null;
      ServerDocLog log = null;

      // The log is opened before the report. The constructor then writes the start banner to the
      // report.
      log = ServerDocLog.openLog(logname);

      // the report is opened with autoflush
      try
      { report = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportname)),true); }
      catch(FileNotFoundException e)
      {
        System.err.println(e);
        System.err.println("The report file could not be opened.");
        e.printStackTrace();
        System.exit(1);
      }
      // `installRoot` is set right after construction and before `gatherCrashDoc`, because
      // `saveStandardDoc` builds its paths from it.
      ServerDoc doc = new ServerDoc(docdir,log,report);
      report.println("command-line parameters: " + clparms);
      // No address is set for the crash task, so `serverIp` stays null and no HTTP probe is made.
      doc.installRoot = serverInstallPath;
      doc.gatherCrashDoc(docdir,args[2]);
      report.close();
      log.close();
    }

    else if(task.equalsIgnoreCase("GatherHangDoc"))
    {
      if(args.length != 4)
        gatherHangDocUsage(program);
      String serverInstallPath = args[1];
      if(!installRootOk(serverInstallPath))
      {
        System.err.println();
        System.err.println(serverInstallPath + " is not an IHS installation directory.");
        System.err.println();
        gatherHangDocUsage(program);
      }
      long pid;
      // "auto" in any case becomes -1, the auto-mode value. Any other value must be a positive
      // pid.
      if(args[2].equalsIgnoreCase("auto"))
        pid = -1;
      else
        pid = parsePid(args[2]);
      String ip_port = args[3];
      String serverip = null;
      int serverport = 0;
      String serverStatusURI = null;
      // "-" leaves the address null, the port 0 and the status path null, which disables the HTTP
      // probes and the status fetch.
      if(!ip_port.equals("-"))
      {
        int pos = ip_port.indexOf(':');
        if(pos != -1)
        {
          serverip = ip_port.substring(0,pos);
          try
          { serverport = Integer.parseInt(ip_port.substring(pos + 1)); }
          catch(NumberFormatException e)
          { serverport = -1; }
        }
        // Rejected are a missing colon, a port that does not parse (set to -1 above), and ports
        // outside 1 to 65535 such as 70000.
        if((pos == -1)||(serverport < 1||serverport > 65535))
        {
          System.err.println("The non-secure-address parameter is invalid.");
          System.err.println();
          gatherHangDocUsage(program);
        }
        // The status path is set only when an address was given, so `serverStatus` always has a
        // host to contact.
        serverStatusURI = "/server-status/?showmodule";
      }
      String docdir = newDocDir("HangDoc");
      String logname = docdir + File.separator + "log";
      String reportname = docdir + File.separator + "report";
      PrintStream report = null;
      ServerDocLog log = null;

      log = ServerDocLog.openLog(logname);

      // the report is opened with autoflush
      try
      { report = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportname)),true); }
      catch(FileNotFoundException e)
      {
        System.err.println(e);
        System.err.println("The report file could not be opened.");
        e.printStackTrace();
        System.exit(1);
      }
      ServerDoc doc = new ServerDoc(docdir,log,report);
      report.println("command-line parameters: " + clparms);
      doc.installRoot = serverInstallPath;
      // The address fields must be set before `gatherHangDoc` runs, because every pass reads them
      // through `seeIfServerResponds` and `serverStatus`.
      doc.serverIp = serverip;
      doc.statusURI = serverStatusURI;
      doc.serverInsecurePort = serverport;
      doc.gatherHangDoc(docdir,pid);
      report.close();
      log.close();
    }

    else if(task.equalsIgnoreCase("GatherHighCpuDoc"))
    {
      if(args.length != 4)
        gatherHighCpuDocUsage(program);
      String serverInstallPath = args[1];
      if(!installRootOk(serverInstallPath))
      {
        System.err.println();
        System.err.println(serverInstallPath + " is not an IHS installation directory.");
        System.err.println();
        gatherHighCpuDocUsage(program);
      }
      // Unlike GatherHangDoc, "auto" is not accepted here, so `parsePid` rejects it and exits.
      long pid = parsePid(args[2]);
      String ip_port = args[3];
      String serverip = null;
      int serverport = 0;
      String serverStatusURI = null;
      if(!ip_port.equals("-"))
      {
        int pos = ip_port.indexOf(':');
        if(pos != -1)
        {
          serverip = ip_port.substring(0,pos);
          try
          { serverport = Integer.parseInt(ip_port.substring(pos + 1)); }
          catch(NumberFormatException e)
          { serverport = -1; }
        }
        if((pos == -1)||(serverport < 1||serverport > 65535))
        {
          System.err.println("The non-secure-address parameter is invalid.");
          System.err.println();
          gatherHighCpuDocUsage(program);
        }
        serverStatusURI = "/server-status/?showmodule";
      }
      // Uses the same directory, log and report setup as the hang task, under the HighCpuDoc
      // prefix.
      String docdir = newDocDir("HighCpuDoc");
      String logname = docdir + File.separator + "log";
      String reportname = docdir + File.separator + "report";
      PrintStream report = null;
      ServerDocLog log = null;

      log = ServerDocLog.openLog(logname);

      // the report is opened with autoflush
      try
      { report = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportname)),true); }
      catch(FileNotFoundException e)
      {
        System.err.println(e);
        System.err.println("The report file could not be opened.");
        e.printStackTrace();
        System.exit(1);
      }
      ServerDoc doc = new ServerDoc(docdir,log,report);
      report.println("command-line parameters: " + clparms);
      doc.installRoot = serverInstallPath;
      doc.serverIp = serverip;
      doc.statusURI = serverStatusURI;
      doc.serverInsecurePort = serverport;
      doc.gatherHighCpuDoc(docdir,pid);
      report.close();
      log.close();
    }

    else if(task.equalsIgnoreCase("DescribeConfig"))
    {
      if(args.length != 2)
      {
        System.err.println("usage: " + program + " DescribeConfig {ServerInstallPath}");
        System.err.println();
        if(Platform.isWin32)
          System.err.println("example: " + program + " DescribeConfig \"C:\\Program Files\\IBM HTTP Server 1.3.28.1\"");
        else
          System.err.println("example: " + program + " DescribeConfig /usr/IBMIHS");
        System.err.println();
        System.exit(1);
      }
      String serverInstallPath = args[1];
      // Only existence of the install root is checked here, not the presence of a server
      // executable.
      verifyInstallRoot(serverInstallPath);
      String docdir = newDocDir("ServerConfig");
      String logname = docdir + File.separator + "log";
      String reportname = docdir + File.separator + "report";
      PrintStream report = null;
      ServerDocLog log = null;

      log = ServerDocLog.openLog(logname);

      // the report is opened with autoflush
      try
      { report = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportname)),true); }
      catch(FileNotFoundException e)
      {
        System.err.println(e);
        System.err.println("The report file could not be opened.");
        e.printStackTrace();
        System.exit(1);
      }
      ServerDoc doc = new ServerDoc(docdir,log,report);
      report.println("command-line parameters: " + clparms);
      doc.installRoot = serverInstallPath;
      doc.saveStandardDoc(docdir);
      report.println("Information about the installation has been saved.");
      report.close();
      log.close();
      // Called after the report is closed, so the console hints are printed after the report file
      // has been written.
      doc.describeDocDir(docdir);
    }

    else if(task.equalsIgnoreCase("CheckPlatform"))
    {
      // `Platform.check` reports which tools are available. This is the check recommended when the
      // backtrace tools are missing.
      Platform.check();
    }

    else if(task.equalsIgnoreCase("ParseNetTrace"))
    {
      if(args.length != 3)
      {
        System.err.println("usage: " + program + " ParseNetTrace tracefile outputdir");
        System.exit(1);
      }
      // The `NetTraceParser` constructor does all the work. Missing files and other I/O errors
      // both end the program with status 1.
      try
      { new NetTraceParser(args[1],args[2],true,true); }
      catch(FileNotFoundException fnfe)
      {
        System.err.println(fnfe);
        System.exit(1);
      }
      catch(IOException ioe)
      {
        System.err.println(ioe);
        System.exit(1);
      }
    }

    else if(task.equalsIgnoreCase("ParseLog"))
    {
      if(args.length != 2)
      {
        System.err.println("usage: " + program + " ParseLog packagedir");
        System.err.println("example: " + program + " ParseLog /tmp/HangDoc.200509071312");
        System.exit(1);
      }
      // Works on an existing package directory, such as one made by GatherHangDoc, and writes its
      // extracts there.
      parseLog(args[1]);
    }

    else
    {
      // Any unknown keyword ends the program with status 1.
      System.err.println("Unexpected keyword: " + task);
      System.exit(1);
    }
  }
}
