/*
 * Extends TopicReceiver with a navigation mode setting and receive calls that take an
 * AQjmsSignature. It also adds receiveSignature and receiveNoData calls, each with an optional
 * timeout, and a named transformation setting.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * An AQjmsTopicReceiver is used for receiving messages from a Topic.
 */
public interface AQjmsTopicReceiver extends TopicReceiver
{
  public int getNavigationMode() throws JMSException;
  public void setNavigationMode(int navigationMode) throws JMSException;
  public void receiveNoData() throws JMSException;
  public void receiveNoData(long timeout) throws JMSException; 
  public Message receive(AQjmsSignature sign) throws JMSException;
  public Message receive(long timeout, AQjmsSignature sign) 
     throws JMSException; 
  public Message receiveSignature() throws JMSException;
  public Message receiveSignature(long timeout) throws JMSException;
 
  public void setTransformation(String transformationName);
  public String getTransformation();
}
