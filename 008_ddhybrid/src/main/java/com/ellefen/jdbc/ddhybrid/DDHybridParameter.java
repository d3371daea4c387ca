/*
 * Base for parameter codecs tied to one connection: writeParameter encodes a value into a buffer,
 * readParameter decodes one from a request, and lastNull starts true so the first write has no
 * previous value to match.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.al;
import com.ellefen.cloud.message.b;
import com.ellefen.jdbc.ddhybrid.base.fb;

import java.sql.SQLException;

abstract class DDHybridParameter extends al {

   final DDHybridImplConnection connection;
   boolean lastNull;

   DDHybridParameter(DDHybridImplConnection connection) {
      this.connection = connection;
      this.lastNull = true;
   }

   abstract void writeParameter(fb parameter, b buffer, DDHybridRequest request) throws SQLException;

   abstract void readParameter(DDHybridRequest request, fb parameter) throws SQLException;
}
