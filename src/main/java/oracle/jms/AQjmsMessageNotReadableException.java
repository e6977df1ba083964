package oracle.jms;

import javax.jms.MessageNotReadableException;

/** 
 * Thrown to indicate an attempt to read a Message whose body is in
 *  write-only mode.
 * The message constructor and the clearBody method cause the message to
 *  become writeonly
 * While the message is in this mode any attempt to read the message
 * cause this exception to be thrown   
 *    
 */
public class AQjmsMessageNotReadableException extends MessageNotReadableException 
{
    int err_code;

    /** 
     * Creates an instance
     *
     * @param message      the exception text
     * @param err_code     AQ error code
     *
     */  
    public AQjmsMessageNotReadableException(String message, int err_code) 
    {
      super(message, Integer.toString(err_code));
      this.err_code = err_code;
    }

}
