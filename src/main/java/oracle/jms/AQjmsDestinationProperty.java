package oracle.jms;

import oracle.AQ.AQQueueProperty;

/**
 * AQjmsDestinationProperty represents the messaging properties of a
 * Queue and Topic of JMS. It contains the following properties:
 * <ul>
 * <li>The Oracle Queue type 
 * <li>The maximum number of retries for a message 
 * <li>The retry interval
 * <li>The queue retention period
 * <li>Comment</li>
 * </ul>
 *
 */
public class AQjmsDestinationProperty extends AQQueueProperty
{
  public AQjmsDestinationProperty() 
  { 
    super() ;
  }

  public AQjmsDestinationProperty(AQQueueProperty prop)
  {
   this.type = prop.getQueueType() ;
   this.setMaxRetries(prop.getMaxRetries()) ;
   this.setRetryInterval(prop.getRetryInterval()) ;
   this.setRetentionTime(prop.getRetentionTime()) ;
   this.setComment(prop.getComment()) ;
  }
}
