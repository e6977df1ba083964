package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSubscriber;

/**
 * An AQjmsTopicSubscriber receives messages from a particular Topic for the
 * subscriber.
 * Only the messages which are destined to the subscriber are returned.
 * @see AQjmsMessage
 */

public interface AQjmsTopicSubscriber extends TopicSubscriber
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
}
