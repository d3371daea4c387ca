/*
 * Moves versioned XML files held in a FileStore up to the current format version. migrateDatabase
 * and migrateNative both go through migrateFile. migrateFile reads the version attribute of the
 * first element with readFileVersion and checks it against the allowed range. It then streams the
 * file through rewriteXml into a new file named after the target version, and finally swaps names
 * so the original path holds the migrated content, keeping a backup named after the old version.
 * For Database files, rewriteXml also strips TRUNCATEMETHOD entries and, depending on settings,
 * empties MapDatabase.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.FileStore;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

public class MetadataMigrator {
	
    private final FileStore fileStore;
    protected final DriverFactoryBase settings;
    protected final LogBuilder logBuilder;
    
    /**
     * Target versions; migrateFile returns early when a file already carries them.
     */
    public static final int DATABASE_VERSION = 3;
    public static final int NATIVE_VERSION = 12;
    
    public MetadataMigrator(DriverFactoryBase settings, FileStore fileStore, LogBuilder logBuilder) {
        this.settings = settings;
        this.fileStore = fileStore;
        this.logBuilder = logBuilder;
    }

    /**
     * Shared by every instance; used for both the version probe and the migration pass.
     */
    private static final XMLInputFactory xmlInputFactory = AbstractDataAdapter.newXMLInputFactoryInstance(); 
    
    public final void migrateDatabase(String fileName, ConfigProperties props, ConfigProperties cipher) throws IOException{
        // Database files are accepted from version 2 up to 3 and need both props and cipher.
        migrateFile(fileName, "Database", true, 2, DATABASE_VERSION, props, cipher);
    }
    public final void migrateNative(String fileName, ConfigProperties cipher) throws IOException {
        // Native files are accepted from version 11 up to 12; props is not needed, so null is
        // passed.
        migrateFile(fileName, "Native", false, 11, NATIVE_VERSION, null, cipher);
    }
    
    private void migrateFile(String fileName, String tag, boolean isDatabase, int fromVersion, int toVersion, ConfigProperties props, ConfigProperties cipher) throws IOException{

        // A file with no element yields -1, which then fails the range check below.
        int oldVersion = readFileVersion(fileName, tag);
        if( oldVersion == toVersion )
            return;     // Already migrated, nothing to do.

        String fileType = isDatabase ? "config" : "native";

        // For example, a config file at version 1 is below fromVersion 2 and is rejected here.
        if( oldVersion < fromVersion || oldVersion > toVersion )
            throw ErrorFactory.badFileVersionNumber(fileType, oldVersion, toVersion);
        // Checked after the version test, so a file that is already current never needs a cipher
        // or props.
        if( cipher == null || (isDatabase && props == null) )
            throw ErrorFactory.newException(9936, new Object[]{"Migrate was called where migrate does not apply. Contact support."});
        
        // fileName must contain a dot. For "db.xml" migrating from 2 to 3, this gives backup
        // "db-2.config" and new file "db-3.config".
        String backupFile = String.format("%s-%d.%s", fileName.substring(0, fileName.lastIndexOf('.')), oldVersion, fileType);
        String newFile = String.format("%s-%d.%s", fileName.substring(0, fileName.lastIndexOf('.')), toVersion, fileType);
        // Options computed from the original name and the cipher are applied when opening the new
        // file.
        int options = FileStore.getFileOptions(fileName, cipher);
        try (
                InputStream inputStream = fileStore.getInputStream(fileName);
                OutputStream outputStream = fileStore.getOutputStream(newFile, options);
                
            ){
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(inputStream, "UTF-8");
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");

            if( isDatabase )
                transformDatabase( oldVersion, reader, writer, props, cipher);
            else
                transformNative( oldVersion, reader, writer, cipher );

            // Reader and writer are not try resources, so they are closed here, while the try
            // block closes the underlying streams.
            writer.close();
            reader.close();
        } catch (XMLStreamException ex ) {
            // Thrown before any rename, so the original file keeps its name on XML errors.
            throw new IOException("Problem with XML synax in "+fileName, ex);
        }
        // Keep the first backup of the old version, then replace the original with the migrated file
        if( ! fileStore.exists(backupFile) )
            fileStore.rename(fileName, backupFile);
        fileStore.rename(newFile, fileName);
    }
    
    /**
     * oldVersion, props and cipher are not used; the whole document is copied with the version set
     * to DATABASE_VERSION.
     */
    public void transformDatabase(int oldVersion, XMLStreamReader reader, XMLStreamWriter writer, ConfigProperties props, ConfigProperties cipher) throws XMLStreamException {
        rewriteXml(reader, writer, "Database", DATABASE_VERSION );
    }
    
    /**
     * Like transformDatabase, but stamps NATIVE_VERSION; removeTruncate stays false because the
     * start tag is not "Database".
     */
    public void transformNative(int oldVersion, XMLStreamReader reader, XMLStreamWriter writer, ConfigProperties cipher) throws XMLStreamException {
        rewriteXml(reader, writer, "Native", NATIVE_VERSION );
    }
    
    /**
     * Copies events one by one. removeTruncate turns on once a Database start tag is seen,
     * namespace remembers the first element's namespace, and doElement holds the tag whose text is
     * being copied.
     */
    void rewriteXml(XMLStreamReader reader, XMLStreamWriter writer, String startElement, int version) throws XMLStreamException {
        boolean removeTruncate = false;
        String namespace = null;
        String doElement = null;
        // Writes a fresh XML declaration; the source prolog is not copied.
        writer.writeStartDocument();
        // The reader starts on START_DOCUMENT, so next() moves to the first real event.
        int event = reader.next();
        while( event != XMLStreamConstants.END_DOCUMENT ){
            switch( event ){
                case XMLStreamConstants.START_ELEMENT:
                    String currentNodeTag = reader.getLocalName();
                    doElement = currentNodeTag;
                    boolean isStart = startElement.equals(currentNodeTag);
                    if( isStart )
                        removeTruncate = "Database".equals(currentNodeTag);
                    writer.writeStartElement(currentNodeTag);

                    // A default namespace is written on the first element and on any element whose
                    // namespace differs from the first one's.
                    if( namespace == null || ! namespace.equals(reader.getNamespaceURI()) )
                        writer.writeDefaultNamespace(reader.getNamespaceURI());
                    if( namespace == null )
                        namespace = reader.getNamespaceURI();

                    // Only prefixed declarations are copied, since the default namespace is
                    // handled above.
                    for( int i=0; i < reader.getNamespaceCount(); ++i ){
                        String prefix = reader.getNamespacePrefix(i);
                        if( prefix != null && ! prefix.isEmpty() )
                            writer.writeNamespace(prefix, reader.getNamespaceURI(i));
                    }

                    for( int i=0; i < reader.getAttributeCount(); ++i ){
                        String attrName = reader.getAttributeLocalName(i);
                        String value = reader.getAttributeValue(i);
                        // On elements named startElement, version="2" becomes "3" for Database,
                        // for example.
                        if( isStart && "version".equals(attrName) )
                            value = Integer.toString(version);
                        String ns = reader.getAttributeNamespace(i);
                        if( ns != null && ! ns.isEmpty() )
                            writer.writeAttribute(ns, attrName, value);
                        else
                            writer.writeAttribute(attrName, value);
                    }
                    // Skips every child event up to the closing MapDatabase tag and writes the end
                    // tag itself. That leaves event at END_ELEMENT, and the outer loop then reads
                    // on from there.
                    if ( removeTruncate && "MapDatabase".equals(currentNodeTag) && ! settings.usesSchemaTool()) {
                        // Drop the content of MapDatabase when the schema tool is not used
                        while (!(event == XMLStreamConstants.END_ELEMENT && "MapDatabase".equals(reader.getLocalName()))) {
                            event = reader.next();
                        }
                        writer.writeEndElement();
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    writer.writeEndElement();
                    // Cleared so text after a closing tag is never treated as ConfigOptions
                    // content.
                    doElement = null;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    String data = reader.getText();
                    // For "A=1;TRUNCATEMETHOD=X;B=2", startPos is 4 and endPos is 20, giving
                    // "A=1;B=2". Only the first entry is removed, and one with no closing ';' is
                    // left unchanged.
                    if( removeTruncate && "ConfigOptions".equals(doElement) ){
                        int startPos = data.indexOf("TRUNCATEMETHOD=");
                        int endPos = data.indexOf(';', startPos+1);
                        if( startPos > -1 && endPos > startPos ){
                            data = data.substring(0,startPos) + data.substring(endPos+1);
                        }
                    }
                    writer.writeCharacters(data);
                    break;
                default:
                    break;
            }
            event = reader.next();
        }
        
        // Writes the end of the output document after the source's END_DOCUMENT is reached.
        writer.writeEndDocument();
    }
    
    /**
     * Reads only as far as the first element. require throws when that element is not named
     * docTag, and the error surfaces as an IOException.
     */
    int readFileVersion(String fileName, String docTag) throws IOException{
        try (
            InputStream inputStream = fileStore.getInputStream(fileName);
        ){  
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(inputStream, "UTF-8");
            int event = reader.next();
            while( event != XMLStreamConstants.END_DOCUMENT ){
                if(  event == XMLStreamConstants.START_ELEMENT ){
                    reader.require(XMLStreamConstants.START_ELEMENT, null, docTag);
                    return StringUtils.toShort(reader.getAttributeValue(null, "version"));
                }
                event = reader.next();
            }
        } catch (XMLStreamException ex ) {
            throw new IOException("Problem with XML synax in "+fileName, ex);
        }
        // Reached only when the document contains no element at all.
        return -1;
    }
}
