package oracle.jms;

import java.sql.SQLException;

/**
 *   The AQjmsIllegalStateException class extends IllegalStateException in javax.jms.
 *
 *
 *
 */
public class AQjmsIllegalStateException extends javax.jms.IllegalStateException {
  int err_code;

  /**
   * Create the AQjmsIllegalStateException with the reason string and error code integer.
   *
   * @param reason            Text of the exception
   * @param errCode           The error code integer
   */
  public AQjmsIllegalStateException(String reason, int errCode) {
    // The code is kept only in err_code, and the JMS error code string from getErrorCode() stays
    // null.
    super(reason);
    this.err_code = errCode;
  }

  /**
   * Takes the message and code from the SQL error and links it as the cause.
   */
  public AQjmsIllegalStateException(SQLException ex) {
    super(ex.getMessage(),Integer.toString(ex.getErrorCode()));
    err_code = ex.getErrorCode();
    this.setLinkedException(ex);
  }
}
