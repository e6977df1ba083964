/*
 * Wraps a message and numeric code, a SQLException or an AQException as a JMSException whose
 * error-code string is the decimal code, keeping the int for getErrorNumber.
 */
package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

import oracle.AQ.AQException;

public class AQjmsException extends JMSException
{
  int err_code;

  public AQjmsException(String msg, int errcode)
  {
    super(msg, Integer.toString(errcode));
    this.err_code = errcode;
  }

  public AQjmsException(String msg, int errcode, Exception linkex)
  {
    super(msg, Integer.toString(errcode));
    this.err_code = errcode;
    this.setLinkedException(linkex);
  }

  public AQjmsException(SQLException ex)
  {
    super(ex.getMessage(), Integer.toString(ex.getErrorCode()));
    this.err_code = ex.getErrorCode();

    this.setLinkedException(ex);
  }

  public AQjmsException(AQException ex)
  {
    super(ex.getMessage(), Integer.toString(ex.getErrorCode()));
    this.err_code = ex.getErrorCode();

    // Links the AQException's next exception rather than the AQException itself, whereas the
    // SQLException constructor links the exception passed in.
    this.setLinkedException(ex.getNextException());
  }

  public int getErrorNumber()
  {
     return(err_code);
  }
}
