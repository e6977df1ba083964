package oracle.jms;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.AQ.AQException;
import oracle.AQ.AQOracleQueue;

/**
 * AQjmsDestination encapusulates Oracle AQ queue/topic and implements JMS's
 * Destination, Topic, and Queue interface.
 *
 */
public class AQjmsDestination implements Queue, Topic,
       Referenceable, Serializable, TemporaryQueue, TemporaryTopic 
{
  private int   type;
  private String    owner;
  private String    name;
  private String    table;
  private int pload_type;
  private String    p_data_type;
  private AQjmsDestinationProperty property;
  private Hashtable dest_properties;

  private Hashtable trans_list;
  private boolean   secure;
  private boolean   is_temp;

  /**
   * Builds a non-temporary destination with a default property object and an empty transaction
   * table. It stays non-temporary until makeTemp() is called.
   */
  AQjmsDestination(String owner, String name, int type, int pload_type, 
		   String data_type, String table, boolean secure) 
                 throws JMSException
  {
    this.owner = owner;
    this.name = name;
    this.type = type;
    // a RAW payload has no ADT data type
    if (pload_type == AQjmsConstants.RAW_TYPE_PAYLOAD)
      p_data_type = null;
    else
      p_data_type = data_type ;
    this.pload_type = pload_type ;   
    this.property = new AQjmsDestinationProperty();
    this.table = table;
    this.trans_list = new Hashtable();
    this.secure = secure;
    this.is_temp = false;
  }


  /**
   * Creates an AQjmsDestination initialized with the <code>AQjmsDestinationProperty</code>
   * object passed as a parameter. 
   * @param property Strongly typed Destination property 
   */
  AQjmsDestination(String owner, String name, int type, int pload_type, 
		      String data_type, AQjmsDestinationProperty property, 
                      String table, boolean secure) 
                 throws JMSException
  {
    this.owner = owner;
    this.name = name;
    this.type = type;
    // The same rule as the other constructor applies: a RAW payload keeps no ADT type name,
    // whatever data_type holds.
    if (pload_type == AQjmsConstants.RAW_TYPE_PAYLOAD)
      p_data_type = null;
    else
      p_data_type = data_type ;
    this.pload_type = pload_type ;
    // The caller's property object is stored as given, so later changes to it show through this
    // destination.
    this.property = property;
    this.table = table;
    this.trans_list = new Hashtable();
    this.secure = secure;
    this.is_temp = false;
  }

  
  /**
   * Gets the queue name of this queue.
   *
   */
  public String getQueueName() throws JMSException {
    // The class implements both Queue and Topic, so the queue name is only returned when type is
    // QUEUE. A topic gets null here.
    if (type == AQjmsConstants.QUEUE)
      return name;
    else {
      AQjmsOracleDebug.println("Type: "+ type);
      return null;
    }
  }

  /**
   * Gets the topic name of this topic.
   *
   */
  public String getTopicName() throws JMSException {
    // This is the mirror of getQueueName(): a destination of type QUEUE gets null here.
    if (type == AQjmsConstants.TOPIC)
      return name;
    else {
      AQjmsOracleDebug.println("Type: "+ type);
      return null;
    }
  }

  /**
   * Gets the queue owner of this queue.
   *
   */
  public String getQueueOwner() throws JMSException {
    return owner;
  }

  /**
   * Gets the topic owner of this topic.
   *
   */
  public String getTopicOwner() throws JMSException {
    return owner;
  }


  /**
   * Gets the JNDI <code>Reference</code> object representing
   * this destination.
   *
   */
  public javax.naming.Reference getReference() 
  {
    // The reference carries only class names and no address. AQjmsDestinationFactory rebuilds the
    // destination from directory attributes, not from this reference.
    return new javax.naming.Reference("oracle.jms.AQjmsDestination",
                               "oracle.jms.AQjmsDestinationFactory",
			       null);
  }

  /* Gets the data type for this queue (it can be RAW) */
  String getAdtType()
  {
    return p_data_type;
  }

  int getPloadType()
  {
    return pload_type;
  }

  /* Gets the name of the queue table where this queue resides */
  String getQueueTableName()
  {
    return table;
  }

  AQjmsDestinationProperty getProperty()
  {
    return property;
  }

  /**
   * Get queue/topic name. getCompleteName() returns a string
   * (owner.queueName). If no owner name, the queue name
   * is returned.
   */
  public String getCompleteName()
  {
    String answer = null ;
    // A null or empty owner gives the bare name. For example, owner "app" with name "orders" gives
    // "app.orders", and owner "" gives "orders".
    if ((owner!=null) && (!owner.equals("")))
      answer = owner + "."+ name ;
    else
      answer = name ;
    return answer ;
  }

  /**
   * Get queue/topic table name. getCompleteTableName() returns a string
   * (owner.tableName). If no owner name, the table name
   * is returned.
   */
  public String getCompleteTableName()
  {
    String answer = null ;
    // This follows the same rule as getCompleteName() but uses the table name. For example, owner
    // "app" with table "orders_tab" gives "app.orders_tab".
    if ((owner!=null) && (!owner.equals("")))
      answer = owner + "."+ table ;
    else
      answer = table ;
    return answer ;
  }

  /**
   * Get queue/topic name as a string (owner.queueName). If no owner
   * name, the queue name is returned.
   */
  public String toString()
  {
    String answer = null ;
    if ((owner!=null) && (!owner.equals("")))
      answer = owner + "."+ name ;
    else
      answer = name ;
    return answer ;
  }

  /**
   * Starts (enables) a queue for enqueuing or dequeuing. Start operation is performed through
   * an underlying JMS/AQ connection.
   */
  public void start(Session session, boolean enqueue, boolean dequeue) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {      
      // Every administrative call opens its own AQOracleQueue on the given session and closes it
      // after the one operation. The session must be an AQjmsSession, or the cast throws
      // ClassCastException.
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.start(enqueue, dequeue);
      oQueue.close();
    } catch (AQException e)
    {
      // AQ errors are wrapped so that callers only see JMSException.
      throw new AQjmsException(e);
    } 
  }

  /**
   * Stops (disables) a queue for enqueuing or dequeuing. Stop operation is implemented
   * through an underlying JMS/AQ connection.
   */ 
  public void stop(Session session, boolean enqueue, boolean dequeue, boolean wait) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.stop(enqueue, dequeue, wait);
      oQueue.close();
    } catch (AQException e) 
    {
      throw new AQjmsException(e);
    } 
  }

  /**
   * The following properties of a queue can be altered: MAX_RETRIES, RETRY_INTERVAL, RETENTION_TIME 
   * and COMMENT. Alter operation is implemented through an underlying JMS/AQ connection.
   */
  public void alter(Session session, AQjmsDestinationProperty prop) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.alterQueue(prop);
      oQueue.close();
    } catch (AQException e) {
      throw new AQjmsException(e);
    }
  }

  /**
   * Drops a queue from the database. drop() method is implemented through an
   * underlying JMS/AQ connection.
   */
  public void drop(Session session) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.drop();
      oQueue.close();
    } catch (AQException e) {
      throw new AQjmsException(e);
    }
  }

  public void schedulePropagation(Session session, String destinationName, Date startTime, Double duration, String nextTime, Double latency) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.schedulePropagation( destinationName,  startTime,  duration,  nextTime , latency  );
      oQueue.close();
    } catch (AQException e) {
      throw new AQjmsException(e);
    }
  }

  public void unschedulePropagation(Session session, String destinationName) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name,table, property, pload_type, p_data_type, secure);
      oQueue.unschedulePropagation(destinationName);
      oQueue.close();
    } catch (AQException e)
    {
      throw new AQjmsException(e);
    }
  }

 public void alterPropagationSchedule(Session session,
    String destination, Double duration,
    String nextTime, Double latency) throws JMSException { 
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name,table, property, pload_type, p_data_type, secure);
      oQueue.alterPropagationSchedule(destination, duration, nextTime, latency);
      oQueue.close();
    } catch (AQException e)
    {
      throw new AQjmsException(e);
    }
 }

 public void enablePropagationSchedule(Session session, String destination) throws JMSException  { 
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name,table, property, pload_type, p_data_type, secure);
      oQueue.enablePropagationSchedule(destination); 
      oQueue.close();
    } catch (AQException e)
    {
      throw new AQjmsException(e);
    }
 } 

 public void disablePropagationSchedule(Session session, String destination) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name,table, property, pload_type, p_data_type, secure);
      oQueue.disablePropagationSchedule(destination); 
      oQueue.close();
    } catch (AQException e)
    {
      throw new AQjmsException(e);
    }
 }    

  public void grantQueuePrivilege(Session session, String privilege, String grantee, boolean grant_option) throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name,table, property, pload_type, p_data_type, secure);
      oQueue.grantQueuePrivilege(privilege, grantee, grant_option ) ;
      oQueue.close() ;
    } catch (AQException e) {
      throw new AQjmsException(e);
    }
  } 

  public void grantTopicPrivilege(Session session, String privilege, String grantee, boolean grant_option) throws JMSException {
    // Topics use the same grant path as queues, because the same AQ queue object backs both.
    grantQueuePrivilege( session,  privilege,  grantee,  grant_option );
  }
 
  public void revokeQueuePrivilege(Session session, String privilege, String revokee)throws JMSException {
    AQOracleQueue oQueue = null ;
    try {
      oQueue = new AQOracleQueue((AQjmsSession)session, owner, name, table, property, pload_type, p_data_type, secure);
      oQueue.revokeQueuePrivilege( privilege,  revokee) ;
      oQueue.close() ;
    } catch (AQException e) {
      throw new AQjmsException(e);
    }
  } 
 
  public void revokeTopicPrivilege(Session session, String privilege, String revokee)throws JMSException {
    // Revoking a topic privilege runs the same revoke as for a queue.
    revokeQueuePrivilege( session,  privilege,  revokee);
  }

  boolean isQueue()
  {
    if (type == AQjmsConstants.QUEUE)
      return true ;
    else
      return false ;
  }

  boolean isTopic()
  {
    if (type == AQjmsConstants.TOPIC)
      return true ;
    else
      return false ;
  }

  public boolean isSecure() 
 { return secure ; }

  Hashtable getTransTable() 
 { return trans_list ; }

  void setTransTable(Hashtable ht) 
 { trans_list = ht; }

  /**
   * The copy is rebuilt through the constructor, so it gets a new default property object and is
   * not temporary.
   */
  public AQjmsDestination cloneDestination() throws JMSException
 {
  AQjmsDestination dest = null ;
  dest = new AQjmsDestination(owner, name, type, pload_type, 
			       p_data_type, table, secure) ;
  // Hashtable.clone() copies the map but not its entries. The two destinations then hold separate
  // tables that share the same value objects.
  Hashtable newht = (Hashtable)trans_list.clone() ;
  dest.setTransTable(newht) ;
  return dest ;
 }


  /**
   * Returns true if dynamically created queue.
   *
   */ 
  boolean isTemp() {
    return is_temp;
  }

  
  /**
   * Marks this destination as temporary.
   *
   */  
  void makeTemp() {
    is_temp = true;
  }
  
  public void delete() throws JMSException {
    // This is a no-op for destinations that were never marked temporary.
    if (is_temp) 
      AQjmsConnection.findCloseTemp(this);
  }

}
