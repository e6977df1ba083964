/*
 * MessageFormatException that keeps an integer error code, taken either from the caller or from a
 * wrapped SQLException that is also linked.
 */
package oracle.jms;

import java.sql.SQLException;

import javax.jms.MessageFormatException;

public class AQjmsMessageFormatException extends MessageFormatException
{
   int err_code;

   public AQjmsMessageFormatException (String reason, int err_code)
   {
      super(reason);
      this.err_code = err_code;
   }

   public AQjmsMessageFormatException (SQLException sql_exc)
   {
      // The SQL error code also becomes the JMS error code string; for example, 942 gives "942".
      super(sql_exc.getMessage(), Integer.toString(sql_exc.getErrorCode()));
      this.err_code = sql_exc.getErrorCode();
      this.setLinkedException(sql_exc);
   }
}
