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
   * get the topic associated with this browser
   */
  Topic getTopic() throws JMSException;

  /**
   * get the message selector of this browser
   */
  String getMessageSelector() throws JMSException;

  /**
   * get an enumeration over the messages of the subscriber
   */
  Enumeration getEnumeration() throws JMSException;

  /**
   * close the browser
   */
  void close() throws JMSException;

  /**
   * remove the messages seen by a browser in locked mode
   */
  void purgeSeen() throws JMSException;
}
