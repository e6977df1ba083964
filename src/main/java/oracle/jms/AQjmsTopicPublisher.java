/*
 * Extends the standard JMS TopicPublisher with publish overloads that take an explicit array of
 * AQjmsAgent recipients. Each comes with or without a topic, and with or without delivery mode,
 * priority and time-to-live. A named transformation setting is added too.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A TopicPublisher is used for publishing messages to a Topic.
 */
public interface AQjmsTopicPublisher extends TopicPublisher
{
  public void publish(Message message, AQjmsAgent[] recipientList)
     throws JMSException;
  public void publish(Topic topic, Message message, AQjmsAgent[] recipientList) 
     throws JMSException;
  public void publish(Message message, AQjmsAgent[] recipientList, int deliveryMode, int priority, long timeToLive)
     throws JMSException;
  public void publish(Topic topic, Message message, AQjmsAgent[] recipientList, 
                      int deliveryMode, int priority, long timeToLive) 
     throws JMSException;

  public void setTransformation(String transformationName);
  public String getTransformation();
}
