/*
 * Reads a next-page URL from an HTTP Link-style response header and stores it on the statement's
 * cursor. processResponse gets the reader's paging info and chooses the header name. It passes
 * each header value to parseLinkHeader, a character state machine that maps rel names to URLs.
 * Current page, offset and paging result are only set and read through the accessors;
 * processResponse does not touch them.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.org.apache.http.Header;
import com.ellefen.jdbc.autorest.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.autorest.phoenix.api.PagingCursor;
import com.ellefen.jdbc.autorest.phoenix.api.PagingHandler;
import com.ellefen.jdbc.autorest.phoenix.api.ResolverContext;
import com.ellefen.jdbc.autorest.phoenix.api.StatementContext;
import com.ellefen.jdbc.autorest.phoenix.api.StatementOptions;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.PageState;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * REST-specific paging response handler.
 */
public class PagingResponseHandler implements PagingHandler
{
	protected final StatementContext statement;

	protected final StatementOptions options;

	protected PagingResponseHandler( StatementContext statement, StatementOptions options )
	{
		this.statement = statement;
		this.options = options;
	}

	protected PageState currentPage = null;

	protected int pageOffset = 0;

	private PagingResult pagingResult = null;

	@Override
	public void setPageOffset( int value )
	{
		this.pageOffset = value;
	}

	@Override
	public int getPageOffset()
	{
		return this.pageOffset;
	}

	@Override
	public PageState getCurrentPage()
	{
		return this.currentPage;
	}

	@Override
	public void setCurrentPage( PageState page )
	{
		this.currentPage = page;
	}

	@Override
	public PagingCursor getCursor()
	{
		return this.statement.getCursor();
	}

	@Override
	public StatementOptions getOptions()
	{
		return this.options;
	}

	@Override
	public StatementContext getStatement()
	{
		return this.statement;
	}

	@Override
	public int processResponse( ResolverContext context, HttpResponse response )
	{
		// The statement's reader must be a PxRestReader, or this cast throws ClassCastException.
		PxRestReader reader = (PxRestReader) this.statement.getReader();

		PagingInfo pagingInfo = reader.getPagingInfo();
		if ( pagingInfo != null )
		{
			//	Only used when no continuation path is configured.
			if ( pagingInfo.getContinuationPath() == null )
			{
				//	Check for a paging link header
				if ( pagingInfo.getLinkRel() != null || pagingInfo.getLinkHeader() != null )
				{
					// Cleared first, so a response without a usable header leaves no stale URL
					// from the previous page.
					getCursor().setNextUrl( null );
					Header[] headers;
					if ( pagingInfo.getLinkHeader() != null )
					{
						headers = response.getHeaders( pagingInfo.getLinkHeader() );
					}
					else
					{
						// Without a configured header name, the standard Link header is read, even
						// when only linkRel is set.
						headers = response.getHeaders( "Link" );
					}
					if ( headers != null )
					{
						for ( Header header : headers )
						{
							Map<String, String> values = parseLinkHeader( header.getValue() );
							// A value that yields no rel/URL pairs is taken whole as the URL.
							// Otherwise only the "next" entry is used, and a header without one is
							// skipped.
							String value = values.isEmpty() ? header.getValue() : values.get( "next" );
							if ( !ApiUtil.isEmpty( value ) )
							{
								getCursor().setNextUrl( value );
								break;
							}
						}
					}
				}
			}
		}

		// The URL found is reported only through the cursor, never through this return value.
		return -1;
	}

	@Override
	public void setPagingResult( PagingResult page )
	{
		this.pagingResult = page;
	}

	@Override
	public PagingResult getPagingResult()
	{
		return this.pagingResult;
	}

	/**
	 * Parses the provided value of an HTTP Link header and returns a map of target URLs.
	 * <p>
	 * Only URLs and key names are returned.
	 *
	 * @param field the value of an HTTP Link header.
	 * @return map of link rel types to target URLs
	 */
	protected Map<String, String> parseLinkHeader( String field )
	{
		Map<String, String> links = new HashMap<String, String>();
		if ( field == null || field.isEmpty() )
			return links;
		final int s_none = 0;
		final int s_url = 1;
		final int s_params = 2;
		final int s_rel = 3;
		String key = null;
		String url = null;
		int state = s_none;
		StringBuilder token = new StringBuilder();
		// Running to len inclusive feeds in a closing comma, which flushes an unquoted rel value
		// still being read at the end of the field.
		for ( int index = 0, len = field.length(); index <= len; index++ )
		{
			char ch = ( index == len ) ? ',' : field.charAt( index );
			switch ( state )
			{
				case s_none:
				{
					//	Can always reset to start at angle brace, otherwise
					//	ignore field until next action.
					if ( ch == '<' )
					{
						state = s_url;
					}
					else
					{
						if ( ch == ';' )
							state = s_params;
						if ( ch == ',' )
						{
							// A comma ends one link-value, so a half-read url or key never pairs
							// with the next entry.
							key = null;
							url = null;
						}
					}
				}
				break;
				case s_url:
				{
					if ( ch == '>' )
					{
						state = s_none;
						url = token.toString();
						token.setLength( 0 );
					}
					else
					{
						token.append( ch );
					}
				}
				break;
				case s_params:
				{
					if ( ch != ' ' )
					{
						if ( ch == '=' )
						{
							// Any parameter other than rel drops back to s_none, which ignores its
							// value up to the next ';' or ','.
							state = token.toString().equals( "rel" ) ? s_rel : s_none;
							token.setLength( 0 );
						}
						else
							token.append( ch );
					}
				}
				break;
				case s_rel:
				{
					// A token that begins with a quote is read up to the closing quote. Starting
					// the subSequence at 1 drops the leading quote from the key.
					boolean quoted = token.length() > 0 && token.charAt( 0 ) == '"';
					if ( ch == '"' && quoted )
					{
						key = token.subSequence( 1, token.length() ).toString();
						token.setLength( 0 );
						state = s_none;
					}
					else if ( quoted )
					{
						token.append( ch );
					}
					//  A leading quote mark starts a quoted rel value.
					else if ( ch == '"' && token.length() == 0 )
					{
						token.append( ch );
					}
					else if ( ch == ';' )
					{
						key = token.toString();
						token.setLength( 0 );
						state = s_params;
					}
					else if ( ch == ',' )
					{
						key = token.toString();
						token.setLength( 0 );
						state = s_none;
					}
					else
						token.append( ch );
				}
				break;
			}
			if ( key != null && url != null )
			{
				links.put( key, url );
				key = null;
				url = null;
			}
		}
		return links;
	}
}
