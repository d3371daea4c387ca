package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.message.BasicNameValuePair;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a path plus an ordered list of name/value pairs. The list is null, not empty, whenever
 * there are no parameters, and toString rebuilds the query string from it.
 */
public class UriQuery implements Cloneable {

	private String uri;
	private List<NameValuePair> parameters = null;
	private boolean encodeNames = false;
	private boolean encodeValues = true;

	public UriQuery(CharSequence path) {
		parseUri(path.toString());
	}

	public UriQuery(HttpRequestBase path) {
		parseUri(path.getURI().toString());
	}

	/**
	 * setParameters copies the list, so adding or removing parameters on the copy leaves the
	 * source unchanged. The pair objects themselves are shared.
	 */
	public UriQuery(UriQuery toClone) {
		setPath(toClone.uri);
		setParameters(toClone.parameters);
		setEncodeNames(toClone.encodeNames);
		setEncodeValues(toClone.encodeValues);
	}

	public UriQuery copy() {
		return new UriQuery(this);
	}

	public UriQuery(URI toClone) {
		parseUri(toClone.toString());
	}

	public UriQuery(URL toClone) {
		parseUri(toClone.toString());
	}

	/**
	 * Splits at the first '?' only. Pieces without '=' are dropped, and only values are
	 * URL-decoded while names are kept as they stand. A repeated name keeps its last value, moved
	 * to the end, because setParameter removes the earlier one.
	 */
	void parseUri(final String uriString) {

		int pos = uriString.indexOf('?');
		if (pos == -1) {
			uri = uriString;
			return;
		}

		uri = uriString.substring(0, pos);
		String paramString = uriString.substring(pos + 1);
		String[] params = paramString.split("&");
		try {
			for (String param : params) {
				pos = param.indexOf('=');
				if (pos > -1) {
					setParameter(param.substring(0, pos),
							URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Should never get here. UTF-8 is required to be supported
		}

	}

	public void setPath(String path) {
		uri = path;
	}

	public String getPath() {
		return uri;
	}

	public String getParameter(String key) {
		if (parameters == null) {
			return null;
		}

		for (NameValuePair nvp : parameters) {
			if (nvp.getName().equals(key)) {
				return nvp.getValue();
			}
		}

		return null;
	}

	/**
	 * A null value removes the key, and the list goes back to null once it is empty. A replaced
	 * key is removed and re-added, so it moves to the end of the order.
	 */
	public void setParameter(String key, String value) {
		if (parameters == null) {
			if (value == null) {
				return;
			}

			parameters = new ArrayList<NameValuePair>();
		}

		// Remove old value if it exists
		for (Iterator<NameValuePair> iter = parameters.iterator(); iter
				.hasNext();) {
			NameValuePair nvp = iter.next();
			if (nvp.getName().equals(key)) {
				iter.remove();
				if (value == null) {
					if (parameters.isEmpty()) {
						parameters = null;
					}
					return;
				}
				break;
			}
		}

		// The value was not null, so set it.
		if (value != null) {
			parameters.add(new BasicNameValuePair(key, value));
		}
	}

	public void setIntParameter(String key, int value) {
		setParameter(key, Integer.toString(value));
	}

	public NameValuePair findParameterByPattern(String patternStr) {
		if (parameters == null) {
			return null;
		}

		Pattern pattern = Pattern.compile(patternStr);
		for (NameValuePair nvp : parameters) {
			if (pattern.matcher(nvp.getName()).matches()) {
				return nvp;
			}
		}

		return null;
	}

	/**
	 * An empty list is stored as null to keep the "null means none" rule that getParameter and
	 * toString test for.
	 */
	public void setParameters(List<NameValuePair> newParameters) {
		if (newParameters == null || newParameters.isEmpty()) {
			parameters = null;
		} else {
			parameters = new ArrayList<NameValuePair>(newParameters);
		}
	}
	
	public void clearParameters() {
	  parameters = null;
	}

	public void setEncodeNames(boolean value) {
		encodeNames = value;
	}

	public void setEncodeValues(boolean value) {
		encodeValues = value;
	}
   
   public URI toUri() {
      try {
         return new URI(toString());
      } catch (URISyntaxException err) {
         throw ErrorFactory.uriSyntaxException(err);
      }
   }

	/**
	 * One stored pair can render as several pairs through expandPair. The first pair gets '?' and
	 * every later one '&'. By default names are written raw and values are encoded.
	 */
	@Override
	public String toString() {
		if (parameters == null) {
			return uri;
		}
		 
		StringBuilder buffer = new StringBuilder(uri);

		char delim = '?';
		for (NameValuePair nvp1 : parameters) {
			for (NameValuePair nvp : expandPair(nvp1)) {
				buffer.append(delim);

				String name = nvp.getName();
				if (encodeNames) {
					buffer.append(urlEncode(name));
				} else {
					buffer.append(name);
				}

				buffer.append('=');

				if (encodeValues) {
					buffer.append(urlEncode(nvp.getValue()));
				} else {
					buffer.append(nvp.getValue());
				}

				delim = '&';
			}
		}

		return buffer.toString();
	}

	public static final Pattern indexSuffixPattern = Pattern
			.compile("\\[(\\d+)\\]$");
	public static final Pattern nonDigitSuffixPattern = Pattern
			.compile("\\[(\\D)\\]$");

	public static List<NameValuePair> expandPair(NameValuePair pair) {
		return expandValues(pair.getName(), pair.getValue());
	}

	/**
	 * A trailing "[x]" with one non-digit x is stripped and the value is split on x. For example,
	 * "ids[,]" with "a,b" gives ids=a and ids=b. A digit index like "ids[3]" is only stripped,
	 * giving one pair named "ids". The separator is quoted before String.split, so it is matched
	 * literally.
	 */
	public static List<NameValuePair> expandValues(String key, String value) {
		String name = null;
		
		String keyName = key;
		Matcher nonDigitMatcher = nonDigitSuffixPattern.matcher(keyName);
		if (nonDigitMatcher.find()) {
			name = nonDigitMatcher.group(1);
			keyName = nonDigitMatcher.replaceAll("");
		} else {
   		Matcher intMatcher = indexSuffixPattern.matcher(keyName);
   		if (intMatcher.find()) {
   			keyName = intMatcher.replaceAll("");
   		}
		}

		return buildPairs(keyName, value, name);
	}

	protected static List<NameValuePair> buildPairs(String key, String value, String name) {
		String[] valueArray;
		if (name != null) {
			// String.split drops trailing empty strings, so "a,b," yields two pairs, not three.
			valueArray = value.split(Pattern.quote(name));
		} else {
			valueArray = new String[] { value };
		}
		
		List<NameValuePair> result = new ArrayList<NameValuePair>(valueArray.length);
		for (int i = 0; i < valueArray.length; ++i) {
			result.add(new BasicNameValuePair(key, valueArray[i]));
		}
		
		return result;
	}

	/**
	 * Retrieves the string form of a key. Indexes of the form [0], [7], [134],
	 * etc... are replaced with the given replacement. This method assumes it has
	 * not been given a key that ends in a non-digit indexing [D].
	 * 
	 * @param key
	 * @param with replacement for the index
	 * @return The key with its index replaced
	 */
	public static String replaceIndexSuffix(String key, String with) {
		final Matcher matcher = indexSuffixPattern.matcher(key);
		return matcher.replaceAll(with);
	}

	// Per byte value: false for the unreserved characters that are written as
	// they are, true for the characters that have to be percent-encoded
	private static final boolean[] unreservedChars = new boolean[256];
	static {
		Arrays.fill(unreservedChars, true);
		for (int i = 'A'; i <= 'Z'; ++i) {
			unreservedChars[i] = false;
			// Adding 32 maps an upper-case ASCII letter to its lower-case form: 'A' (65) + 32 =
			// 'a' (97).
			unreservedChars[(i + 32)] = false;
		}
		for (int i = '0'; i <= '9'; ++i) {
			unreservedChars[i] = false;
		}
		unreservedChars['-'] = false;
		unreservedChars['_'] = false;
		unreservedChars['.'] = false;
		unreservedChars['!'] = false;
		unreservedChars['~'] = false;
		unreservedChars['*'] = false;
		unreservedChars['\''] = false;
		unreservedChars['('] = false;
		unreservedChars[')'] = false;
		
	}
	
	/**
	 * Each byte takes at most three output chars, hence the bytes.length * 3 buffer. A space
	 * becomes '+'. Any other flagged byte becomes '%' plus two HEX_DIGITS entries; for example,
	 * 0x2F uses HEX_DIGITS[2] and HEX_DIGITS[15].
	 */
	public static final String urlEncode(final CharSequence source) {
		  byte[] bytes = StringUtils.toBytes(source); 
		  
		  char[] result = new char[bytes.length * 3];
		  int k = 0;
		  
		  for (int raw : bytes) {
		    // In java, bytes are signed. We want to do our work on unsigned, so make it unsigned
		    int i = (raw & 0xFF); 

		    if (i == ' ') {
		      result[k++] = '+';
		    } else if (unreservedChars[i]) {
            // encode as escaped hex digit pair
            result[k++] = '%';
            result[k++] = Codec.HEX_DIGITS[(i & 0xF0) >> 4];
            result[k++] = Codec.HEX_DIGITS[i & 0xF];
		    } else {
		      result[k++] = (char)i;
		    }
		  }
		  
		  return new String(result, 0, k);
	}

	/**
	 * Equality and hash use the rendered string, so the same pairs in a different order, or with
	 * different encode flags, compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UriQuery ? toString().equals(obj.toString()) : false);
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

   @Override
   public Object clone() throws CloneNotSupportedException {
      return copy();
   }
}
