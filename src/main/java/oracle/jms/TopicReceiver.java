package oracle.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;

/**
 * extension to JMS API: receives the messages sent to a topic for
 * an explicit list of recipients.
 */

public interface TopicReceiver extends MessageConsumer
{
  /**
   * get the topic of this receiver
   */
  Topic getTopic() throws JMSException;
}
