/*
 * Loads a cache configuration XML file into a MetaDatabase. loadConfigFile empties the database's
 * table and schema maps, runs the schema migrator first when EnableSchemaMigration is set, then
 * streams the file with StAX, requires a Database root whose version attribute is 3, and hands the
 * root's children to readDatabaseElement. That method fills schemasByName from User elements,
 * builds the adapter from Map, and builds or skips the file mapping from MapDatabase. It may then
 * add a user for sourceSchema and snapshots every user into metaSchemas. I/O and XML failures are
 * rethrown as driver exceptions.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.io.SessionProvider;
import com.ellefen.jdbc.sforce.phoenix.api.io.StreamErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.FileStore;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

/**
 * Metadata element XML reader class for reading and loading {@link MetaDatabase} data from an external file.
 * @exclude
 */
public class MetaDatabaseReader extends MetadataElement2
                             implements MetaDatabaseListener
{

    /**
     * Reads in a configuration file and initializes the database object
     * @param database MetaDatabase instance to load
     * @param storage The source file system
     * @param driverFactory A driver-specific factory reference for ancillary I/O types
     * @param sourceSchema If not null, the name of a user to add (as a copy of the first user read) when the file has none of that name
     * @param skipMapping If true, skip past mapping data in the config file
     * @param props The currently-configured migration configuration options
     * @param targetProperties Factory-level (stored) migration configuration options
     */
    public static void loadConfigFile(MetaDatabase database, FileStore storage, DriverFactoryBase driverFactory,
                                      String sourceSchema, boolean skipMapping, ConfigProperties props, ConfigProperties targetProperties)
    {
        LogBuilder logBuilder = database.logBuilder;
        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("usemap", !skipMapping);
            logBuilder.addLogPair("Attaching to database", database.configFileName);
            logBuilder.addText(")|( Reading .config");
            logBuilder.log(Level.FINE, "MetaDatabase.loadConfigFile");
        }

        // Clearing first means a reload keeps nothing from an earlier load, even if migration or
        // parsing then fails.
        database.tablesByName.clear();
        database.schemasByName.clear();

        if (props.getBoolean("EnableSchemaMigration")) {
            MetadataMigrator migrator = driverFactory.getSchemaCacheMigrator(storage, logBuilder);
            try
            {
                //migrate the database first
                migrator.migrateDatabase(database.configFileName, props, targetProperties);
            }
            catch (IOException e)
            {
                throw ErrorFactory.ioException(e);
            }
        }

        try {
            InputStream input = storage.getInputStream(database.configFileName);
            XMLInputFactory factory = AbstractDataAdapter.newXMLInputFactoryInstance();
            XMLStreamReader reader;

            try {
                reader = factory.createXMLStreamReader(input, "UTF-8");
                try {

                for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
                    switch(event) {
                        case XMLStreamConstants.START_ELEMENT:
                            requireElement(reader, "Database");
                            // A missing migrationVersion falls back to version, so version="3"
                            // with no migrationVersion sets a refresh count of 3.
                            int version = getAttributeValue(reader, null, "version", 0);
                            int postMigrationVersion = getAttributeValue(reader, null, "migrationVersion", version);
                            database.setVersion(version);
                            database.setRefreshCount(postMigrationVersion);
                            // The version is checked only after it has been stored on the
                            // database, so the stored value stays set even when this throws.
                            if (3 != version) {
                                throw ErrorFactory.badFileVersionNumber(database.configFileName, version, 3);
                            }

                            // After this returns at the root's end tag, the outer loop keeps
                            // reading only to reach END_DOCUMENT.
                            readDatabaseElement(database, reader, driverFactory, sourceSchema, version, skipMapping);
                            break;

                        default:
                            break;
                    }
                }

                } finally {
                    // Closing the StAX reader does not close the underlying stream, so the input
                    // is closed separately below.
                    reader.close();
                }
            } catch (XMLStreamException e) {
                throw StreamErrorFactory.xmlStreamError(e);
            } finally {
                input.close();
            }
        } catch(FileNotFoundException fnf) {
            throw ErrorFactory.newException(null, fnf, 467, new Object[]{database.configFileName});
        } catch(IOException ioe) {
            throw ErrorFactory.newException(null, ioe, 452, new Object[]{database.configFileName});
        }
    }


    private static void readDatabaseElement(MetaDatabase database, XMLStreamReader reader, SessionProvider factory, String sourceSchema, int version, boolean skipMapping)
        throws XMLStreamException
    {
        boolean starting = true;
        UserMetadata defaultUser = null;

        // The loop ends at the first END_ELEMENT it meets, so each branch's reader must consume
        // its element up to and including that element's end tag.
        while(starting) {
            int event = reader.next();

            switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                String name = reader.getLocalName();

                if (name.equals("User")) {
                    UserMetadata user = new UserMetadata();
                    user.readFromXml(database, reader);
                    // A later User with the same name replaces the earlier entry, but defaultUser
                    // still points to the first one read.
                    database.schemasByName.put(user.getName(), user);

                    // Only the first User read becomes the template for a sourceSchema user.
                    if (defaultUser == null) {
                        defaultUser = user;
                    }
                } else if (version > 1 && name.equals("Map")) {
                    database.adapter = new MetaAdapter();
                    database.adapter.readFromXml(database, reader, factory);
                } else if (version == 1 && name.equals("Schema")) {
                    if (!reader.getAttributeValue(null, "type").equals("local")) {
                        database.adapter = new MetaAdapter();
                        database.adapter.readFromXml(database, reader, factory);
                    }
                } else if (reader.getLocalName().equals("MapDatabase")) {
                    if (skipMapping) {
                        // Skipping still consumes the MapDatabase element, which keeps the stream
                        // aligned for the loop above.
                        DatabaseMapping.skipXml(reader, database);
                    } else {
                        // A second MapDatabase element would replace this file set.
                        database.fileSet =  DatabaseMapping.fromXml(reader, database);
                    }
                }
                break;

            case XMLStreamConstants.END_ELEMENT:
                starting = false;
                break;

            default:
                break;
            }
        }

        // If a source schema name was given and no user of that name was read,
        // add one that copies the schema settings of the first user read.
        if (sourceSchema != null && defaultUser != null) {
            if (database.schemasByName.get(sourceSchema) == null) {
                UserMetadata user = new UserMetadata();

                user.setDefaultSchema(defaultUser.getDefaultSchemaName());
                user.setUseSchemas(defaultUser.getUseSchemas());
                // The name is set through the field, with no setter call.
                user.name = sourceSchema;

                database.schemasByName.put(sourceSchema, user);
            }
        }

        // The array is rebuilt from the map after any added user, so metaSchemas holds every user
        // in the map's iteration order.
        Collection<UserMetadata> values = database.schemasByName.values();
        database.metaSchemas = new UserMetadata[values.size()];
        values.toArray(database.metaSchemas);

    }

}
