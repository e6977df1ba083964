package oracle.jms;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * extension to JMS API: browses the messages of a durable subscriber
 * of a topic without removing them.
 */

public interface TopicBrowser
{
  /**
   * get an enumeration over the messages of the subscriber
   */
  Enumeration getEnumeration() throws JMSException;

  /**
   * close the browser
   */
  void close() throws JMSException;
}
