package oracle.jms;

import javax.jms.MessageConsumer;

/**
 * extension to JMS API: receives the messages sent to a topic for
 * an explicit list of recipients.
 */

public interface TopicReceiver extends MessageConsumer
{
}
