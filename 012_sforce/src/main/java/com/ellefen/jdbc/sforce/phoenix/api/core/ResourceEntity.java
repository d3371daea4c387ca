/*
 * Presents a local file or a named resource as a repeatable HTTP entity. The constructors pick
 * either a File or a resource name and call init, which sets the content type and encoding. The
 * content type comes from sniffing the first bytes, unwrapping gzip when its magic bytes appear,
 * with the filename extension as a fallback; the encoding is gzip for ".gz" names. Streams come
 * from getStream, which first tries a jar connection with caching off and otherwise uses
 * openStream, the hook subclasses override. The length is worked out lazily and cached in a field
 * that writeTo also uses to size its buffer.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpEntity;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class ResourceEntity implements HttpEntity {

    //--------------------------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------------------------
    
    private final static int KEY_AHEAD_SIZE = 5;
    
    /**
     * One header instance shared by all entities with ".gz" names.
     */
    private static final Header gzipEncodingHeader =
                    new BasicHeader( "Content-Encoding", "gzip");
    
    //--------------------------------------------------------------------------------------------
    // Instance data
    //--------------------------------------------------------------------------------------------
    
    private File file;
    /**
     * Exactly one of file and resourceName is set by each public constructor; both are null for
     * subclasses that use the no-arg constructor.
     */
    private String resourceName;
    /**
     * -1 means not yet computed; getContentLength and writeTo fill it in.
     */
    private long length = -1L;
    protected Header contentType = null;
    protected Header contentEncoding = null;

    //--------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------
    
    protected ResourceEntity() { }
    
    ResourceEntity(File file) throws IOException {
        this.file = file;
        this.resourceName = null;
        // Only the file name is used for the extension and ".gz" checks.
        init(file.getName());
    }
    
    ResourceEntity( com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession session, String resourcePath) throws IOException {
        
        URI url;
        try {
            url = session.getResourceURL(resourcePath).toURI();
        }
        catch (URISyntaxException ex) {
            throw com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory.uriSyntaxException(ex);
        }
        
        // file: URLs are read straight from disk; any other scheme keeps the resource path for
        // later lookups.
        if("file".equals(url.getScheme()) ) {
            this.file = new File(url.getSchemeSpecificPart());
            this.resourceName = null;
        }
        else {
            this.file = null;
            this.resourceName = resourcePath;
        }
        
        // The full URL string is passed, so the extension checks look at the end of the URL.
        init(url.toString());
    }
    
    //--------------------------------------------------------------------------------------------
    // Instance methods
    //--------------------------------------------------------------------------------------------

    protected void init(String resourceName) throws IOException {
        contentType = detectContentType(resourceName);
        contentEncoding = detectContentEncoding(resourceName);
    }
    
    File getFile() {
        return this.file;
    }
    
    protected Header detectContentType(String resourceName) throws IOException {
        InputStream detectionStream = null;
        try {
            detectionStream = new BufferedInputStream(getStream());
            // The mark covers two bytes, enough to reset after peeking at the two-byte gzip magic
            // 0x1f 0x8b.
            detectionStream.mark(2);
            int first = detectionStream.read();
            
            
            if ( first == 0x1f) {
                // Check GZIP header
                int second = detectionStream.read() & 0x0ff;
                // Reset in both cases; when the stream is not gzip, the read that follows returns
                // 0x1f again.
                detectionStream.reset();
                if ( second == 0x8b ) {
                    detectionStream = new GZIPInputStream(detectionStream);
                }
                first = detectionStream.read();
            }
                
            // Peek at first "visible" character to determine XML vs. JSON
            int rem = KEY_AHEAD_SIZE;
            // Looks at up to six bytes (rem goes 5 down to 0). For example, "  {" is reported as
            // JSON on the third byte, while six bytes without '<', '[' or '{' fall through to the
            // extension check.
            while (rem >= 0 && first != -1 ) {
                switch(first) {
                case '<':
                    return StringUtils.XML_HEADER;
                case '[':
                case '{':
                    return StringUtils.JSON_HEADER;
                default:
                    break;
                }
                first = detectionStream.read();
                rem--;
            }
        }
        finally {
            StringUtils.closeQuietly(detectionStream);
        }
        
        // Fall back on filename extension
        if (resourceName != null) {
            // "report.json.gz" becomes "report.json", and the extension "json" selects JSON. A
            // name with no dot uses the whole name as the extension.
            if ( resourceName.endsWith(".gz")) {
                resourceName = resourceName.substring(0, resourceName.length() - 3);
            }
            String ext = resourceName.substring(resourceName.lastIndexOf('.') + 1);
            switch(ext) {
            case "json":
            case "rest":
                return StringUtils.JSON_HEADER;
            case "xml":
                return StringUtils.XML_HEADER;
            case "yaml":
                return StringUtils.YAML_HEADER;
            case "csv":
                return StringUtils.CSV_HEADER;
            }
        }
        
        return StringUtils.OCTET_STREAM_HEADER;
    }
        
    /**
     * Any exception here is swallowed, including the cast failure for a URL that is not a jar URL,
     * and the entity then falls back to openStream.
     */
    private InputStream getStream() throws IOException {
    	
    	try {
			// Read the resource through a jar connection with caching turned off.
			URL url = com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession.getResourceURL(null,null,resourceName);
			if (null != url)
			{
			    JarURLConnection c = (JarURLConnection)url.openConnection();
				if (null != c)
				{
					c.setUseCaches(false);
					return c.getInputStream();
				}
			}
		} catch (Exception e1) {
			// Ignore -- proceed to standard resource-loading
		}
    	
    	return openStream();
    }
    
    
    protected Header detectContentEncoding(String resourceName) {
        
        return (resourceName != null && resourceName.endsWith(".gz"))
                ? gzipEncodingHeader
                : null;
    }
    
    //--------------------------------------------------------------------------------------------
    // Methods implementing HttpEntity
    //--------------------------------------------------------------------------------------------
    
    /**
     * 
     * @see org.apache.http.HttpEntity#isRepeatable()
     */
    @Override
    public boolean isRepeatable() {
        // Each call to writeTo opens a fresh stream, so the entity can be written more than once.
        return true;
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#isChunked()
     */
    @Override
    public boolean isChunked() {
        return false;
    }
    
    /**
     * 
     * @see org.apache.http.HttpEntity#getContentLength()
     */
    @Override
    public long getContentLength() {
        // The cached value is returned once computed, including a 0 cached for a resource that
        // could not be opened.
        if (length != -1L) {
            return length;
        } 
        
        if (file != null) {
            length = file.length();
            return length;
        } 
        
        length = 0L;
        // A resource's length is found by reading the whole stream and counting bytes; for a gzip
        // resource that is the compressed size.
        InputStream skipperStream = com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession.getResourceStream(null,null,resourceName);
        if(skipperStream != null ) {
            // Keep issuing read() calls into a buffer
            // and add up the results until read() returns nothing more.
            byte[] skipBuffer = new byte[4096];
            while (true) {
                long last;
                try {
                    last = skipperStream.read(skipBuffer);
                }
                catch (IOException cause) {
                    throw com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory.ioException(cause);
                }
                // A read of 0 or -1 ends the count and closes the stream.
                if (last <= 0) {
                    StringUtils.closeQuietly(skipperStream);
                    break;
                }
                length += last;
            }
        }
        
        return length;
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#getContentType()
     */
    @Override
    public Header getContentType() {
        return contentType;
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#getContentEncoding()
     */
    @Override
    public Header getContentEncoding() {
        return contentEncoding;
    }

    protected InputStream openStream() throws IOException {
        if (file == null) {
            return com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession.getResourceStream(null,null,resourceName);
        } 
        
        return new FileInputStream(file);
    }
    
    /**
     * Stream handed out by getContent; it is reused until consumeContent closes it and clears it.
     */
    InputStream content = null;
    
    /**
     * 
     * @see org.apache.http.HttpEntity#getContent()
     */
    @Override
    public final InputStream getContent() throws IOException {
        // Repeated calls return the same stream, partly read if the caller has read from it, until
        // consumeContent is called.
        if (content == null) {
            content = getStream();
        }
        return content;
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(OutputStream target) throws IOException {
        // The buffer size is the smaller of 2 MB and the known length. For example, a 10,240-byte
        // file gets a 10,240-byte buffer, and a resource of unknown length (-1) gets the full 2
        // MB.
        InputStream source = getStream();
        
        // Buffer at most 2MB
        long outputLen = 2*1024*1024;

        if ( length == -1L && file != null) {
            length = file.length();
        }
        if ( length > -1 ) {
            outputLen = Math.min(outputLen, length);
        }
        
        // Return, if there is nothing to read
        if ( outputLen == 0 ) {
            StringUtils.closeQuietly(source);
            return;
        }

        // Create buffer
        byte[] buf = new byte[(int)outputLen];

        int len;
        // The source is closed once it has been written.
        try {
            // Stops on a read of 0 or -1; the source is closed in finally even if writing fails.
            while((len = source.read(buf)) > 0) {
                target.write(buf, 0, len);
            }
        }
        finally {
            StringUtils.closeQuietly(source);
        }
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#isStreaming()
     */
    @Override
    public boolean isStreaming() {
        return true;
    }

    /**
     * 
     * @see org.apache.http.HttpEntity#consumeContent()
     */
    @Override
    public void consumeContent() throws IOException {
        // Closes and forgets the getContent stream, so the next getContent opens a new one.
        StringUtils.closeQuietly(content);
        this.content = null;
    }

}
