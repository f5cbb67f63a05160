/*
 * IOException subtype that can be built from either a message text or an underlying cause.
 */
package se.pelrabex.mt.server;

import java.io.IOException;

public class ServletConnectionException extends IOException {

  public ServletConnectionException(String msg) {
    super(msg);
  }

  public ServletConnectionException(Throwable cause) {
    super(cause);
  }

}
