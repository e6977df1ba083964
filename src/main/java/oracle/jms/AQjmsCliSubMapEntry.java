package oracle.jms;

import javax.jms.Topic;

/**
 * An entry of AQjmsClientSubscriberMap: a durable subscriber of a
 * client, the topic and selector it was created with and whether a
 * consumer is still open on it.
 */
class AQjmsCliSubMapEntry
{
  boolean m_active;
  Topic   m_topic;
  String  m_selector;

  AQjmsCliSubMapEntry(boolean active, Topic topic, String selector,
                      boolean noLocal, String subscriberOwner,
                      String subscriberName)
  {
    m_active = active;
    m_topic = topic;
    m_selector = selector;
  }
}
