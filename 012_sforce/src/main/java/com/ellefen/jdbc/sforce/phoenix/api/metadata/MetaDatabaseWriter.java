package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.SchemaToolSchema;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

/**
 * Metadata element XML writer class for writing {@link MetaDatabase} data into the .config file for the cache.
 * @exclude
 */
public class MetaDatabaseWriter extends XmlMetadataWriter
                                implements MetaDatabaseListener
{
    static String footprint = "$Revision$";


    /**
     * Writes a new configuration file metadata document.
     * @param database A reference to the {@link MetaDatabase} from which the configuration metadata
     * is to be extracted
     * @param adapterType The adapter type written as the map's type
     * @param userName The user name written to the User element
     * @param schemaName The map name, also used as the user's default schema
     * @param sessionOptions The session options to write, if any. May be null.
     * @param configOptions The configuration options to write, if any. May be null.
     * @param tree The schema view entries to write, if any. May be null.
     * @param output Output stream reference for file write (should be open; this method will not close it)
     * @param props User and connection-provided configuration properties
     * @throws SqlException If the document cannot be written
     */
    public void writeConfigFile(MetaDatabase database,
                                String adapterType, String userName, String schemaName,
                                String sessionOptions, String configOptions, List<SchemaToolSchema> tree,
                                OutputStream output, ConfigProperties props)
        throws SqlException
    {
        LogBuilder logBuilder = database.getLogBuilder();

        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage(")|( Writing .config");
            if (database.getAdapter() != null) {
                logBuilder.addLogPair("mapInfo", database.getAdapter().getName());
            }
            if (database.getMetaMap() != null) {
                StringBuilder references = new StringBuilder();
                for(MetaCatalog ref : database.getMetaMap().catalogs) {
                    // Comparing by reference with the first catalog puts a separator before every
                    // entry except the first. A '*' marks primary catalogs.
                    if (ref != database.getMetaMap().catalogs[0]) {
                        references.append(", ");
                    }
                    references.append(ref.name);
                    if (ref.primary) {
                        references.append('*');
                    }
                }
                logBuilder.addLogPair("dbs", references.toString());
            }
            logBuilder.addLogPair("map", schemaName);
            logBuilder.addLogPair("user", userName);
            logBuilder.addLogPair("adapter", adapterType);
            logBuilder.log(Level.FINE, "MetaDatabase");
        }

        try {
            startDocument(output);
            // We are currently writing version 3 config files
            writeStartElement("Database");
                writeNamespace(null, "http://datadirect.com/cloud/config");
                // This must stay 3, because loadConfigFile rejects any other version.
                writeIntAttribute("version", 3);

                // migrationVersion is omitted when it is zero or equal to version. The reader then
                // falls back to version, so omitting an equal value loses nothing.
                if (database.getRefreshCount() != 0  && database.getRefreshCount() != database.getVersion()) {
                    writeIntAttribute("migrationVersion", database.getRefreshCount());
                }

                // The user's default schema and the map both take schemaName.
                writeUserElement(userName, schemaName);
                writeMapElement(schemaName, adapterType, sessionOptions, configOptions, tree);

                // Mapping data is written only when an adapter is set.
                if (database.getAdapter() != null) {
                    DatabaseMapping.writeToXml(database, this, props);
                }
            writeEndElement();
            finish();
        } catch (XMLStreamException e) {
            throw ErrorFactory.xmlStreamError(e);
        }
    }


    /**
     * Writes a single "user" entry in the configuration document.
     */
    private void writeUserElement(String name, String defaultSchema)
        throws XMLStreamException
    {
        writeStartElement("User");
            writeAttribute("name", name);
            writeAttribute("defaultSchema", defaultSchema);
            // The default schema is followed by the "PUBLIC" schema.
            writeEmptyElement("UseSchema");
                writeAttribute("name", defaultSchema);
            writeEmptyElement("UseSchema");
                writeAttribute("name", "PUBLIC");
        writeEndElement();
    }


    /**
     * Writes a single Map entry
     */
    private void writeMapElement(String name, String type, String sessionOptions,
                                 String configOptions, List<SchemaToolSchema> tree)
        throws XMLStreamException
    {
        writeStartElement("Map");
            writeAttribute("name", name);
            writeAttribute("type", type);

            // A null or empty options string produces no element at all.
            if (configOptions != null && configOptions.length() > 0) {
                writeStartElement("ConfigOptions");
                        writeCharacters(configOptions);
                endUnindentedElement();
            }

            if (sessionOptions != null && sessionOptions.length() > 0) {
                writeStartElement("SessionOptions");
                        writeCharacters(sessionOptions);
                endUnindentedElement();
            }

            // A null or empty tree writes no SchemaView. A non-empty tree is wrapped with its own
            // version attribute.
            if (tree != null && tree.size() > 0) {
                writeStartElement("SchemaView");
                writeAttribute("version", "3");

                for (SchemaToolSchema schema : tree) {
                    schema.writeToXml(this);
                }

                writeEndElement();
            }

        writeEndElement();
    }
}
