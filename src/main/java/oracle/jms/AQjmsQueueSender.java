package oracle.jms;

import javax.jms.QueueSender;

/**
 * extension to JMS API
 */

public interface AQjmsQueueSender extends QueueSender
{
  /**
   * set the transformation for outgoing messages
   *
   * @param transformation  The name of the transformation
   */

  void setTransformation(String transformation);

  /**
   * get the transformation for outgoing messages
   *
   * @return transformation  The name of the transformation
   */

  String getTransformation();

}
