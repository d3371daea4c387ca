package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.ExceptionFactory;
import com.ellefen.jdbc.autorest.phoenix.api.core.ContentStream;
import com.ellefen.jdbc.autorest.phoenix.api.core.CoreUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Scans a JSON response for the position where the results start, picking up
 * the paging values found on the way.
 */
public class PagedJsonScanner {

  private static final int FLAG_HAS_MORE_PATH = 1;
  private static final int FLAG_NEXT_LINK_PATH = 2;
  private static final int FLAG_OFFSET_PATH = 4;
  private static final int FLAG_PAGE_SIZE_PATH = 8;
  private static final int FLAG_TOTAL_PATH = 16;
  private static final int FLAG_RESULTS_PATH = 32;

  protected BufferedReader reader;
  protected int pushedBack = -1;
  protected int line;
  protected int lastLine = 0;
  protected int column;
  protected int lastColumn = 0;
  protected int offset;
  protected int lastOffset = 0;
  private int arrayStartLine;
  private int arrayStartColumn;
  private int arrayStartOffset;
  private int objectStartLine;
  private int objectStartColumn;
  private int objectStartOffset;

  /**
   * Scan the stream, rewinding back to the start of the results, 
   * populating the response context (if present) with any paging data. 
   * @param responseContext
   * @param content
   * @param pathStack - Returns the object/array stack (encoded as "{" for object
   * and "[" for array) of the values leading to the results 
   * @return the position in stream where the results start. If there are no results
   * the last element will be set to -1.  
   * @throws IOException
   */
  int[] scanForResults(PagedResponseContext responseContext,
      ContentStream content, StringBuilder pathStack)
      throws IOException {
    // Offset, page size and total are only collected when the paging mode is 1. The has-more, next
    // link and results paths are scanned in any mode.
    return scanForResults(responseContext, content, pathStack,
        responseContext.getPagingMode() == 1);
  }

