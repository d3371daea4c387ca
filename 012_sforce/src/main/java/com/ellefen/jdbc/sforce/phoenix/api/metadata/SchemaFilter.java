package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class SchemaFilter
{
    private final boolean threeTier;
    private final List<FilterRule> rules = new LinkedList<FilterRule>();
    private final String spec;
    private int offset;

    
    public SchemaFilter( String spec, boolean threeTier) {
    	this.threeTier = threeTier;
        this.spec = spec;
        this.offset = 0;
        parseRules();
    }

	/**
	 * Returns true or false to indicate if the specified catalog
	 * is accepted for scanning by the given <code>SchemaFilter</code>.
	 * 
	 * @param catalog The catalog.
	 * @return true if the catalog should be included in scans.
	 */
    public boolean acceptsCatalog( String catalog) {
    	// acceptsCatalog requires the three-tier form. acceptsCatalogAndSchema has no such check;
    	// in two-tier mode the catalog pattern is null, so the catalog is ignored.
    	if (!this.threeTier) {
    		throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");
    	}
        return matchesAnyRule( catalog, null, null);
    }

	/**
	 * Returns true or false to indicate if the specified schema
	 * is accepted for scanning by the given <code>SchemaFilter</code>.
	 * Used only with 2-tier drivers.
	 * 
	 * @param schema The schema.
	 * @return true if the schema should be included in scans.
	 */
    public boolean acceptsSchema( String schema) {
    	if (this.threeTier) {
    		throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
    	}
        return matchesAnyRule( null, schema, null);
    }
    
	/**
	 * Returns true or false to indicate if the specified schema name
	 * and its catalog pass the given <code>SchemaFilter</code>.
	 * 
	 * @param catalog The catalog name.
	 * @param schema The schema name.
	 */
    public boolean acceptsCatalogAndSchema( String catalog, String schema) {
        return matchesAnyRule( catalog, schema, null);
    }
    
	/**
	 * Returns true or false to indicate if the specified table parent name
	 * and the table name pass the given <code>SchemaFilter</code>.
	 * Used only with 2-tier drivers.
	 * 
	 * @param schema The table's parent name.
	 * @param table The table name.
	 * @return true if the schema should be included in scans.
	 */
    public boolean acceptsSchemaAndTable( String schema, String table) {
		if (this.threeTier) {
			throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
		}
        return matchesAnyRule( null, schema, table);
    }
    
	/**
	 * Returns true or false to indicate if the specified table parent name
	 * and the table name pass the given <code>SchemaFilter</code>.
	 * Used only with 3-tier drivers.
	 * 
	 * @param catalog The table's catalog name.
	 * @param schema The table's schema name.
	 * @param table The table name.
	 * @return true if the schema should be included in scans.
	 */
    public boolean acceptsCatalogSchemaTable( String catalog, String schema, String table) {
		if (!this.threeTier) {
			throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");
		}
        return matchesAnyRule( catalog, schema, table);
    }
    
    /**
     * With no rules, everything is accepted. Otherwise one matching rule is enough. A null
     * argument means that level is not checked.
     */
    private boolean matchesAnyRule( String catalog, String schema, String table) {
        if (this.rules.isEmpty())
            return true;
        for (final FilterRule rule: this.rules) {
            if (rule.matchesRule( catalog, schema, table))
                return true;
            }
        return false;
    }

    private static class FilterRule
    {
        /**
         * A null pattern accepts any name at its level.
         */
        final Pattern catalogPattern;
        final Pattern schemaPattern;
        final Pattern tablePattern;
        
        private FilterRule ( Pattern catalogPattern, Pattern schemaPattern, Pattern tablePattern) {
            this.catalogPattern = catalogPattern;
            this.schemaPattern = schemaPattern;
            this.tablePattern = tablePattern;
        }
        
        /**
         * A null name or a null pattern counts as a match.
         */
        boolean matchesCatalog( String catalog) {
            return catalog == null || this.catalogPattern == null ||
                   this.catalogPattern.matcher( catalog).matches();
        }
        
        boolean matchesCatalogAndSchema( String catalog, String schema) {
            return matchesCatalog(catalog) &&
                   (schema == null || this.schemaPattern == null ||
                    this.schemaPattern.matcher( schema).matches());
        }
        
        boolean matchesRule( String catalog, String schema, String table) {
            return matchesCatalogAndSchema( catalog, schema) &&
                   (table == null || this.tablePattern == null ||
                    this.tablePattern.matcher( table).matches());
        }
    }


    /**
     * Returns -1 at the end of the spec.
     */
    int peekChar() {
        return this.offset == this.spec.length() ? -1 : this.spec.charAt( this.offset);
    }
    
    boolean isWhitespace() {
        final int c = peekChar();
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }
        
    int skipWhitespaceAndPeek() {
        while (isWhitespace())
            ++this.offset;
        return peekChar();
    }
    
    void parseRules() {
        // A spec made only of whitespace yields one all-wildcard rule, which accepts everything,
        // the same as an empty spec.
        while (peekChar() != -1) {
            Pattern catalogPattern;
            Pattern schemaPattern;
            Pattern tablePattern;
            if (this.threeTier) {
                catalogPattern = compilePattern(parseName());
                if (peekChar() == ':') {
                    ++this.offset;
                    schemaPattern = compilePattern( parseName());
                    }
                else {
                    schemaPattern = null;
                    }
                }
            else {
                catalogPattern = null;
                schemaPattern = compilePattern(parseName());
                }
            if (peekChar() == ':') {
                ++this.offset;
                tablePattern = compilePattern( parseName());
                }
            else {
                tablePattern = null;
                }
            this.rules.add( new FilterRule( catalogPattern, schemaPattern, tablePattern));
            // After a rule, only the end of the spec or a comma may follow. An extra part such as
            // "a:b:c" in two-tier mode throws 9973. A trailing comma is allowed. An empty entry,
            // as in "a,,b", adds an all-wildcard rule that accepts everything.
            final int c = skipWhitespaceAndPeek();
            if ( c == -1)
                break;
            else if (c == ',')
                ++this.offset;
            else
                throw ErrorFactory.newException( 9973, new Object[] {this.offset});
            }
        }
    
    String parseName() {
        String name;
        // A name is empty when the end of the spec, ':' or ',' comes right after any whitespace.
        final int c = skipWhitespaceAndPeek();
        if (c == -1 || c == ':' || c == ',')
            name = "";
        else if (peekChar() == '/')
            name = parseRegexName();
        else
            name = parseBareName();
        return name;
        }
    
    /**
     * The returned text keeps both slashes, which compilePattern strips. '/' cannot be escaped, so
     * the first later slash closes the regex. An unclosed regex throws 9974. Anything other than
     * whitespace, ':', ',' or the end after the closing slash throws 9975.
     */
    String parseRegexName() {
        final int start = this.offset++;
        for (;;) {
            int c = peekChar();
            if (c == '/') {
                ++this.offset;
                // the name ends at the closing slash, before any trailing whitespace
                final int end = this.offset;
                c = skipWhitespaceAndPeek();
                if (c == -1 || c == ':' || c == ',')
                    return this.spec.substring( start, end);
    		    throw ErrorFactory.newException( 9975,
    		    		new Object[] { this.offset, (char)c });
            }
            if (c == -1)
    		    throw ErrorFactory.newException( 9974,
    		    		new Object[] { this.offset });
            ++this.offset;
            }
        }
    
    /**
     * A bare name cannot contain whitespace. "my schema" throws 9976 at the 's'.
     */
    String parseBareName() {
        final int start = this.offset;
        while (true) {
            final int c = peekChar();
            if (c == -1 || c == ':' || c == ',' || isWhitespace())
                break;
            ++this.offset;
        }
        final int end = this.offset;
        if (isWhitespace()) {
            final int c = skipWhitespaceAndPeek();
            if ( c != -1 && c != ':' && c != ',')
    		    throw ErrorFactory.newException( 9976,
    		    		new Object[] { this.offset, (char)c });
            }
        return this.spec.substring( start, end);
        }
    
    
    Pattern compilePattern( String patternText) {
        if (patternText.isEmpty() || patternText.equals( "*"))
            return null;
        if (patternText.charAt( 0) == '/')
            return Pattern.compile( patternText.substring( 1, patternText.length() - 1));
        else
            return Pattern.compile( patternText, Pattern.LITERAL);
        }
    
    }
