package oracle.jms;

import javax.jms.JMSException;

/* 
 * A parse error, reported as a JMSException whose error code
 * is also used as the vendor code.
 */
public class AQjmsParseException extends JMSException 
{
  int err_code;
  
  AQjmsParseException(String reason, int err_code) 
  {
    super(reason, Integer.toString(err_code));
    this.err_code = err_code;
  }

};
