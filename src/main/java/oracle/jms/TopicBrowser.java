package oracle.jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Topic;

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
   * get the topic of this browser
   */
  Topic getTopic() throws JMSException;

  /**
   * get the message selector of this browser
   */
  String getMessageSelector() throws JMSException;

  /**
   * purge the messages seen so far (locked browse)
   */
  void purgeSeen() throws JMSException;

  /**
   * close the browser
   */
  void close() throws JMSException;
}
