package oracle.jms;

import javax.jms.MessageNotWriteableException;

/** 
 * Thrown to indicate an attempt to write to a Message whose body is in
 *  read-only mode.
 * While the message is in this mode any attempt to write to the message
 * causes this exception to be thrown   
 *    
 */
public class AQjmsMessageNotWriteableException extends MessageNotWriteableException 
{
    int err_code;

    /** 
     * Creates an instance
     *
     * @param message      the exception text
     * @param err_code     AQ error code
     *
     */  
    public AQjmsMessageNotWriteableException(String message, int err_code) 
    {
      super(message, Integer.toString(err_code));
      this.err_code = err_code;
    }
}
