package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueReceiver;

/**
 * extension to JMS API
 */

public interface AQjmsQueueReceiver extends QueueReceiver
{
  /**
   * get the navigation mode of this receiver
   */
  int getNavigationMode() throws JMSException;

  /**
   * set the navigation mode for this receiver
   *
   * @param mode  the navigation mode
   */
  void setNavigationMode(int mode) throws JMSException;

  /**
   * receive with NO_DATA option - no message is returned
   */
  void receiveNoData() throws JMSException;
  
  /**
   * receiveNoData with timeOut
   * @see #receiveNoData()
   */
  void receiveNoData(long timeOut) throws JMSException;

  /**
   * receive the message identified by a signature
   *
   * @param sig   The AQjmsSignature object
   * @return the message
   */
  Message receive(AQjmsSignature sig) throws JMSException;
  /**
   * receive the message identified by a signature, with a timeOut
   *
   * @return the message
   */
  Message receive(long timeOut, AQjmsSignature sig) throws JMSException;
  /**
   * receive a signature from the queue
   *
   * @return the signature.
   */

  Message receiveSignature()  throws JMSException;

   /**
    * receive a signature from the queue with a timeout
    *
    * @return the signature.
    */


  Message receiveSignature(long timeOut) throws JMSException;


  /**
   * set the transformation for incoming messages
   */
  void setTransformation(String transformation);

   /**
   * get the  transformation
   *
   * @return String transformation
   */
  String getTransformation();

}
