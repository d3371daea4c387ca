/*
 * Writes byte-array parameters, sending buffer.x() instead of the length and bytes when a value
 * equals the previous non-null one, and reads values back through DDHybridDataBinary.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.b;
import com.ellefen.jdbc.ddhybrid.base.fb;

import java.io.IOException;
import java.sql.SQLException;

class DDHybridParameterBinary extends DDHybridParameter {

   private byte[] lastBytes;

   DDHybridParameterBinary(DDHybridImplConnection connection) {
      super(connection);
   }

   @Override
   void writeParameter(fb parameter, b buffer, DDHybridRequest request) throws SQLException {
      try {
         if (parameter.eE()) {
            buffer.w();
            lastNull = true;
            return;
         }

         byte[] bytes = parameter.c(-1, connection.exceptions);

         // lastNull is true at construction and after a null, which keeps lastBytes from being
         // read before it is set. Example: writing {1,2} twice sends length 2 and both bytes the
         // first time, then only buffer.x().
         if (!lastNull && bytes.length == lastBytes.length) {
            int i;

            for (i = 0; i < bytes.length; i++) {
               if (bytes[i] != lastBytes[i]) {
                  break;
               }
            }
            if (i == bytes.length) {
               buffer.x();
               return;
            }
         }

         buffer.b(bytes.length);

         buffer.b(bytes, 0, bytes.length);

         // Kept only after a full write, so a repeat compares against the last value actually
         // sent.
         lastBytes = bytes;

         lastNull = false;

      } catch (IOException e) {
         throw connection.exceptions.b(e);
      }
   }

   @Override
   void readParameter(DDHybridRequest request, fb parameter) throws SQLException {
      DDHybridDataBinary output = new DDHybridDataBinary(connection.nc, 0);
      output.a(request);

      if (output.eE()) {
         parameter.bi(2);
      } else {
         byte[] bytes = output.eP();
         parameter.c(bytes);
      }
   }
}
