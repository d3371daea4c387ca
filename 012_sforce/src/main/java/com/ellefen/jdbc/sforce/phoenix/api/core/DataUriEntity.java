/*
 * Serves the bytes of a "data:" URI as an HTTP entity. The constructor does all the parsing: it
 * takes the MIME type before the first comma, decodes the content as base64 or as
 * percent-encoding, and then sets the Content-Type header. When no type is given it uses the
 * request mode's default, or else guesses from the first byte. Length, streams and writing are
 * then served from the decoded byte array instead of the file and resource access of
 * ResourceEntity.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.org.apache.http.entity.ContentType;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HttpEntity for "data:" scheme URIs.
 */
public class DataUriEntity extends ResourceEntity {
   
    // FIELDS //////////////////////////////////////////////////////////////////////////////////////

   private final byte[] data;
    
    // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////
    
    DataUriEntity(com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession session, String uri, RequestMode mode) {
        
        // Find the comma that begins the content
        
        int comma = uri.indexOf(',');
        // The first comma in the whole URI separates the header from the content.
        if (comma == -1) throw new IllegalArgumentException("\"data:\" URI Decoder: Missing comma to begin content");

        // Extract the mime type for the content-type
        
        boolean base64 = false;
        
        int i = "data:".length();
        while(i < comma && uri.charAt(i) == '/') i++;
        String mimeType = uri.substring(i,comma);
        // Assigns base64 and tests it together; the ";base64" marker is then removed from the
        // type.
        if (base64 = mimeType.endsWith(";base64")) {
            mimeType = mimeType.substring(0, mimeType.length()-";base64".length());
        }
        if (base64) {
        	// Decodes the range from just after the comma to the end of the URI.
        	data = com.ellefen.jdbc.sforce.phoenix.api.type.Base64Codec.decode(uri,comma+1,uri.length()-comma-1);	
        } else {
            // For example, "data:text/plain,a%20b+c" decodes to the bytes for "a b c".
            data = decodeData(uri, comma + 1);
        }
        
        if (mimeType.isEmpty()) {
            if (mode.getDefaultContentType() == null) {
                // Empty content is passed as byte 0, which gives plain text.
                mimeType = contentTypeFor(data.length == 0 ? (byte)0 : data[0]).toString();
            }
            else {
                mimeType = mode.getDefaultContentType();
            }
        }

        contentType = new BasicHeader("Content-Type",mimeType);
        
    }
    
    /**
     * An XML or JSON guess from one byte: '<' means XML; a byte that can start a JSON value ('[',
     * '{', '"', 'n', 't', 'f', '-' or a digit) means JSON; anything else means plain text.
     */
    private ContentType contentTypeFor(byte firstChar) {
        switch(firstChar) {
        case '<':
            return StringUtils.APPLICATION_XML;
        case '[':
        case '{':
        case '"':
        case 'n':
        case 't':
        case 'f':
        case '-':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            return ContentType.APPLICATION_JSON;
        default:
            return StringUtils.TEXT_PLAIN;
        }
    }
    
    // OVERRIDES ///////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public long getContentLength() {
        return (long)this.data.length;
    }

    @Override
    protected InputStream openStream() throws IOException {
        return new ByteArrayInputStream(this.data);
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        stream.write(this.data);
    }
    
    /**
     * Turns '+' into a space and each %XX into one byte; other characters go through writeChar.
     */
    static byte[] decodeData(String uri, int start) {

        // Sized to the URI length, since decoding never produces more units than there are input
        // characters.
        BinaryWriter writer = new BinaryWriter(uri.length());
        
        int length = uri.length();
        
        while(start < length) {
            
            char ch = uri.charAt(start);
            
            switch(ch) {
            case '+':
                writer.write((byte)' ');
                start++;
                break;
            case '%':
                // Needs two characters after '%': for "a%2", start is 1 and 1 + 3 = 4 exceeds the
                // length of 3, so decoding fails.
                if (start+3 > length) {
                    throw new IllegalArgumentException("\"data:\" URI Decoder: Incomplete ending percent-escape value");
                }
                int val = com.ellefen.jdbc.sforce.phoenix.api.type.NumericParser.parse(16, uri, start+1, 2);
                // A negative parse result is treated as invalid hex digits.
                if (val<0) { 
                    throw new IllegalArgumentException("\"data:\" URI Decoder: Illegal hex characters in percent-escape"); 
                }
                writer.write((byte)val);
                start += 3;
                break;
            default:
                writer.writeChar(ch);
                start++;
            }
            
        }
        
        return writer.toByteArray();
        
    }
    
}
