/*
 * Signals reading past a message's end, carrying a numeric error code alongside the JMS reason
 * text.
 */
package oracle.jms;

import javax.jms.MessageEOFException;

public class AQjmsMessageEOFException extends MessageEOFException
{
   int err_code;

   public AQjmsMessageEOFException (String reason,
                                    int err_code)
   {
      super(reason);
      this.err_code = err_code;
   }
}
