/*
 * Splits a stream of HTTP messages, as one direction of a traced connection holds them, into a
 * file of their header blocks and a file of their bodies. The messages are taken one after
 * another: the header block, through its blank line, goes to the header file; the body, which
 * ends after Content-Length bytes or is decoded from chunked transfer coding, goes to the body
 * file. A response without either runs to the end of the stream; such a request has no body.
 * Once checkGzipped has been called, a gzip-encoded body is written decompressed.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class HTTPSplitter
{
    static final int REQUEST  = 1;
    static final int RESPONSE = 2;

    private InputStream in;
    private OutputStream hdr;
    private OutputStream body;
    private int kind;
    private boolean decodeGzip = false;

    public HTTPSplitter(String inFile, int kind, String hdrFile, String bodyFile)
	throws IOException
    {
	this.kind = kind;
	in = new BufferedInputStream(new FileInputStream(inFile));
	hdr = new BufferedOutputStream(new FileOutputStream(hdrFile));
	body = new BufferedOutputStream(new FileOutputStream(bodyFile));
    }

    /**
     * From now on a body whose headers say Content-Encoding: gzip is written decompressed.
     */
    public void checkGzipped()
    {
	decodeGzip = true;
    }

    public void run() throws IOException
    {
	String line;
	while ((line = readLine(hdr)) != null)
	{
	    long contentLength = -1;
	    boolean chunked = false;
	    boolean gzipped = false;
	    // the header block ends at the first empty line.
	    while ((line != null) && (line.length() != 0))
	    {
		String lc = line.toLowerCase();
		if (lc.startsWith("content-length:"))
		{
		    contentLength = Long.parseLong(lc.substring(15).trim());
		}
		else if (lc.startsWith("transfer-encoding:") && (lc.indexOf("chunked") != -1))
		{
		    chunked = true;
		}
		else if (lc.startsWith("content-encoding:") && (lc.indexOf("gzip") != -1))
		{
		    gzipped = true;
		}
		line = readLine(hdr);
	    }

	    ByteArrayOutputStream msgBody = new ByteArrayOutputStream();
	    if (chunked)
	    {
		long size;
		while ((line = readLine(null)) != null
		       && (size = Long.parseLong(line.split(";")[0].trim(), 16)) != 0)
		{
		    copy(size, msgBody);
		    readLine(null);
		}
		// skip any trailers through the closing empty line.
		while ((line != null) && ((line = readLine(null)) != null) && (line.length() != 0))
		    ;
	    }
	    else if (contentLength != -1)
	    {
		copy(contentLength, msgBody);
	    }
	    else if (kind == RESPONSE)
	    {
		copy(Long.MAX_VALUE, msgBody);
	    }

	    if (decodeGzip && gzipped)
	    {
		InputStream gz = new GZIPInputStream(new ByteArrayInputStream(msgBody.toByteArray()));
		byte buf[] = new byte[8192];
		int n;
		while ((n = gz.read(buf)) > 0)
		{
		    body.write(buf, 0, n);
		}
	    }
	    else
	    {
		msgBody.writeTo(body);
	    }
	}
	in.close();
	hdr.close();
	body.close();
    }

    /**
     * Reads one line, copying its bytes with the line end to out where out is not null, and
     * returns it without the line end; null at the end of the stream.
     */
    private String readLine(OutputStream out) throws IOException
    {
	StringBuffer buf = new StringBuffer();
	int c;
	while ((c = in.read()) != -1)
	{
	    if (out != null)
	    {
		out.write(c);
	    }
	    if (c == '\n')
	    {
		int len = buf.length();
		if ((len > 0) && (buf.charAt(len - 1) == '\r'))
		{
		    buf.setLength(len - 1);
		}
		return buf.toString();
	    }
	    buf.append((char) c);
	}
	return (buf.length() == 0) ? null : buf.toString();
    }

    private void copy(long count, OutputStream out) throws IOException
    {
	int c;
	while ((count-- > 0) && ((c = in.read()) != -1))
	{
	    out.write(c);
	}
    }
}
