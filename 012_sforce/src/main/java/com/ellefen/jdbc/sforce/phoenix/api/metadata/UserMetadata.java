/*
 * Reads a user's metadata element: its name, its optional defaultSchema attribute, and the
 * UseSchema references nested inside, kept in order and each parsed by SchemaReference. The
 * default schema name comes from the explicit attribute first, then from the first UseSchema, and
 * is otherwise null.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class UserMetadata extends MetadataElement2
{
    static String footprint = "$Revision$";
    
    private SchemaReference[] useSchemas;
    private String defaultSchema;


    void readFromXml(MetaDatabase database, XMLStreamReader parser) throws XMLStreamException {
        this.name = parser.getAttributeValue(null, "name");
        this.defaultSchema = parser.getAttributeValue(null, "defaultSchema");
        // The log message is built only when FINE logging is enabled, which skips that work
        // otherwise.
        if (database.logBuilder.isFineLoggable()) {
            database.logBuilder.startLogMessage();
            database.logBuilder.addLogPair("name", this.name);
            database.logBuilder.addLogPair("defaultSchemaName", this.defaultSchema);
            database.logBuilder.log(Level.FINE, "MetaUser.initialize");
        }
        
        ArrayList<SchemaReference> schemaList = new ArrayList<SchemaReference>();
        for (;;) {
            final int token = parser.next();
            // Each SchemaReference consumes its own end tag, so the first end tag this loop sees
            // closes the user element.
            if (token == XMLStreamReader.END_ELEMENT) {
                break;
            }
            else if (token == XMLStreamReader.START_ELEMENT) {
                // Every child start element is checked by requireElement against the name
                // UseSchema.
                requireElement(parser, "UseSchema"); 
                SchemaReference use = new SchemaReference();
                use.initialize(parser);
                schemaList.add(use);
            }
        }
        this.useSchemas = new SchemaReference[schemaList.size()];
        schemaList.toArray(this.useSchemas);
    }
    
    public SchemaReference[] getUseSchemas() {
        return this.useSchemas;
    }
    public void setUseSchemas( SchemaReference[]ar) {
        this.useSchemas = ar;
    }

    /**
     * useSchemas is null until readFromXml or setUseSchemas has run, so one of them must be called
     * first.
     */
    public int getUseSchemaCount() {
        return this.useSchemas.length;
    }
    
    public SchemaReference getUseSchema(int index) {
        return this.useSchemas[index];
    }
    
    public void setDefaultSchema( String s) {
        this.defaultSchema = s;
    }
    
    public String getDefaultSchemaName() { 
        if (this.defaultSchema != null) {
            return this.defaultSchema;
        }
        // Falls back to the first UseSchema in document order.
        if (this.useSchemas.length > 0)
            return this.useSchemas[0].getName();
        return null;
    }
}
