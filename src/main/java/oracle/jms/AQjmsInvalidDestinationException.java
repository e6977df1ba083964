package oracle.jms;

import javax.jms.InvalidDestinationException;

/**
 *   The AQjmsInvalidDestinationException class extends InvalidDestinationException in javax.jms.
 *
 *
 */

public class AQjmsInvalidDestinationException extends InvalidDestinationException
{
  int err_code;

  /**
  *  Create the AQjmsInvalidDestinationException with the reason string and error code integer.
  *
  *  @param reason          Text of the exception
  *  @param errCode         The error code integer
  */
  public  AQjmsInvalidDestinationException(String reason, int errCode) {

    super(reason, Integer.toString(errCode));
    this.err_code = errCode;
  }
}
