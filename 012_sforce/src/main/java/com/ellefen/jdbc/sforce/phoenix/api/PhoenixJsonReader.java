/*
 * Parses JSON text from a statement's BufferedReader into Value trees. The element readers
 * (readDataElement, readList, readObject) call each other recursively. They sit on one-character
 * primitives: peekNonWhitespace, expectChar, acceptChar, readNumber and readString. All of these
 * go through readCodePoint, which decodes JSON escapes, tracks line, column and offset, and marks
 * the stream so rewind2 can push back the single most recent character. setReaderInitialState must
 * run first to supply the reader. Every syntax error goes through fail, which throws with the
 * current position.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import com.ellefen.jdbc.sforce.phoenix.api.core.NameKey;
import com.ellefen.jdbc.sforce.phoenix.api.data.ListField;
import com.ellefen.jdbc.sforce.phoenix.api.data.UdtValue;
import com.ellefen.jdbc.sforce.phoenix.api.data.Value;
import com.ellefen.jdbc.sforce.phoenix.api.data.ValueFactory;
import com.ellefen.jdbc.sforce.phoenix.api.io.BaseStatement;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.phoenix.api.type.Codec;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public abstract class PhoenixJsonReader extends AbstractRowReader
{
   /***********************************
    *
    *   Setup, configuration, and debugging methods
    *
    */

   protected BufferedReader reader;

   /**
    * Incremented on each '\n', which also resets column to 0; '\r' changes neither line nor
    * column.
    */
   protected int line;

   protected int column;

   protected int _offset;

   /**
    * Line and column as they were before the last readCodePoint; rewind2 restores them.
    */
   protected int savedLine;

   protected int savedColumn;

   /**
    * True when the last readCodePoint consumed a backslash escape, so readString and readName do
    * not treat an escaped quote as the closing quote.
    */
   protected boolean escaped;

   /**
    * When true, a number token that is not a plain int/long is stored as a string before any
    * double or decimal parse is tried.
    */
   protected boolean allowUnquoted = true;

   public PhoenixJsonReader(QueryTree queryTree, AbstractRestSession session, AbstractResultSet resultSet)
   {
      super(queryTree, session, resultSet);
   }

   protected Map<NameKey, String> internedNames = new HashMap<NameKey, String>();

   int count = 0;

   private String internName(StringBuilder builder)
   {
      // Looks up the name under a key made from the builder's contents, so repeated field names
      // across rows share one String instance; toString is only called when the name is new.
      NameKey key = NameKey.fromBuilder(builder);

      return internedNames.computeIfAbsent(key, (k) -> {
         return builder.toString();
      });
   }

   @Override
   public void setReaderInitialState(BaseStatement stmt)
   {
      reader = stmt.getReader();
      // Counts one more page each time a statement's reader is taken over.
      ++ pageInQuery;
   }

   /***********************************
    *
    *   Actual JSON reading methods
    *
    */

   protected Value readNamedDataElement()
   {
      if (logger.isFinestLoggable())
         logger.log(Level.FINEST, "readNamedDataElement");

      String name = readName();

      expectChar(':');

      return readDataElement(name);
   }

   protected Value readDataElement(String name)
   {
      Value value = null;

      for (;;)  // stop-like control flow
      {
         if (logger.isFinestLoggable())
         {
            logger.startLogMessage();
            logger.addLogPair("name", name);
            logger.log(Level.FINEST, "readDataElement");
         }

         // The first significant character is consumed here, so each branch either rewinds it
         // (strings, numbers) or lets expectLiteral check the rest of the keyword.
         char ch = peekNonWhitespace();

         if (ch == 'n')
         {
            // null
            //
            expectLiteral("null");
            break;
         }
         else if (ch == '"')
         {
            rewind2();

            String lit = readString();

            value = ValueFactory.INSTANCE.ofString(name, lit);

            break;
         }
         else if (ch == 't')
         {
            // true
            //
            expectLiteral("true");

            value = ValueFactory.INSTANCE.getSimpleValue(name);

            break;
         }
         else if (ch == 'f')
         {
            // false
            //
            expectLiteral("false");

            value = ValueFactory.INSTANCE.getFalseValue(name);

            break;
         }
         else if (ch == '[')
         {
            value = readList(name);

            break;
         }
         else if (ch == '{')
         {
            value = readObject(name);

            break;
         }
         else
         {
            rewind2();

            String lit = readNumber();

            // Integers choose the narrowest type: "42" becomes ofInteger, while "3000000000"
            // exceeds Integer.MAX_VALUE and becomes ofLong; a token too large for a long throws
            // and falls through.
            if (isIntegral)
            {
               try
               {
                  long l = Long.parseLong(lit);

                  if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
                     value = ValueFactory.INSTANCE.ofLong(name,  l);
                  else
                     value = ValueFactory.INSTANCE.ofInteger(name,  (int) l);

                  if (value != null)
                     break;
               }
               catch (NumberFormatException adx)
               {
               }
            }

            // Reached only by tokens with '.' or an exponent, or overflowing integers; with
            // allowUnquoted true (the default), "-12.5e3" is kept as the string "-12.5e3".
            if (value == null && allowUnquoted)
            {
               value = ValueFactory.INSTANCE.ofString(name, lit);

               if (value != null)
                  break;
            }

            try
            {
               double d = Double.parseDouble(lit);

               value = ValueFactory.INSTANCE.ofDouble(name, d);

               if (value != null)
                  break;
            }
            catch (NumberFormatException adx)
            {
            }

            // BigDecimal is tried last, for tokens Double.parseDouble rejected or that produced no
            // value; if it also fails, fail throws error 9948.
            try
            {
               BigDecimal bd = new BigDecimal(lit);

               value = ValueFactory.INSTANCE.ofTyped(name, ValueType2.Decimal, bd);

               break;
            }
            catch (NumberFormatException adx)
            {
            }

            fail(9948, lit);
         }
      }

      return value;
   }

   protected ListField readList(String name)
   {
      for (;;) // stop-like control flow
      {
         if (logger.isFinestLoggable())
         {
            logger.startLogMessage();
            logger.addLogPair("name", name);
            logger.log(Level.FINEST, "readList");
         }

         Object value = null;

         ListField list = new ListField(name);

         // An immediate ']' yields an empty list with no rewind, since the bracket is the consumed
         // character; otherwise it is pushed back so readDataElement sees the first element.
         if (']' != peekNonWhitespace())
         {
            rewind2();

            // List elements get the empty name because only object members carry JSON names.
            list.add(readDataElement(""));

            while (acceptChar(','))
               list.add(readDataElement(""));

            expectChar(']');
         }

         return list;
      }
   }

   protected UdtValue readObject(String name)
   {
      if (logger.isFinestLoggable())
      {
         logger.startLogMessage();
         logger.addLogPair("name", name);
         logger.log(Level.FINEST, "readUDT");
      }

      UdtValue udt = new UdtValue(name);

      // Same scheme as readList: '}' closes an empty object, and any other character is rewound
      // before the first name is read.
      if (peekNonWhitespace() != '}')
      {
         rewind2();

         do
         {
            // Since this is an object, the next part is always a JSON name:value pair with the name identifying the field
            //
            String fieldName = readName();

            expectChar(':');

            Value value = readDataElement(fieldName);

            // Each member is stored under the name it was read with, since readDataElement
            // attaches fieldName to the Value.
            udt.putField(value);
         }
         while (acceptChar(','));

         expectChar('}');
      }

      return udt;
   }

   /***********************************
    *
    *   Primitive reading methods
    *
    */

   protected void expectChar(char ch)
   {
      if (logger.isFinestLoggable())
      {
         logger.startLogMessage();
         logger.addLogPair("expecting", "'" + ch + "'");
         logger.log(Level.FINEST, "requires");
      }

      char c = peekNonWhitespace();

      if (c != ch)
         fail(9949, Character.toString(ch), Character.toString(c));
   }

   protected void expectLiteral(String lit)
   {
      if (logger.isFinestLoggable())
      {
         logger.startLogMessage();
         logger.addLogPair("expecting", '"' + lit + '"');
         logger.log(Level.FINEST, "requires");
      }

      int len = 0;

      char[] txt = new char[lit.length()];

      // The caller's peek has already consumed the first character, so it is taken from lit rather
      // than read again; on "nul," the mismatch reports "nul" as the text found.
      txt[len ++] = lit.charAt(0);

      while (len < lit.length())
      {
         char ch = readChar();

         txt[len] = ch;

         if (ch != lit.charAt(len))
            fail(9949, lit, new String(txt, 0, len));

         ++ len;
      }
   }

   protected boolean acceptChar(char ch)
   {
      if (logger.isFinestLoggable())
      {
         logger.startLogMessage();
         logger.addLogPair("expecting", "'" + ch + "'");
         logger.log(Level.FINEST, "accepts");
      }

      char c = peekNonWhitespace();

      if (c == ch)
         return true;

      // A non-matching character is pushed back, so the caller can go on and read it as something
      // else.
      rewind2();

      return false;
   }

   /***********************************
    *
    *   JSON field reading methods
    *
    */

   protected StringBuilder builder = new StringBuilder();

   protected boolean isIntegral = true;

   protected String readNumber()
   {
      builder.setLength(0);

      isIntegral = true;

      // One character past the number is always read to find where it ends, then rewound before
      // returning; for "-12.5e3," the result is "-12.5e3", isIntegral is false, and ',' is left
      // for the caller.
      char ch = readChar();

      if (ch == '-')
      {
         builder.append(ch);

         ch = readChar();
      }

      // A leading digit is required after an optional '-', so letters or an empty token fail with
      // 9950.
      if (!Character.isDigit(ch))
         fail(9950, Character.toString(ch));

      builder.append(ch);

      ch = readChar();

      while (Character.isDigit(ch))
      {
         builder.append(ch);

         ch = readChar();
      }

      if (ch == '.')
      {
         isIntegral = false;

         builder.append(ch);

         ch = readChar();

         while (Character.isDigit(ch))
         {
            builder.append(ch);

            ch = readChar();
         }
      }

      if (ch == 'e' || ch == 'E')
      {
         isIntegral = false;

         builder.append(ch);

         ch = readChar();

         if (ch == '+' || ch == '-')
         {
            builder.append(ch);

            ch = readChar();
         }

         while (Character.isDigit(ch))
         {
            builder.append(ch);

            ch = readChar();
         }
      }

      rewind2();

      return builder.toString();
   }

   protected String readString()
   {
      char ch;

      expectChar('"');

      builder.setLength(0);

      for (;;)
      {
         ch = readChar();

         if (!escaped && ch == '"')
            break;

         builder.append(ch);
      }

      return builder.toString();
   }

   protected String readName()
   {
      char ch;

      expectChar('"');

      builder.setLength(0);

      for (;;)
      {
         ch = readChar();

         // An escaped quote arrives as '"' with escaped set, so it is appended instead of ending
         // the name.
         if (!escaped && ch == '"')
            break;

         builder.append(ch);
      }

      return internName(builder);
   }

   protected char peekNonWhitespace()
   {
      char ch;

      for (;;)
      {
         ch = readChar();

         if (Character.isWhitespace(ch))
            continue;

         break;
      }

      return ch;
   }

   protected char readChar()
   {
      // Always reads in required mode, so end of stream throws 9952 rather than returning -1.
      return (char) readCodePoint(true);
   }

   protected int readCodePoint(boolean isRequired)
   {
      int ch;

      try
      {
         // record location prior to read
         //
         savedLine = line;

         savedColumn = column;

         // save an ability to reset()
         //
         reader.mark(6);

         ch = reader.read();

         _offset ++;

         switch (ch)
         {
            case '\r' : break;

            case '\n' : ++ line;

                        column = 0;

                        break;

            default :   ++ column;

                        break;
         }

         // Escapes are decoded here rather than in readString, so every caller sees decoded
         // characters and can check escaped.
         escaped = (ch == '\\');

         if (escaped)
         {
            ch = reader.read();

            _offset ++;

            column ++;

            switch (ch)
            {
               case '"'  : ch = (int) '"';  break;

               case '/'  : ch = (int) '/';  break;

               case '\\' : ch = (int) '\\'; break;

               case 'b'  : ch = (int) '\b'; break;

               case 'f'  : ch = (int) '\f'; break;

               case 'n'  : ch = (int) '\n'; break;

               case 'r'  : ch = (int) '\r'; break;

               case 't'  : ch = (int) '\t'; break;

               case 'u'  : int hex = 0, n = 1, digit;

                           while (n <= 4)
                           {
                                  int hexChar = reader.read();

                                  if (hexChar == -1)
                                     fail(9952);

                                  final int PRIME16 = 16;

                                  digit = Codec.hexValue(hexChar);

                                  ++ _offset;

                                  ++ column;

                                  if (digit == -1)
                                  {
                                     fail(9951, Character.toString((char) hexChar));

                                     break;
                                  }

                                  hex *= PRIME16;

                                  hex += digit;

                                  n++;
                           }

                           ch = hex;

                           break;

               // A backslash at end of stream is returned as a literal backslash.
               case -1   : ch = (int) '\\'; break;
            }

         }
      }
      catch (IOException e)
      {
         throw ErrorFactory.ioException(e, "read() from PhoenixJSONReader");
      }

      if (-1 == ch && isRequired)
         fail(9952);

      return ch;
   }

   protected void rewind2()
   {
      // Undoes exactly one readCodePoint; calling it twice in a row does not step back two
      // characters, because reset returns to the same mark.
      -- _offset;

      line = savedLine;

      column = savedColumn;

      try
      {
         reader.reset();
      } catch (IOException e)
      {
         throw ErrorFactory.ioException(e, "Unable to reset data stream");
      }
   }

   /***********************************
    *
    *   Error handling methods
    *
    */

   /**
    * Throws the error with the given status; the current line, column and offset are always its
    * first three parameters, followed by the given values.
    */
   protected void fail(int status, String... values)
   {
      Object[] params = new Object[3 + (values == null ? 0 : values.length)];

      params[0] = this.line;

      params[1] = this.column;

      // _offset is incremented after each read, so offset minus one is the zero-based position of
      // the last character read.
      params[2] = this._offset - 1;

      if (values != null)
         System.arraycopy(values, 0, params, 3, values.length);

      throw ErrorFactory.newException(status, params);
   }
}