  /**
   * Returns {line, column, offset, '[' or '{'}: the position of the bracket that opens the
   * results, not the position after it.
   */
  int[] scanForResults(PagedResponseContext responseContext,
      ContentStream content, StringBuilder pathStack,
      boolean getPagingInfo) throws IOException {

    /*
     * Set state to beginning of content
     */
    line = 1;
    column = 0;
    offset = 0;
    pushedBack = -1;
    // Offsets count chars as the reader decodes them from UTF-8. skipUtf8Chars turns that count
    // back into bytes when rewinding.
    reader = new BufferedReader(new InputStreamReader(content, CoreUtil.UTF8));
    StringBuilder containers = new StringBuilder();

    PagingInfo ping = responseContext.getPagingInfo();

    String rootResultsPath = responseContext.getResultsPath();
    boolean resultsIsRoot = false;
    // With no results path, the first object or array in the stream is tracked instead of the
    // value of a key.
    if (".".equals(rootResultsPath)
        || rootResultsPath == null && responseContext.isRootResults()
        || responseContext.getResultsMode() == 1) {
      resultsIsRoot = true;
      rootResultsPath = null;
    }

    /*
     * While navigating, track whether the object started first in the
     * stream OR the array does. This lets us determine whether the results
     * are a single object describing a single row.
     */
    arrayStartLine = -1;
    arrayStartColumn = -1;
    arrayStartOffset = -1;
    int arrayBeingTracked = -1;
    objectStartLine = -1;
    objectStartColumn = -1;
    objectStartOffset = -1;
    int objectBeingTracked = -1;

    /*
     * Set up paging variables
     */
    String nextLinkPath = null;
    String totalPath = null;
    String pageSizePath = null;
    String offsetPath = null;
    String hasMorePath = null;
    if (ping != null) {
      String path = ping.getNextLinkPath();
      if (path != null) {
        // Paths are put in the key-path form built in sb, e.g. "data/next/" becomes "/data/next".
        // A next link path starting with '=' is not looked for in the body.
        nextLinkPath = path.charAt(0) == '=' ? null : '/' + CoreUtil.trim(path, '/');
      }
      path = ping.getHasMorePath();
      hasMorePath = path == null ? null : '/' + CoreUtil.trim(path, '/');
      path = ping.getOffsetPath();
      offsetPath = getPagingInfo && path != null ? '/' + CoreUtil.trim(path, '/') : null;
      pageSizePath = getPagingInfo && ping.getPageSizePath() != null
          ? '/' + CoreUtil.trim(ping.getPageSizePath(), '/') : null;
      totalPath = getPagingInfo && ping.getTotalPath() != null
          ? '/' + CoreUtil.trim(ping.getTotalPath(), '/') : null;
    }
    // Bit set of the configured paths, e.g. has-more and results paths give 1 + 32 = 33. The scan
    // may stop once paged equals this. With no paths at all it is 0, so the first tracked
    // container ends the scan.
    int flags = (hasMorePath == null ? 0 : FLAG_HAS_MORE_PATH)
        + (nextLinkPath == null ? 0 : FLAG_NEXT_LINK_PATH)
        + (offsetPath == null ? 0 : FLAG_OFFSET_PATH)
        + (pageSizePath == null ? 0 : FLAG_PAGE_SIZE_PATH)
        + (totalPath == null ? 0 : FLAG_TOTAL_PATH)
        + (rootResultsPath == null ? 0 : FLAG_RESULTS_PATH);
    int paged = 0;

    // Clear values from a previous page so a key missing from this response leaves no stale paging
    // data.
    if (hasMorePath != null) {
      responseContext.setHasMore(false);
    }
    if (nextLinkPath != null) {
      responseContext.setNextLink(null);
    }
    if (offsetPath != null) {
      responseContext.setOffset(0);
    }
    if (pageSizePath != null) {
      responseContext.setPageSize(-1);
    }
    if (totalPath != null) {
      responseContext.setTotal(-1);
    }
    // sb holds the key path of the current position: '{' adds '/', a key adds its text, and ',' or
    // '}' strips it again. For example {"a":{"b": gives "/a/b".
    StringBuilder sb = new StringBuilder();

    /*
     * Navigate JSON
     */
    int last = -1, curr = -1;
    while (true) {
      // last is the previous character. ',' needs it to tell whether an object just closed.
      last = curr;
      curr = read();
      switch (curr) {
        case '"':
          /*
           * Reads the entire string (key or value)
           */
          int len = 0;
          // len counts every char read, including the closing quote, so the string is len - 1
          // chars long. An escape keeps both of its chars in sb.
          while (true) {
            curr = read();
            len++;
            if (curr == '\\') {
              // if an EOF follows the escape character, it is simply
              // discarded.
              int escChar = read();
              len++;
              sb.append('\\');
              if (escChar != -1) {
                sb.append((char) escChar);
              }
            } else if (curr != '"' && curr != -1) {
              sb.append((char) curr);
            } else {
              break;
            }
          }
          /*
           * If the string we just read is a key...
           */
          if (isKeyFollowedByColon()) {
            /*
             * if this key matches the path for paging parameters, we'll set
             * them in the response context
             */
            if ((paged & FLAG_HAS_MORE_PATH) == 0
                && matchesPath(hasMorePath, sb)) {
              // The value is expected to be true, false or null.
              responseContext.setHasMore(readBooleanValue());
              // readBooleanValue stops right after the literal, so the following ',' still strips
              // the key in the main loop.
              paged |= FLAG_HAS_MORE_PATH;
            } else if ((paged & FLAG_NEXT_LINK_PATH) == 0
                && matchesPath(nextLinkPath, sb)) {
              responseContext.setNextLink(readStringValue());
              // A next link outside any array is final. One inside an array may be replaced by a
              // later match, so the last match wins.
              if (containers.indexOf("[") == -1) {
                // There are no parents that are arrays.
                // Otherwise keep scanning in case there are more candidates
                // next link paths.
                paged |= FLAG_NEXT_LINK_PATH;
              }
            } else if (getPagingInfo && (paged & FLAG_OFFSET_PATH) == 0
                && matchesPath(offsetPath, sb)) {
              responseContext.setOffset(readIntValue());
              paged |= FLAG_OFFSET_PATH;
              // readIntValue pushes back the char after the value. The key is stripped here as well.
              sb.setLength(lastIndexOfChar(sb, '/') + 1);
            } else if (getPagingInfo && (paged & FLAG_PAGE_SIZE_PATH) == 0
                && matchesPath(pageSizePath, sb)) {
              responseContext.setPageSize(readIntValue());
              paged |= FLAG_PAGE_SIZE_PATH;
              sb.setLength(lastIndexOfChar(sb, '/') + 1);
            } else if (getPagingInfo && (paged & FLAG_TOTAL_PATH) == 0
                && matchesPath(totalPath, sb)) {
              responseContext.setTotal(readIntValue());
              paged |= FLAG_TOTAL_PATH;
              sb.setLength(lastIndexOfChar(sb, '/') + 1);
            } else if ((paged & FLAG_RESULTS_PATH) == 0
                && matchesPath(rootResultsPath, sb)) {
              paged |= FLAG_RESULTS_PATH;
              // Drop anything tracked so far. From here on, only the container that opens the
              // results value counts.
              arrayBeingTracked = -1;
              objectBeingTracked = -1;
              // We found the results key: hand back the containers leading to
              // it and look for the start of its value.
              pathStack.append(containers);
              // Read on to the first '[' or '{' after the key. If input ends first, there are no
              // results.
              while (arrayBeingTracked == -1 && objectBeingTracked == -1) {
                curr = read();
                switch (curr) {
                  case '[':
                    containers.append('[');
                    // The last* fields hold the position before this bracket was read, so a rewind
                    // lands on the bracket itself.
                    arrayStartLine = lastLine;
                    arrayStartColumn = lastColumn;
                    arrayStartOffset = lastOffset;
                    arrayBeingTracked = curr;
                    break;
                  case '{':
                    containers.append('{');
                    objectStartLine = lastLine;
                    objectStartColumn = lastColumn;
                    objectStartOffset = lastOffset;
                    objectBeingTracked = curr;
                    sb.append('/');
                    break;
                  case -1:
                    return new int[] {line, column, offset, -1};
                }
              }
            }
          } else {
            // strip off the key
            sb.setLength(sb.length() + 1 - len);
          }
          break;
        case '{':
          containers.append('{');
          // Without a results path only the first object is tracked. Later objects don't move the
          // start.
          if (rootResultsPath == null && objectBeingTracked == -1) {
            objectStartLine = lastLine;
            objectStartColumn = lastColumn;
            objectStartOffset = lastOffset;
            objectBeingTracked = curr;
          }
          sb.append('/');
          break;
        case '}':
          containers.setLength(containers.length() - 1);
          // Drop the last key and its '/' to return to the parent's path. lastIndexOfChar gives 0
          // when no '/' is left.
          sb.setLength(lastIndexOfChar(sb, '/'));
          break;
        case '[':
          containers.append('[');
          if (rootResultsPath == null && arrayBeingTracked == -1) {
            arrayStartLine = lastLine;
            arrayStartColumn = lastColumn;
            arrayStartOffset = lastOffset;
            arrayBeingTracked = curr;
          }
          break;
        case ']':
          containers.setLength(containers.length() - 1);
          break;
        case ',':
          // Inside an array right after '}', the path was already trimmed back to the array's key,
          // and stripping again would lose that key.
          if ('[' != containers.charAt(containers.length() - 1) || last != '}') {
            sb.setLength(lastIndexOfChar(sb, '/') + 1);
          }
          break;
        case -1:
          // Input ended with nothing tracked: no results, marked by -1 in the last element.
          if (arrayBeingTracked == -1 && objectBeingTracked == -1) {
            return new int[] {line, column, offset, -1};
          }
          // Stop waiting for paging keys that never appeared, and return what was tracked.
          paged = flags;
      }
      if (paged == flags) {
        // Scanning may run past the results to reach paging keys later in the body, so the content
        // is rewound. When both containers were tracked at the root and the object opened first,
        // the root object is one row. Otherwise an array is preferred.
        if (resultsIsRoot && arrayBeingTracked != -1
            && objectBeingTracked != -1
            && objectStartOffset < arrayStartOffset) {

          /*
           * Root results is a single object (describing a single record).
           */
          return rewindToObject(content);
        } else if (arrayBeingTracked != -1) {
          return rewindToArray(content);
        } else if (objectBeingTracked != -1) {
          return rewindToObject(content);
        }
      }
    }

  }

