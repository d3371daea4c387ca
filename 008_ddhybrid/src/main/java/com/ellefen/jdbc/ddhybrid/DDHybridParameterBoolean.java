/*
 * Writes a boolean parameter as buffer.t() for null or as 1 or 0 otherwise, with no repeat check,
 * and reads it back through DDHybridDataBoolean.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.b;
import com.ellefen.jdbc.ddhybrid.base.fb;

import java.io.IOException;
import java.sql.SQLException;

class DDHybridParameterBoolean extends DDHybridParameter {

   DDHybridParameterBoolean(DDHybridImplConnection connection) {
      super(connection);
   }

   @Override
   void writeParameter(fb parameter, b buffer, DDHybridRequest request) throws SQLException {
      try {
         if (parameter.eE()) {
            buffer.t();
         } else {
            buffer.c(parameter.e(connection.exceptions) ? 1 : 0);
         }
      } catch (IOException e) {
         // An IOException from the write is rethrown as a SQLException through the connection's
         // exceptions object.
         throw connection.exceptions.b(e);
      }
   }

   @Override
   void readParameter(DDHybridRequest request, fb parameter) throws SQLException {
      DDHybridDataBoolean output = new DDHybridDataBoolean(connection.nc);
      output.a(request);

      if (output.eE()) {
         parameter.bi(9);
      } else {
         parameter.z(output.eN());
      }
   }
}
