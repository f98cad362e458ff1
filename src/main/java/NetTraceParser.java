/*
 * Converts a line-oriented network trace log into per-connection output directories. The
 * constructor reads the trace file line by line, tokenizes each line and, by the first matching
 * flag bit, routes it to startConnection, sendData, recvData, endConnection or setSendfileState.
 * These share the connections map, keyed by connection id, which holds one ConnectionInfo from a
 * connection-start line until its connection-end line. Sent and received bytes are decoded from
 * hex and appended to the connection's sent and recvd files, while meta records start and end
 * details. When a connection ends, these files can be split into header and body parts.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.StringTokenizer;

public class NetTraceParser
{
    /**
     * Bit masks tested against the hex flags field of each trace line; the constructor checks
     * LM_PROXY, LM_CONNSTART, LM_DATA_SEND, LM_DATA_RECV, LM_CONNEND and LM_SOCKCALL in that
     * order, so LM_DATA_TRUCATED or LM_INFO alone never selects a handler.
     */
    static final int LM_DATA_RECV    = 0x01;
    static final int LM_DATA_SEND    = 0x02;
    static final int LM_DATA_TRUCATED= 0x04;
    static final int LM_SOCKCALL     = 0x08;
    static final int LM_INFO         = 0x10;
    static final int LM_CONNSTART    = 0x20;
    static final int LM_CONNEND      = 0x40;
    static final int LM_PROXY        = 0x80;
    
    /**
     * Per-connection state held in the connections map; the three streams stay open from
     * startConnection until endConnection closes them, and the filenames are kept so the closed
     * files can be handed to HTTPSplitter by name.
     */
    private class ConnectionInfo {
	String connectionId;
	String clientIp;
	FileOutputStream sent, recvd;
	PrintStream meta;


	String sentFilename;
	String recvdFilename;
	String metaFilename;

	// the following is used for apr_sendfile handling.  When apr_sendfile
	// is called, this value indicates the number of header bytes that
	// will be sent.
	long headerBytesRemaining = -1;

	// once the header has been written, this value indicates the number
	// of bytes to generate in the sendfile'd file.
	long fileBytesToGenerate;

	// if this connection cannot be traced, mark it invalid.
	boolean valid = true;

	public String toString() {
	    return new StringBuffer()
		.append("connection from ")
		.append(clientIp)
		.append(" with id ")
		.append(connectionId)
		.toString();
	}
    }

    /**
     * Maps a connection id string to its ConnectionInfo; an entry is either a live traced
     * connection or an invalid placeholder from oldConnection, and endConnection removes it.
     */
    private HashMap connections = new HashMap();

    // these fields control whether HTTP requests and responses are
    // broken out into .hdr and .body files.
    private boolean splitResponses;
    private boolean splitRequests;
    
    /**
     * Handles a connection-start line: makes outputDir/clientIP if absent, then a fresh numbered
     * subdirectory for this connection, opens sent, recvd and meta there, and registers the
     * connection under connId. Any failure to create a directory or file ends the program.
     */
    private void startConnection(
	int lineNumber, String timeStamp, String clientIP, String connId,
	String outputDir)
    {
	ConnectionInfo ci = new ConnectionInfo();
	File clientDir = new File(outputDir + File.separator + clientIP);

	if (!clientDir.exists()) {
	    if (!clientDir.mkdir()) {
		System.err.println("couldn't create " + clientDir.getPath());
		System.exit(1);
	    }
	}

	// Tries 0, 1, 2 and so on, keeping the first number whose mkdir succeeds, so repeated
	// connections from one client never overwrite each other; e.g. with 0 and 1 already present,
	// this connection gets directory 2.
	int count = 0;
		
	File f;
	while (true) {
	    f = new File(clientDir.getPath() + File.separator + count);
	    if (f.mkdir()) {
		break;
	    }
	    count++;
	}
	
	ci.sentFilename = f.getPath() + File.separator + "sent";
	try {
	    ci.sent = new FileOutputStream(ci.sentFilename);
	} catch (FileNotFoundException e) {
	    System.err.println(e);
	    System.exit(1);
	}

	ci.recvdFilename = f.getPath() + File.separator + "recvd";
	try {
	    ci.recvd = new FileOutputStream(ci.recvdFilename);
	} catch (FileNotFoundException e) {
	    System.err.println(e);
	    System.exit(1);
	}

	ci.metaFilename = f.getPath() + File.separator + "meta";
	try {
	    ci.meta = new PrintStream(
		new BufferedOutputStream(
		    new FileOutputStream(ci.metaFilename)));
	} catch (FileNotFoundException e) {
	    System.err.println(e);
	    System.exit(1);
	}

	ci.meta.println("connection id string: " + connId);
	ci.meta.println("starting line number: " + lineNumber);
	ci.meta.println("starting time stamp:  " + timeStamp);
	// meta is buffered, so flushing here puts the start details on disk before later lines are
	// processed.
	ci.meta.flush();
	
	ci.clientIp = clientIP;
	ci.connectionId = connId;

	// A connection id may be reused only after its end line has removed the old entry; finding one
	// still present means the trace has an unterminated connection, and the program exits.
	ConnectionInfo prev = (ConnectionInfo) connections.put(connId, ci);

	if (prev != null) {
	    System.err.println(
		"Unterminated connection found in hash ("
		+ prev + ")");
	    System.err.println("(discovered at line " + lineNumber + ")");
	    System.exit(1);
	}
    }

    /**
     * Registers an invalid placeholder for an id whose start line never appeared, so later data
     * lines for it are dropped without further warnings and its end line removes it without
     * touching any files.
     */
    private void oldConnection(int lineNumber, String connId)
	throws IOException
    {
	ConnectionInfo ci = new ConnectionInfo();
	ci.connectionId = connId;
	ci.valid = false;

	ConnectionInfo prev = (ConnectionInfo) connections.put(connId, ci);

	if (prev != null) {
	    System.err.println(
		"Unterminated connection found in hash ("
		+ prev + ")");
	    System.err.println("(discovered at line " + lineNumber + ")");
	    System.exit(1);
	}
    }
    
    /**
     * Handles a connection-end line: writes end details to meta and closes all three streams
     * before any splitting, since HTTPSplitter works from the filenames. An unknown id only prints
     * a warning, and an invalid placeholder is just removed.
     */
    private void endConnection(int lineNumber, String timeStamp, String connId)
	throws IOException
    {
	ConnectionInfo ci = (ConnectionInfo) connections.remove(connId);
	if (ci == null) {
	    System.err.println(
		"end connection for non-existent connection with id " + connId
		+ " (line " + lineNumber + ")");
	} else if (ci.valid) {
	    ci.meta.println("ending line number:   " + lineNumber);
	    ci.meta.println("ending time stamp:    " + timeStamp);
	    ci.sent.close();
	    ci.recvd.close();
	    ci.meta.close();

	    // The recvd file, holding bytes from the client, is the one split when splitRequests is
	    // set; the sent file is split for splitResponses.
	    if (splitRequests) {
		HTTPSplitter hs1 = null;
		try {
		    hs1 = new HTTPSplitter(
			ci.recvdFilename, 1,
			ci.recvdFilename + ".hdr",
			ci.recvdFilename + ".body");
		} catch (IOException e) {
		    System.err.println(e);
		    System.exit(1);
		}
		try {
		    hs1.run();
		} catch (IOException e) {
		    System.err.println(e);
		    System.exit(1);
		}
	    }

	    if (splitResponses) {
		HTTPSplitter hs2 = null;
		try {
		    hs2 = new HTTPSplitter(
			ci.sentFilename, 2,
			ci.sentFilename + ".hdr",
			ci.sentFilename + ".body");
		} catch (IOException e) {
		    System.err.println(e);
		    System.exit(1);
		}

		// Only the response split calls checkGzipped, and it does so before run.
		hs2.checkGzipped();

		try {
		    hs2.run();
		} catch (IOException e) {
		    System.err.println(e);
		    System.exit(1);
		}
	    }
	}
    }

    /**
     * Decodes space-separated hex digit pairs into bytes and returns the count written; spaces are
     * skipped one at a time and any other character starts a two-digit pair. For example, "4A 0d"
     * yields bytes 0x4A and 0x0D and returns 2. The caller's array must have room for every pair
     * in the string.
     */
    private int parseHex(String hex, byte bytes[])
    {
	int si = 0;
	int di = 0;

	while (si < hex.length()) {
	    char d = hex.charAt(si);
	    if (d == ' ') {
		++si;
		continue;
	    } else {
		// The first digit fills the upper four bits, then the second digit is ORed into the lower
		// four.
		bytes[di] = (byte)
		    (Character.digit(d, 16) << 4);
		bytes[di] |= Character.digit(hex.charAt(si + 1), 16);
		++di;
		si += 2;
	    }
	}

	return di;
    }
    
    /**
     * Appends one data line's bytes to the connection's sent file; an unknown id is turned into an
     * invalid placeholder, so that line's bytes are not written anywhere.
     */
    private void sendData(int lineNumber, String connId, String hexData)
	throws IOException
    {
	ConnectionInfo ci = (ConnectionInfo) connections.get(connId);

	if (ci == null) {
	    System.err.println(
		"start-connection for " + connId + " not found in trace "
		+ "(line " + lineNumber + ")");
	    oldConnection(lineNumber, connId);
	    return;
	}

	if (ci.valid) {
	    byte buf[] = new byte[16];

	    int l = parseHex(hexData, buf);

	    ci.sent.write(buf, 0, l);

	    // While an apr_sendfile is pending, counts down the header bytes; when the count lands
	    // exactly on zero, fileBytesToGenerate '?' bytes are appended in place of the file
	    // contents and the state is reset to -1. E.g. with 417 header bytes and 1000 file bytes,
	    // once data lines totalling 417 bytes arrive, 1000 '?' bytes follow them.
	    if (ci.headerBytesRemaining != -1) {
		ci.headerBytesRemaining -= l;

		if (ci.headerBytesRemaining == 0) {
		    for (int i = 0; i < ci.fileBytesToGenerate; ++i) {
			ci.sent.write((byte) '?');
		    }
		    ci.headerBytesRemaining = -1;
		}
	    }
	}
    }

    /**
     * Same lookup and placeholder handling as sendData, but writes to the recvd file and does no
     * sendfile counting.
     */
    private void recvData(int lineNumber, String connId, String hexData)
	throws IOException
    {
	ConnectionInfo ci = (ConnectionInfo) connections.get(connId);

	if (ci == null) {
	    System.err.println(
		"start-connection for " + connId + " not found in trace "
		+ "(line " + lineNumber + ")");
	    oldConnection(lineNumber, connId);
	    return;
	}

	if (ci.valid) {
	    byte buf[] = new byte[16];

	    int l = parseHex(hexData, buf);

	    ci.recvd.write(buf, 0, l);
	}
    }

    // this method is called by the parser when an apr_sendfile call
    // is observed.  It sets up the body-generation process used to
    // model apr_sendfile i/o.

    private void
    setSendfileState(
	String connId, long headerBytes, long bytesToGenerate)
    {
	ConnectionInfo ci = (ConnectionInfo) connections.get(connId);

	if (ci == null) {
	    System.err.println(
		"start-connection for " + connId + " not found in trace");
	    return;
	}

	if (ci.valid) {
	    // A value other than -1 means an earlier sendfile's header count never reached zero; it is
	    // reported and then overwritten by the new one.
	    if (ci.headerBytesRemaining != -1) {
		System.err.println(
		    "confused!  headerBytesRemaining is "
		    + ci.headerBytesRemaining);
	    }
	    ci.headerBytesRemaining = headerBytes;
	    ci.fileBytesToGenerate = bytesToGenerate;
	}
    }

    /**
     * Does all the parsing: each non-empty line of inputFile is handled in order, so an instance
     * is created only for its effects on outputDir. Any exception while handling a line prints
     * that line and the stack trace and ends the program.
     */
    NetTraceParser(
	String inputFile, String outputDir,
	boolean splitRequests, boolean splitResponses)
	throws IOException
    {
	this.splitRequests = splitRequests;
	this.splitResponses = splitResponses;
	
	BufferedReader rdr = new BufferedReader(new FileReader(inputFile));
	String line = null;
	File file;
	file = new File(outputDir);

	int lineNumber = 0;
	boolean haveSeenProxyMessageP = false;

	if (!file.exists()) {
	    if (!file.mkdir()) {
		System.err.println("Output directory " + file.getName()
				   + " could not be created");
		System.exit(1);
	    }
	}

	// The reader is closed in the finally block, at end of file or after an I/O error.
	try {
	while ((line = rdr.readLine()) != null) {

	    if (line.length() == 0) {
		continue;
	    }
	    
	    // Counted only after blank lines are skipped, so reported line numbers count non-empty
	    // lines only.
	    ++lineNumber;

	    try {
		String timeStamp, connId, flagstr, clientIP;
		// Fields are space separated: date, time, connection id, a skipped field, the hex flags,
		// another skipped field, then the client IP; timeStamp holds only the first (date) token.
		StringTokenizer tok = new StringTokenizer(line, " ");

		// chew up date & time
		timeStamp = tok.nextToken();
		tok.nextToken();

		connId = tok.nextToken();
		tok.nextToken();
		flagstr = tok.nextToken();
		tok.nextToken();
		clientIP = tok.nextToken();

		// Flags are hex, e.g. "00000022" gives 0x22, which has LM_CONNSTART set, so the line
		// starts a connection and its LM_DATA_SEND bit is not acted on.
		int flags = Integer.parseInt(flagstr, 16);
	    
		if ((flags & LM_PROXY) != 0) {
		    /*
		     * We don't extract data exchanged with the origin server,
		     * but we tell the user once.
		     */
		    if (!haveSeenProxyMessageP) {
			String msg = "Data sent between the proxy and the "
			    + "origin server will not be extracted.";
			System.err.println(msg);
			haveSeenProxyMessageP = true;
		    }
		    // Proxy lines are ignored entirely, even when other flag bits are set.
		    continue; 
		} else if ((flags & LM_CONNSTART) != 0) {
		    startConnection(
			lineNumber, timeStamp, clientIP, connId, outputDir);
		} else if ((flags & LM_DATA_SEND) != 0) {
		    // The hex payload is located from the position of the token after the client IP; the
		    // substring starts 10 characters past that position and ends 45 past it, 35 characters
		    // in all, which parseHex decodes.
		    String dataStr = tok.nextToken();
		    int k = line.indexOf(dataStr);
		    sendData(lineNumber, connId,
			     line.substring(k + 9 + 1, k + 9 + 36));
		} else if ((flags & LM_DATA_RECV) != 0) {
		    String dataStr = tok.nextToken();
		    int k = line.indexOf(dataStr);
		    recvData(lineNumber, connId,
			     line.substring(k + 9 + 1, k + 9 + 36));
		} else if ((flags & LM_CONNEND) != 0) {
		    endConnection(lineNumber, timeStamp, connId);
		} else if ((flags & LM_SOCKCALL) != 0) {

		    //
		    // the following code parses socket calls.  It is a bit
		    // messy.  Here's a sample line:
		    //
		    // 06/07/06 00:33:17 9875 06E8 00000008 000001C0 203.0.113.5
		    //     SOCK apr_sendfile: 417/158 pending sent/begin header
		    //     bytes, 0/0 pending sent/begin file bytes, 0 trailer bytes
		    //
		    // the parse code just yanks out the number of header
		    // bytes and the number of file bytes in the event log.
		    // This is enough to use the body generation process to
		    // recreate apr_sendfile operations.
		    //
		    // If you try to use this information for another purpose,
		    // you'll need to parse more info from the apr_sendfile
		    // event line.
		    //
		    // Note that while the log event line suggests it's
		    // possible to have pending trailer bytes, those bytes
		    // do not belong to the header _or_ the file being sent.
		
		    tok.nextToken(); // skip SOCK
		    // Only apr_sendfile socket calls are used; any other call is skipped.
		    String opstr = tok.nextToken();
		    if (!opstr.equals("apr_sendfile")) {
			continue;
		    }

		    tok.nextToken();
		    String hdr = tok.nextToken();
		    // A header field without '/' is not in the count/count form, so the line is skipped.
		    if (hdr.indexOf('/') == -1) {
			continue;
		    }
		    tok.nextToken();
		    tok.nextToken();
		    String bytes = tok.nextToken();

		    int bpos = bytes.indexOf('/');
		    int pbpos = hdr.indexOf('/');

		    // Each count field is split at '/'; e.g. "417/158" gives 417 before the slash and 158
		    // after. The numbers before the slash in the header and file fields are what
		    // setSendfileState receives.
		    long hb = Long.parseLong(hdr.substring(0, pbpos));
		    long phb = Long.parseLong(hdr.substring(pbpos + 1));
		    long fb = Long.parseLong(bytes.substring(0, bpos));
		    long pfb = Long.parseLong(bytes.substring(bpos + 1));

		    tok.nextToken();
		    tok.nextToken();
		    String tbytes = tok.nextToken();
		    bpos = tbytes.indexOf('/');
		    long tb = Long.parseLong(tbytes.substring(0, bpos));
		    long ptb = Long.parseLong(tbytes.substring(bpos + 1));

		    // A sendfile with no file bytes needs no generated body, so the header countdown is
		    // not started.
		    if (fb != 0) {
			setSendfileState(connId, hb, fb);
		    }
		}
	    } catch (Exception ex) {
		System.err.println("An error occurred parsing line "
				   + lineNumber + ":");
		System.err.println(line);
		System.err.println(ex);
		ex.printStackTrace(System.err);
		System.exit(1);
	    }
	}
	} finally {
	    rdr.close();
	}
    }

    /**
     * Takes the trace file and output directory; splitting into header and body files is never
     * enabled from here.
     */
    public static void main(String args[])
    {
	if (args.length != 2) {
	    System.err.println("Usage: java NetTraceParser tracefile outputdir");
	    System.exit(1);
	}

	try {
	    new NetTraceParser(args[0], args[1], false, false);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    System.exit(1);
	} catch (IOException e) {
	    e.printStackTrace();
	    System.exit(1);
	}
    }
}