  /**
   * Continue scanning from the given position until the key at pathToResults
   * is reached, then stop after the bracket or brace that opens its value.
   *
   * @param currentPath - the key path at the given position
   * @param pathStack - the object/array stack at the given position; replaced
   * by the stack of the values leading to the results
   * @param pathToResults
   * @return the position after the opening bracket or brace, followed by that
   * character. If the results aren't found the last element is -1.
   * @throws IOException
   */
  public int[] resumeScanForResults(String currentPath, StringBuilder pathStack,
      String pathToResults, int line, int column, int offset,
      BufferedReader reader) throws IOException {
    if (pathToResults == null) {
      throw new IllegalArgumentException(
          "pathToResults cannot be null. This method only applies to response that has results multiple levels deep.");
    }
    // pathStack and currentPath must describe the given position in the forms scanForResults uses:
    // containers as '{' and '[', keys as "/a/b".
    StringBuilder containers = new StringBuilder(pathStack);
    int arrayBeingTracked = -1;
    int objectBeingTracked = -1;
    this.line = line;
    this.column = column;
    this.offset = offset;
    // Any char pushed back on an earlier reader is dropped, and scanning continues on the reader
    // given.
    pushedBack = -1;
    this.reader = reader;
    int curr = -1;
    StringBuilder sb = new StringBuilder(currentPath);
    while (true) {
      int last = curr;
      curr = read();
      switch (curr) {
        case -1:
          return new int[] {this.line, this.column, this.offset, -1};
        case '"':
          int len = 0;
          while (true) {
            curr = read();
            len++;
            if (curr == '\\') {
              int escChar = read();
              len++;
              sb.append('\\');
              if (escChar != -1) {
                sb.append((char) escChar);
              }
            } else if (curr != '"' && curr != -1) {
              sb.append((char) curr);
            } else {
              break;
            }
          }
          if (!isKeyFollowedByColon()) {
            // strip off the key
            sb.setLength(sb.length() + 1 - len);
            break;
          }
          if (matchesPath(pathToResults, sb)) {
            int resultsArray = -1;
            int resultsObject = -1;
            // pathStack is replaced only on a match. If input ends first, it keeps the caller's
            // value.
            pathStack.setLength(0);
            pathStack.append(containers);
            while (resultsArray == -1 && resultsObject == -1) {
              curr = read();
              switch (curr) {
                case -1:
                  return new int[] {this.line, this.column, this.offset, -1};
                case '[':
                  containers.append('[');
                  arrayStartLine = lastLine;
                  arrayStartColumn = lastColumn;
                  arrayStartOffset = lastOffset;
                  resultsArray = curr;
                  break;
                case '{':
                  containers.append('{');
                  objectStartLine = lastLine;
                  objectStartColumn = lastColumn;
                  objectStartOffset = lastOffset;
                  resultsObject = curr;
                  break;
              }
            }
            // Unlike scanForResults, this returns the position after the bracket and leaves the
            // reader there, with no rewind.
            return new int[] {this.line, this.column, this.offset, curr};
          }
          break;
        case ',':
          if ('[' != containers.charAt(containers.length() - 1) || last != '}') {
            sb.setLength(lastIndexOfChar(sb, '/') + 1);
          }
          break;
        case '[':
          containers.append('[');
          if (pathToResults == null && arrayBeingTracked == -1) {
            arrayStartLine = lastLine;
            arrayStartColumn = lastColumn;
            arrayStartOffset = lastOffset;
            arrayBeingTracked = curr;
          }
          break;
        case ']':
          assert containers.charAt(containers.length() - 1) == '[';
          containers.setLength(containers.length() - 1);
          break;
        case '{':
          containers.append('{');
          if (pathToResults == null && objectBeingTracked == -1) {
            objectStartLine = lastLine;
            objectStartColumn = lastColumn;
            objectStartOffset = lastOffset;
            objectBeingTracked = curr;
          }
          sb.append('/');
          break;
        case '}':
          assert containers.charAt(containers.length() - 1) == '{';
          containers.setLength(containers.length() - 1);
          sb.setLength(lastIndexOfChar(sb, '/'));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Rewind the content to the start of the tracked array and return its
   * position.
   */
  private int[] rewindToArray(ContentStream content)
      throws IOException {
    // Rewinds to the start and skips the bytes of arrayStartOffset chars, so the next read returns
    // the '['.
    skipUtf8Chars(content, arrayStartOffset);
    return new int[] {arrayStartLine, arrayStartColumn, arrayStartOffset,
        '['};
  }

  private int[] rewindToObject(ContentStream content)
      throws IOException {
    skipUtf8Chars(content, objectStartOffset);
    return new int[] {objectStartLine, objectStartColumn, objectStartOffset,
        '{'};
  }

  /**
   * Skips numberOfChars UTF-8 chars from the start of content, so the count must begin on a char
   * boundary. The lead byte gives the length: 0xxxxxxx is 1 byte, 110xxxxx 2, 1110xxxx 3 and
   * 11110xxx 4. For example 0xE2 has 0x80 and 0x20 set but not 0x10, so it takes 3 bytes.
   */
  public static void skipUtf8Chars(ContentStream content, int numberOfChars)
      throws IOException {
    content.rewind();
    long remaining = numberOfChars;
    while (remaining-- > 0) {
      int next = content.read();
      if ((next & 0x80) != 0) {
        content.read();
        if ((next & 0x20) != 0) {
          content.read();
          if ((next & 0x10) != 0) {
            content.read();
            // A 4-byte character decodes to two chars.
            remaining--;
          }
        }
      }
    }
  }

  /**
   * Only an exact, whole-path match counts. A null expected path (not configured) never matches.
   */
  private boolean matchesPath(String expected, StringBuilder buffer) {
    int length;
    if (expected == null || expected.length() != (length = buffer.length())) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (expected.charAt(i) != buffer.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns 0, not -1, when ch is absent, so the callers' setLength calls never go negative.
   */
  private int lastIndexOfChar(StringBuilder str, char ch) {
    for (int i = str.length() - 1; i >= 0; i--) {
      if (str.charAt(i) == ch) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Reads the value after the next ':'. A string's chars are copied without unescaping, and its
   * closing quote is consumed. JSON null returns null. Anything else is read as number-like text,
   * and the char ending it is pushed back.
   */
  private String readStringValue() throws IOException {
    // Find the colon that precedes the value
    int curr = read();
    while (curr != ':') {
      if (curr == -1) {
        break;
      }
      curr = read();
    }
    // strip off whitespace
    curr = read();
    while (curr == ' ' || curr == '\t' || curr == '\r' || curr == '\n') {
      curr = read();
    }
    StringBuilder sb = new StringBuilder();
    if (curr == '"') {
      // This is a string value
      curr = read();
      while (curr != '"') {
        if (curr == -1) {
          break;
        }
        sb.append((char) curr);
        curr = read();
      }
    } else if (curr == 'n') {
      // JSON null value
      if (read() == 'u' && read() == 'l' && read() == 'l') {
        return null;
      } else {
        throw ExceptionFactory.create(9812);
      }
    } else {
      // Read a number value (or something looking enough like one)
      while ((curr >= '0' && curr <= '9') || "+-.Eaefrst".indexOf(curr) > -1) {
        sb.append((char) curr);
        curr = read();
      }
      if (curr != -1) {
        // push back the ',' or '}' (or any whitespace after the number)
        unread(curr);
      }
    }
    return sb.toString();
  }

  /**
   * Only digits are accumulated, e.g. 12.5 gives 12. The char after the value is pushed back.
   */
  private int readIntValue() throws IOException {
    int curr = read();
    while (curr != ':') {
      if (curr == -1) {
        break;
      }
      curr = read();
    }
    // skip whitespace, and the opening quote of a quoted number
    curr = read();
    while (curr == ' ' || curr == '\t' || curr == '\r' || curr == '\n') {
      curr = read();
    }
    boolean quoted = curr == '"';
    if (quoted) {
      curr = read();
    }
    int val = 0;
    while (curr >= '0' && curr <= '9') {
      val = val * 10 + (curr - '0');
      curr = read();
    }
    if (quoted) {
      // skip the rest of the string, including its closing quote
      while (curr != '"' && curr != -1) {
        if (curr == '\\') {
          read();
        }
        curr = read();
      }
      curr = read();
    }
    unread(curr);
    return val;
  }

  /**
   * Accepts true, false or null after the colon, with null read as false. Any other literal throws
   * error 9812. Reading stops right after the literal.
   */
  private boolean readBooleanValue() throws IOException {
    int curr = read();
    while (curr != ':') {
      if (curr == -1) {
        break;
      }
      curr = read();
    }
    // skip until we have a 't', 'f', or 'n'
    while (curr != 't' && curr != 'f' && curr != 'n' && curr != -1) {
      curr = read();
    }
    boolean val = false;
    switch (curr) {
      case 't':
        val = read() == 'r' && read() == 'u' && read() == 'e';
        if (!val) {
          throw ExceptionFactory.create(9812);
        }
        val = true;
        break;
      case 'f':
        val = read() == 'a' && read() == 'l' && read() == 's' && read() == 'e';
        if (!val) {
          throw ExceptionFactory.create(9812);
        }
        val = false;
        break;
      case 'n':
        val = read() == 'u' && read() == 'l' && read() == 'l';
        if (!val) {
          throw ExceptionFactory.create(9812);
        }
        val = false;
        break;
      default:
        throw ExceptionFactory.create(9812);
    }
    return val;
  }

  /**
   * Only one char can be pushed back; a second unread before a read throws. The position goes back
   * to before that char, so the next read counts it again. EOF is never pushed back.
   */
  protected void unread(int curr) throws IOException {
    if (curr == -1) {
      return;
    }
    if (pushedBack == -1) {
      // Restore the line/column to what it was when the pushed back character
      // was read. Useful when there is a lookahead
      line = lastLine;
      column = lastColumn;
      offset = lastOffset;
      pushedBack = curr;
    } else {
      throw new IOException("Overflowed unread buffer");
    }
  }

  /**
   * Saves the position before this char in the last* fields, which is what bracket starts record.
   * Offset grows on every read, EOF included. '\r' and EOF don't move the column.
   */
  protected int read() throws IOException {
    lastLine = line;
    lastColumn = column;
    lastOffset = offset;
    int curr;
    if (pushedBack != -1) {
      curr = pushedBack;
      pushedBack = -1;
    } else {
      curr = reader.read();
    }
    offset++;
    switch (curr) {
      case '\r':
      case -1:
        break;
      case '\n':
        line++;
        column = 0;
        break;
      default:
        column++;
    }
    return curr;
  }

  /**
   * Peeks past whitespace and pushes the first other char back so callers still see it. The string
   * was a key only if that char is ':'. EOF gives false.
   */
  private boolean isKeyFollowedByColon() throws IOException {
    boolean isKey = false;
    for (int curr = read(); curr != -1; curr = read()) {
      if (!Character.isWhitespace(curr)) {
        isKey = (curr == ':');
        unread(curr);
        break;
      }
    }
    return isKey;
  }
}
