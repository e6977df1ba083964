/*
 * JMS invalid-selector exception that also keeps a numeric error code, either passed on as the JMS
 * error code string or stored beside a linked cause.
 */
package oracle.jms;

import javax.jms.InvalidSelectorException;

/**
 *   The AQjmsInvalidSelectorException class extends InvalidSelectorException in javax.jms.
 *
 *
 */
public class AQjmsInvalidSelectorException extends InvalidSelectorException
{
  int err_code;

  public  AQjmsInvalidSelectorException(String reason, int errCode)
    {
        super(reason, Integer.toString(errCode));
        this.err_code = errCode;
    }

  /**
   * This form keeps the code only in err_code, not as the JMS error code string, and links ex.
   */
  public AQjmsInvalidSelectorException(String reason, int errCode, Exception ex)
    {
        super(reason);

        this.err_code = errCode;
        this.setLinkedException(ex);
    }
}
