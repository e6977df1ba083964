package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.AQ.AQDriverManager;
import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * AQjmsQueueSender and AQjmsTopicPublisher implementation class.
 * This class is specific for Oracle.
 * It specifies methods to send messages to a destination/topic. 
 */
public class AQjmsProducer implements AQjmsQueueSender, AQjmsTopicPublisher
{
  
  AQjmsSession jms_sess;
  AQjmsDestination prod_dest;
  int type; // queue/topic
  boolean msgid_enabled;
  boolean timestamp_enabled;
  int m_priority;
  // 0 or -1 means no expiration
  long m_timetolive;
  int del_mode;
  // transformation
  private String transfxm;
  private String connection_id;
   
  /**
   * AQjmsProducer constructor
   */
  AQjmsProducer(AQjmsSession jms_sess, AQjmsDestination prod_dest, int type) 
    throws JMSException
  {
    this.jms_sess = jms_sess;
    this.prod_dest = prod_dest;
    this.type = type;
    // Defaults: persistent delivery, a priority that depends on J2EE mode, no expiration, and
    // timestamps and message IDs enabled.
    this.del_mode = AQjmsConstants.PERSISTENT;

    if (AQjmsConstants.isJ2eeCompliant())
      {
          m_priority = Message.DEFAULT_PRIORITY;
      }
    else
    {
      m_priority = AQjmsConstants.DEFAULT_PRIORITY;
    }
    m_timetolive = -1L;
    this.timestamp_enabled = true;
    this.msgid_enabled = true;
    this.transfxm = null;

    // Captured once; every topic message from this producer carries this ID.
    connection_id = jms_sess.jms_conn.getConnectionID();
  } // AQjmsProducer

  private native void ocienq(String queue_name, 
                             Message payload, 
                             int msg_type_code,
                             boolean is_jms_msg,
                             int priority, 
                             int visibility, 
                             long timeToLive,
                             AQjmsAgent[] recipients,
                             long[] oci_handles,
                             long aq_cntxt,
                             String transformation)
    throws Exception;
                        
 /*
  * Set disableMessageID according to parameter. 
  */
  public synchronized void setDisableMessageID(boolean flag)
    throws JMSException
  {
    checkProducerClosed();
    // Stored inverted: the field records whether IDs are enabled.
    msgid_enabled = !flag;
  } // setDisableMessageID

 /**
  * Returns the value of disableMessageID.
  * @return The value of disable message ID
  */
  public synchronized boolean getDisableMessageID()
    throws JMSException
  {
    checkProducerClosed();
    return !msgid_enabled;
  } // getDisableMessageID

 /**
  * Set disableMessageTimestamp value. Only messages posted after
  * calling this method will be affected.
  * @param flag The value of disable message timestamp
  */
  public synchronized void setDisableMessageTimestamp(boolean flag)
    throws JMSException
  {
    checkProducerClosed();
    timestamp_enabled = !flag;
  } // setDisableMessageTimestamp

 /**
  * Return the disableMessageTimestamp value. 
  * @return The value of disable message timestamp
  */
  public synchronized boolean getDisableMessageTimestamp()
    throws JMSException
  {
    checkProducerClosed();
    return !timestamp_enabled;
  } // getDisableMessageTimestamp

 /**
  * Set default delivery mode. Only messages posted after calling this
  * method will be affected.
  * @param delMode Delivery mode
  */
  public synchronized void setDeliveryMode(int delMode)
    throws JMSException
  {
    checkProducerClosed();
    // Only delivery modes 2 and 1 are accepted
    if ((delMode != AQjmsConstants.PERSISTENT) && 
        (delMode != AQjmsConstants.NON_PERSISTENT)) 
    {
      AQjmsError.throwEx(101, Integer.toString(delMode));
    }
    // Only values that passed the check above reach the field; anything else raises 101 with the
    // value.
    this.del_mode = delMode;    
  }

 /**
  * Return the default delivery mode. 
  * @return The default delivery mode
  */
  public synchronized int getDeliveryMode()
    throws JMSException
  {
    checkProducerClosed();

    return this.del_mode;
  }

 /*
  * Set the default priority of messages. 
  * @param priority The priority of messages.
  */
  public synchronized void setPriority(int priority)
    throws JMSException
  {
    checkProducerClosed();
    // No range check is made here.
    this.m_priority = priority;
  }

 /**
  * Return the default priority of messages.
  * @return The default priority of messages 
  */
  public synchronized int getPriority()
    throws JMSException
  {
    checkProducerClosed();
    return m_priority;
  }

 /*
  * Set the default timetolive of messages sent by this producer.
  * Affects only messages posted after calling this method.
  * @param timetolive The default timetolive of messages
  */
  public synchronized void setTimeToLive(long timetolive)
    throws JMSException
  {
    checkProducerClosed();
    // Milliseconds; 0 or -1 means no expiration. Converted to seconds at enqueue.
    this.m_timetolive = timetolive;
  }

 /**
  * Return the default time-to-live for messages sent by this producer. 
  * @return The default time-to-live for messages sent by this producer. 
  */
  public synchronized long getTimeToLive()
    throws JMSException
  {
    checkProducerClosed();
    return m_timetolive;
  }

  public synchronized Queue getQueue()
    throws JMSException
  {
    checkProducerClosed();

    // Return the queue only if it is a QueueSender
    if (type == AQjmsConstants.QUEUE)
    {
      return prod_dest;
    }
    AQjmsError.throwEx(107, "TopicPublisher");

    // execution will not reach this line as throwEx will 
    // result in an exception. 
    return null;
  }

 /**
  * set the transformation name to be applied on the
  * message before sending to the queue
  * @param transf The transformation name.
  */
  public synchronized void setTransformation(String transf)
  {
    // Does not check whether the producer is closed. Passed on the OCI path and on 8.2-compatible
    // JDBC sessions.
    transfxm = transf;
  } // setTransformation

 /**
  * get the transformation name to be applied on the
  * message before sending to the queue
  * @return The transformation name
  */
  public synchronized String getTransformation()
  {
    return transfxm;
  } // getTransformation

 /**
  * Sends a message to the prod_dest queue specified
  * while creating this producer with default values of
  * delivery mode, priority and time to live.
  * @param msg The Message to be sent.
  */
  public synchronized void send(Message msg)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-1",
        "entry");

    checkProducerClosed();
    // autocommit unless the session is transacted
    boolean autocommit = true;
    boolean sess_transacted = jms_sess.getTransacted();
    if (sess_transacted)
    {
      autocommit = false;
    }
    
    // Check if this producer is a QueueSender
    if (type != AQjmsConstants.QUEUE)
    {
      // A topic producer publishes instead. publish takes no autocommit flag and always enqueues
      // with autocommit false, whatever the session's transaction mode.
      publish(msg);
      return;
    }

    send(prod_dest, msg, this.del_mode, this.m_priority, 
         this.m_timetolive, null, null, autocommit);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-1",
        "exit");
  } // send (single arg)

 /**
  * Sends a message to the prod_dest queue specified
  * while creating this producer with the specified values of
  * delivery mode, priority and time to live.
  * @param msg The Message to be sent.
  * @param delMode delivery mode
  * @param priority The priority of messages.
  * @param timetolive The timetolive of messages
  */
  public synchronized void send(Message msg, int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-2",
        "entry");
    checkProducerClosed();
    // autocommit unless the session is transacted
    boolean autocommit = true;
    boolean sess_transacted = jms_sess.getTransacted();
    if (sess_transacted)
    {
      autocommit = false;
    }
    
    // Check if this producer is a QueueSender
    if (type != AQjmsConstants.QUEUE)
    {
      publish(msg, delMode, priority, timetolive);
      return;
    }

    send(prod_dest, msg, delMode, priority, timetolive, null, null, autocommit);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-2",
        "exit");
  } // send (several args)

 /**
  * Sends a message to the specified destination i.e dest with the
  * default values of delivery mode, priority and time to live.
  * @param dest The destination to put the Message in.
  * @param msg The Message to be sent
  */  
  public synchronized void send(Queue dest, Message msg)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-3",
        "entry");
    checkProducerClosed();
    // autocommit unless the session is transacted
    boolean autocommit = true;
    boolean sess_transacted = jms_sess.getTransacted();
    if (sess_transacted)
    {
      autocommit = false;
    }
    
    send(dest, msg, this.del_mode, this.m_priority, this.m_timetolive, null, null, autocommit);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-3",
        "exit");
  } // send (two args)

 /**
  * Sends a message to the specified  i.e dest with the
  * specified values of delivery mode, priority and time to live.
  * @param dest The destination to put the Message in.
  * @param msg The Message to be sent
  * @param delMode delivery mode
  * @param priority The priority of messages.
  * @param timetolive The timetolive of messages
  */
  public synchronized void send(Queue dest, Message msg, int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-4",
        "entry");
    checkProducerClosed();
    boolean autocommit = true;
    boolean sess_transacted = jms_sess.getTransacted();
    
    if (sess_transacted)
    {
      autocommit = false;
    }
    
    send(dest, msg, delMode, priority, timetolive, null, null, autocommit);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-4",
        "exit");
  } // send (several args)

  /**
  * Internal function to queue a message to the queue with sequence
  * deviation.
  * @param queue The destination to put the Message in.
  * @param msg The Message to be sent
  * @param delivery_mode delivery mode
  * @param priority The priority of message
  * @param time_to_live The timetolive of message
  * @param seq_deviation Sequence deviation specification
  * @param relative_msgid The relative message id
  * @param autocommit Internally generated commit
  */
  synchronized void send(Queue queue, Message msg, int delivery_mode, 
                            int priority, long time_to_live, 
                            Integer seq_deviation, byte[] relative_msgid, 
                            boolean autocommit) throws JMSException
  {
    AQjmsDestination dest = null;

    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-main",
        "entry");
    checkProducerClosed();

    if (msg == null) AQjmsError.throwEx(133);


    // If the method is called from send(Message), check if 
    // prod_dest has been set. 
    // else, check if queue object is valid (ie not null) and if
    // it is a AQjmsDestination object
    
    if (queue == null) // send
    {
      // A producer created without a queue name cannot use the producer-default send; error 143.
      if ((prod_dest !=null) && (prod_dest.getQueueName() != null))
      {
        AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.send",
            "prod_dest: " + prod_dest.getCompleteName());
        dest = prod_dest;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }
    else
    {
      // The name is checked before the class: a foreign Queue with a name gets 125, one without
      // gets 143.
      if (queue.getQueueName() != null)
      {
        if (queue instanceof AQjmsDestination) 
        {
          AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.send",
              "queue: " +((AQjmsDestination)queue).getCompleteName());
          dest = (AQjmsDestination)queue;
        }
        else
        {
          AQjmsError.throwInvalidDestEx(125);
        }
      }
      else
      {
        AQjmsError.throwInvalidDestEx(143);
      }
    }
    AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.send",
        "dest_queue: " + dest.getCompleteName());

    enqueue(dest, AQjmsConstants.QUEUE, msg, delivery_mode, priority, 
            time_to_live, seq_deviation, relative_msgid, autocommit, null);

    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.send-main",
        "exit");
  } // send (several args cont ..)

 /**
  * Internal function to queue/publish a message to the provided destination with default properties, and optional sequence
  * deviation and recipient list. 
  * @param dest The destination to put the message in.
  * @param type The type of destination
  * @param message The Message to be sent
  * @param delivery_mode delivery mode
  * @param priority The priority of message
  * @param time_to_live The timetolive of message
  * @param seq_deviation Sequence deviation specification
  * @param relative_msgid The relative message id
  * @param autocommit Internally generated commit
  * @param recipients The recipient list, may be null
  */
 synchronized void enqueue(
    AQjmsDestination dest, int  type,
    Message message, int delivery_mode, int priority,
    long time_to_live, Integer seq_deviation,
    byte[] relative_msgid, boolean autocommit, 
    AQjmsAgent[] recipients)
    throws JMSException
  {
    Connection conn = null;
    OracleCallableStatement enq_st = null;
    String q_name = "";
    AQjmsMessage jmsm = null;
    Hashtable typeMap = null ;
    Object co_payload = null;
    int payload_type = 1;
    Message msg = null;
    Message converted = null;
    AQjmsDestination destination = dest;
    boolean is_jms_msg = false;

    // Captured before the enqueue, so JMSTimestamp and the computed JMSExpiration refer to the
    // moment enqueue was entered, not when the database accepted the message.
    Date sentTime = new Date();
    
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.enqueue", "entry");
    
    if (message == null) 
    AQjmsError.throwEx(133);
    
    // Check for JMS message conversion
    msg = message; 
    // Messages of another provider are copied into this session's message types so the rest of the
    // method works on AQjmsMessage. msg keeps the caller's object for the header copy at the end.
    converted = convert(jms_sess, message); 
    jmsm = (AQjmsMessage)converted;
    
    // In J2EE-compliant mode, the priority of a JMS-bodied message is mapped with toJMSPriority
    // before it is bound and stored in the header.
    if (jmsm.isJMSBody() && AQjmsConstants.isJ2eeCompliant())
    {
        priority = AQjmsMessage.toJMSPriority(priority);
    }
      
    if (jmsm.isHeaderOnly() == true) 
    {
         // Set the property to be used by dequeue call
         jmsm.setStringProperty2("JMS_OracleHeaderOnly", "yes");
    }

    // ADT messages skip the delivery mode and connection ID properties and the header extension
    // below.
    if (!(jmsm instanceof AQjmsAdtMessage))
    {
       // Record the delivery mode as a message property
       jmsm.setStringProperty2("JMS_OracleDeliveryMode", delivery_mode+"");
    }

    // Set the connection ID for messages published to a topic
     if(type == AQjmsConstants.TOPIC && !(jmsm instanceof AQjmsAdtMessage))
       {
         jmsm.setStringProperty2("JMS_OracleConnectionID", connection_id);
       } 

    if(destination == null)
      AQjmsError.throwEx(127);
    
    AQjmsConnection jms_conn = jms_sess.getJmsConnection();
    
    boolean is_ANYDATA = 
    destination.getAdtType().equalsIgnoreCase("SYS.ANYDATA");
    
    // The native OCI enqueue is used only with the oci8 driver, OCI AQ enabled, a JMS (non-ADT)
    // message and a destination whose ADT type is not SYS.ANYDATA. Everything else goes through
    // the JDBC statements.
    boolean use_oci_for_jms_type = (jms_conn.getDriver() != null) && 
                                   jms_conn.getDriver().equalsIgnoreCase("oci8") &&
                                   !(jmsm instanceof AQjmsAdtMessage) && (is_ANYDATA == false) &&
                                   AQDriverManager.isOciAQEnabled();
    
    // Throws when the message class does not match the destination's ADT type. On the OCI path a
    // SYS.AQ$_JMS_MESSAGE destination accepts any JMS message type.
    checkMessageType(destination, jmsm, use_oci_for_jms_type);
    q_name = destination.getCompleteName();
    
    AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "q_name: "+q_name);
    
    long msg_timeout = -1;
    
    // The statement and the native call take whole seconds, and -1 means no expiration. The
    // division truncates: 2500 ms gives 2, and 500 ms gives 0.
    if ((time_to_live != -1L) && 
        (time_to_live != 0))
    {
      // 0 and -1 mean no expiration
      msg_timeout = time_to_live/1000;  
    }

    // Get the Java Type Map
    try
      {
        conn = jms_sess.getDBConnection();
        // Failure to get the connection or its type map is reported as error 112.
        typeMap  = (Hashtable)(((OracleConnection)conn).getTypeMap());
      }
    catch (Exception e)
    {
      AQjmsError.throwEx(112);
    }
    
    try {
      
      if(!(jmsm instanceof AQjmsAdtMessage))
      {
              AQjmsMessageHeaderExt headerExt = jmsm.getMessageHeaderExt();
              
              // A missing reply-to is replaced by an agent with a single-space name, so the header
              // extension never holds null here.
              if (headerExt.getReplyto() == null)
                headerExt.setReplyto(new AQjmsAgent(" ", null, 0)); 
  
              headerExt.setUserid(jms_conn.getClientID());
  
              //Set up the user_properties information 
              headerExt.setProperties(AQjmsMessage.convertHashtableToPropertyList(jmsm.getPropertiesHashtable()));
      }
      
      // Read once before the enqueue. Delay and exception queue are written back to the message
      // afterwards.
      int delay_secs = jmsm.getDelay();
      String exception_queue = jmsm.getExceptionQueue();
      AQjmsSignature signature = jmsm.getSignature();
      
      if(use_oci_for_jms_type)
      {
        // The native call takes the handles by position: environment, error, service.
        long[] oci_handles = new long[3];
        oci_handles[0] = jms_sess.oci_env_handle;
        oci_handles[1] = jms_sess.oci_err_handle;
        oci_handles[2] = jms_sess.oci_svc_handle;
        
        // Codes 0 to 4 follow the order Text, Bytes, Stream, Map, Object. An ADT message never
        // gets here because use_oci_for_jms_type excludes it.
        int msg_type_code = 0; 
        if ( jmsm instanceof AQjmsTextMessage) 
          msg_type_code = 0;
        else if (jmsm instanceof AQjmsBytesMessage)
          msg_type_code = 1;
        else if (jmsm instanceof AQjmsStreamMessage)
          msg_type_code = 2;
        else if (jmsm instanceof AQjmsMapMessage)
          msg_type_code = 3;
        else if (jmsm instanceof AQjmsObjectMessage)
          msg_type_code = 4;
        else
          AQjmsError.throwEx(122, "wrong msg type"
             + " for OCI calls");
        
        // Only the OCI path sets is_jms_msg. On the JDBC path it stays false when the LOB writers
        // below are called.
        is_jms_msg = "SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(
                destination.getAdtType());
        
        AQjmsOracleDebug.println("Context: " + jms_sess.oci_aq_cntxt);
        Integer visibility_obj = null;
        if(autocommit == false)
          visibility_obj =  new Integer(2);
        else
          visibility_obj =  new Integer(1);
        
        // The OCI environment, error and service handles are read from the session, so every
        // producer of the same session passes the same handles. The call therefore also holds the
        // session lock besides this producer's own.
        synchronized (jms_sess)
        {
          ocienq(q_name, jmsm, msg_type_code,is_jms_msg,
                  priority,visibility_obj.intValue(),
                  msg_timeout, recipients, oci_handles, jms_sess.oci_aq_cntxt,
                  transfxm);
        }
        

      
        AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "message id: "
            + jmsm.getJMSMessageID());
      }
      else  // enqueue through JDBC statements
      {

      // setup the type map for retrieving payloads from message
      typeMap.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
      
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue",
          "message type: " + jmsm.getClass().getName());
      
      // create the appropriate enq statement to enqueue the payload:
      if(jmsm instanceof AQjmsTextMessage) 
      {
        ((AQjmsTextMessage)jmsm).populateTextMessageContainer((OracleConnection)conn);
      
        enq_st = jms_sess.getTextStmt();
        enq_st.setORAData(15, 
            ((AQjmsTextMessage)jmsm).getMessageCont());
    
      } 
      else if(jmsm instanceof AQjmsBytesMessage)
      {
        ((AQjmsBytesMessage)jmsm).populateBytesMessageContainer();
        enq_st = jms_sess.getBytesStmt();
        enq_st.setORAData(15, 
            ((AQjmsBytesMessage)jmsm).getBytesMessageCont());
      } 
      else if(jmsm instanceof AQjmsStreamMessage) 
      {
        ((AQjmsStreamMessage)jmsm).populateStreamMessageContainer();
        enq_st = jms_sess.getStreamStmt();
        enq_st.setORAData(15, 
            ((AQjmsStreamMessage)jmsm).getStreamMessageCont());
    
      } 
      else if(jmsm instanceof AQjmsMapMessage) 
      {
        ((AQjmsMapMessage)jmsm).populateMapMessageContainer();
    
        enq_st = jms_sess.getMapStmt();
        enq_st.setORAData(15, 
            ((AQjmsMapMessage)jmsm).getMessageCont());
      } 
      else if (jmsm instanceof AQjmsObjectMessage)
      {
        ((AQjmsObjectMessage)jmsm).populateObjectMessageContainer();
        enq_st = jms_sess.getObjectStmt();
        enq_st.setORAData(15, 
            ((AQjmsObjectMessage)jmsm).getMessageCont());
      }
              
      else if(jmsm instanceof AQjmsAdtMessage)
      {
        co_payload = ((AQjmsAdtMessage)jmsm).getAdtPayload();
        // An ADT message must carry a payload; null raises error 104.
        if(co_payload == null) AQjmsError.throwEx(104);
        
        AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue",
            "co_payload: "+co_payload.getClass().getName());
    
        java.sql.Array recp_array = null;
        // An empty array counts as no recipients and selects the statement without a recipient
        // list; createRecpArrayfromAgentList would reject it.
        if(recipients != null && recipients.length > 0)
        {
          // If there are recipients, call enq with recipients.
          AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue",
              "recipient list specified");
    
          enq_st = jms_sess.getAdtStmt();
           
          recp_array = createRecpArrayfromAgentList(recipients);
          enq_st.setObject(17, recp_array, java.sql.Types.ARRAY);
        }
        else
        {
          // If there are no recipients, call enq without recipients
          AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "recipient list not specified");
          
          enq_st = jms_sess.getAdtNoRecplStmt();
        }
        
        // CustomDatum is tested before ORAData, so a payload implementing both is bound as
        // CustomDatum. Any other payload type raises error 129.
        if(co_payload instanceof CustomDatum)
        {
          enq_st.setCustomDatum(15, (CustomDatum)co_payload);
        }
        else if(co_payload instanceof oracle.sql.ORAData)
        {
          enq_st.setORAData(15, (ORAData)co_payload);
        }
        else
        {
          AQjmsError.throwEx(129);
        }
      } 
      else
        AQjmsError.throwEx(129);
      
      // Set the input properties:
      // queue name
      enq_st.setString(1, q_name);
      // Position 1 holds the queue name. With no sender, name and address bind as null and
      // protocol as 0.
      AQjmsAgent sender = jmsm.getSenderID();
      if  (sender != null)
      {
        enq_st.setString(2, sender.getName());
        enq_st.setString(3, sender.getAddress());
        enq_st.setInt(4, sender.getProtocol());
        AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "sender: "+sender.getName() + ":: "+sender.getAddress());
        
      }
      else
      {
        enq_st.setString(2, null);
        enq_st.setString(3, null);
        enq_st.setInt(4, 0);
      }
      enq_st.setNull(5, Types.BINARY);
      enq_st.setString(6, jmsm.getJMSCorrelationID());
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "corrid: "+jmsm.getJMSCorrelationID());
      
      // visibility
      Integer visibility_obj = null;
      // Visibility is 2 when autocommit is false and 1 otherwise, the same rule as the OCI path.
      // All publish methods pass false, so topic messages always get 2 whatever the session mode.
      if(autocommit == false)
        visibility_obj =  new Integer(2);
      else
        visibility_obj =  new Integer(1);
      enq_st.setObject(7, visibility_obj, Types.INTEGER);
      
      Integer priority_obj =  new Integer(priority); 
      enq_st.setObject(8, priority_obj, Types.INTEGER);
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "priority: "+priority_obj);
      
      // delay in seconds
      Integer delay_obj = new Integer(delay_secs); 

        enq_st.setObject(9, delay_obj, Types.INTEGER);
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "delay: "+delay_obj);
      
      // expiration
      enq_st.setLong(10, msg_timeout);
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "ttl_secs: "+msg_timeout);
    
      // SequenceDeviation 
      if ((seq_deviation != null))
      {
        // only sequence deviations 2 and 3 are accepted
        int seq_dev_int = seq_deviation.intValue();
        if ((seq_dev_int == AQjmsConstants.DEVIATION_BEFORE)||
            (seq_dev_int == AQjmsConstants.DEVIATION_TOP))
        {
          enq_st.setObject(12, seq_deviation, Types.INTEGER);
          AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "seq_dev: "+seq_deviation);
          // A relative message ID is bound only with an accepted deviation. When seq_deviation is
          // null, relative_msgid is ignored and positions 11 and 12 bind as null.
          if (relative_msgid != null)
            enq_st.setObject(11, relative_msgid, Types.BINARY);
          else
            enq_st.setNull(11, Types.BINARY);
        }
        else
        {
          AQjmsError.throwEx(154);
        }
      } 
      else
      {
        enq_st.setNull(12, Types.NUMERIC);
        enq_st.setNull(11, Types.BINARY);
      }

      // Set exception queue
      enq_st.setString(13, exception_queue);
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "exceptionQ: "+exception_queue);
      // Set payload type
      Integer p_type_obj = new Integer(payload_type); 
      // payload_type is never changed from 1 in this method.
      enq_st.setObject(14, p_type_obj, Types.INTEGER);
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue", "p_type: "+p_type_obj);
      
      // Positions from 16 on depend on the statement. For ADT, 16 is the message ID out parameter
      // and 17 the recipients when given, and the optional extras start at 18, or at 17 with no
      // recipients. For JMS types, 16 is the recipients (null when none), 17 the message ID, and
      // extras start at 18.
      int out_parameter_pos = 18;
      int msgid_outparam_pos;
      
      if(jmsm instanceof AQjmsAdtMessage)
      {
        msgid_outparam_pos = 16;
        enq_st.registerOutParameter(msgid_outparam_pos, Types.BINARY);
        if(recipients == null || recipients.length <= 0)
        {
          out_parameter_pos = 17;
        }
      }
      else
      {
        
        // for JMS type ---
        if(recipients != null && recipients.length > 0)
        {
          AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.enqueue",
              "recp_list_len: "+recipients.length);
  
          java.sql.Array recp_array = createRecpArrayfromAgentList(recipients);
          enq_st.setObject(16, recp_array, Types.ARRAY);
        }
        else
        {
          // Null or empty recipients bind a typed SQL NULL of SYS.AQ$_RECIPIENTS.
          enq_st.setNull(16, Types.ARRAY, "SYS.AQ$_RECIPIENTS");
        }
        
        msgid_outparam_pos = 17;
        enq_st.registerOutParameter(msgid_outparam_pos, Types.BINARY);
      }

      // Only 8.2-compatible sessions bind the signature and, right after it, the transformation.
      // For a JMS message that is 18 and 19. On other JDBC sessions the transformation is not
      // passed.
      if (jms_sess.is82compatible()) 
      {
        if (signature != null)
        {
          enq_st.setORAData(out_parameter_pos, signature);
        }
        else
        {
          enq_st.setNull(out_parameter_pos, 
                                       oracle.jdbc.OracleTypes.STRUCT,
                                       "SYS.AQ$_SIG_PROP");
        }
        out_parameter_pos++;
        enq_st.setString(out_parameter_pos, transfxm);
      }

      // execute enq stmt
      enq_st.executeQuery();
      // Read from the position registered as the out parameter above: 16 for ADT, 17 for JMS
      // types. On both paths the LOB writes that follow take the ID from the message, so they must
      // come after the enqueue and before the commit.
      byte[] msg_id = enq_st.getBytes(msgid_outparam_pos);
    
      // set the msg id
      jmsm.setJMSMessageID(msg_id);
      
      }  // enqueue through JDBC statements
      
      // get the msg id array, so as to write to the LOBs.
      byte[] msg_id = jmsm.getJMSMessageIDAsBytes();
      
      // write to the lob the payload 
      // based on the message type
      if(jmsm instanceof AQjmsTextMessage)
      {
        ((AQjmsTextMessage)jmsm).write_lob(conn, destination.getCompleteTableName(), 
             msg_id, is_jms_msg, is_ANYDATA);
      } 
      else if(jmsm instanceof AQjmsBytesMessage)
      {
        ((AQjmsBytesMessage)jmsm).write_blob(conn, destination.getCompleteTableName(), 
              msg_id, is_jms_msg, is_ANYDATA);
      } 
      else if(jmsm instanceof AQjmsStreamMessage)
      {
        ((AQjmsStreamMessage)jmsm).write_blob(conn, destination.getCompleteTableName(), 
                msg_id,is_jms_msg, is_ANYDATA);
      } 
      else if(jmsm instanceof AQjmsMapMessage)
      {
        ((AQjmsMapMessage)jmsm).write_blob(conn, destination.getCompleteTableName(), 
              msg_id, is_jms_msg, is_ANYDATA);
      } 
      else if(jmsm instanceof AQjmsObjectMessage)
      {
        ((AQjmsObjectMessage)jmsm).write_blob(conn, destination.getCompleteTableName(), 
                    msg_id, is_jms_msg, is_ANYDATA);
      } 


      // reset the JMSTimestamp header field
      jmsm.setJMSTimestamp(sentTime.getTime());
    
      // reset the JMSDestination header field
      jmsm.setJMSDestination(destination);
      
      // set delivery mode
      jmsm.setJMSDeliveryMode(delivery_mode);
    
      // set JMS Expiration
      if ((time_to_live != -1L) &&
          (time_to_live != 0))
      {
        // Built from the truncated seconds, not from time_to_live, so the header matches what was
        // enqueued: 2500 ms sent at time T gives T + 2000.
        jmsm.setJMSExpiration(
                sentTime.getTime() + msg_timeout*1000);
      }
      else
        jmsm.setJMSExpiration(0);
    
      // set priority
      jmsm.setJMSPriority(priority);
    
      // set delay and exception queue
      jmsm.setDelay(delay_secs);
      jmsm.setExceptionQueue(exception_queue);
      
      // Do a commit if the session is not transacted
      if(!jms_sess.getTransacted())
        jms_sess.getDBConnection().commit(); 
      
    }
    catch(SQLException ex)
    {
      // The statement that failed is dropped so it is not reused. An error while dropping it is
      // only traced, so the original SQLException is still the one handled.
      try {
      	if(enq_st != null)
      	// discard the failed statement
      	jms_sess.destroyStmt(enq_st);
      }
      catch (Exception ex2)
      {
        AQjmsOracleDebug.traceEx(debug_level, "AQjmsProducer.enqueue-ex2", ex2);
      }
      // When the error code is 24033 nothing is thrown. The method skips the rest of the try,
      // including the message ID, header updates and commit, then still runs the header copy below
      // and returns normally.
      AQjmsOracleDebug.traceEx(PRINT_DEBUG_3, "AQjmsProducer.enqueue-ex3", ex);
        
      // error 24033 is ignored
      if (ex.getErrorCode() != 24033)
        throw new AQjmsException(ex);
    }
    catch(ClassNotFoundException cEx)
    {
      AQjmsError.throwEx(146, cEx);
    }
    catch(Exception eEx)
    {
      // Any other exception from the try becomes error 204. This includes the native OCI call's
      // exceptions and anything AQjmsError.throwEx raises inside the try, unless it is a
      // SQLException.
      AQjmsError.throwEx(204, eEx);
    }
      
    // Only a foreign message was copied by convert. The headers assigned during the send (ID,
    // timestamp, destination, expiration, priority, delivery mode) are copied back onto the
    // caller's object. convertHeaders copies from its second argument into its first.
    if(msg != converted)
    {
      convertHeaders(msg, converted);
    }

    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.enqueue", "exit");
    
  }  // enqueue
  
  public synchronized Topic getTopic()
    throws JMSException

  {
    checkProducerClosed();
    // Return the Topic only if it is a TopicPublisher
    if (type == AQjmsConstants.TOPIC)
    {
      return prod_dest;
    }
    AQjmsError.throwEx(107, "QueueReceiver");

    // execution will not reach this line as throwEx will 
    // result in an exception. 
    return null;
  }

  public synchronized void publish(Message msg)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-1",
        "entry");
    checkProducerClosed();
    // Check if this producer is a TopicPublisher
    if (type != AQjmsConstants.TOPIC)
    {
      AQjmsError.throwEx(107, "QueueSender");
    }

    // validity of msg is checked by publish
    publish(prod_dest, msg, this.del_mode, this.m_priority, 
            this.m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-1",
        "exit");
  } // publish

  public synchronized void publish(Message msg, int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-2",
        "entry");
    checkProducerClosed();
    // Check if this producer is a TopicPublisher
    if (type != AQjmsConstants.TOPIC)
    {
      AQjmsError.throwEx(107, "QueueSender");
    }

    publish(prod_dest, msg, delMode, priority, timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-2",
        "exit");
  } // publish

  public synchronized void publish(Topic dest, Message msg)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-3",
        "entry");
    // validity of topic and msg handled by publish

    publish(dest, msg, this.del_mode, this.m_priority, this.m_timetolive,
            null, null, false, null);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-3",
        "exit");
  }

  public synchronized void publish(Topic dest, Message msg, int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-4",
        "entry");
    publish( dest, msg, delMode, priority, timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-4",
        "exit");
  } // publish (several args)

 /**
  * Return the destination of this producer (JMS 1.1).
  * @return The queue or topic given when this producer was created
  */
  public synchronized javax.jms.Destination getDestination()
    throws JMSException
  {
    checkProducerClosed();
    return prod_dest;
  }

 /**
  * Sends a message to a queue or publishes it to a topic (JMS 1.1) with
  * the default values of delivery mode, priority and time to live.
  * @param dest The queue or topic to put the Message in.
  * @param msg The Message to be sent
  */
  public synchronized void send(javax.jms.Destination dest, Message msg)
    throws JMSException
  {
    send(dest, msg, this.del_mode, this.m_priority, this.m_timetolive);
  }

 /**
  * Sends a message to a queue or publishes it to a topic (JMS 1.1) with
  * the specified values of delivery mode, priority and time to live.
  * A null destination follows the type of this producer.
  * @param dest The queue or topic to put the Message in.
  * @param msg The Message to be sent
  * @param delMode delivery mode
  * @param priority The priority of messages.
  * @param timetolive The timetolive of messages
  */
  public synchronized void send(javax.jms.Destination dest, Message msg,
                                int delMode, int priority, long timetolive)
    throws JMSException
  {
    // AQjmsSession.isTopic decides the route. The chosen overload falls back to prod_dest when
    // dest is null.
    if (AQjmsSession.isTopic(dest, type))
      publish((Topic)dest, msg, delMode, priority, timetolive);
    else
      send((Queue)dest, msg, delMode, priority, timetolive);
  }

  synchronized void publish(Topic dest, Message msg, int delMode, 
                        int priority, long timetolive, 
                        Integer seq_dev, byte[] orig_message_id, 
                        boolean autocommit,
                        AQjmsAgent[] agents) throws JMSException
  {
    AQjmsDestination destination = null;
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-5",
        "entry");
    
    checkProducerClosed();

    if (msg == null) AQjmsError.throwEx(133);


    // If the method is called from publish(Message), check if 
    // prod_dest has been set. Otherwise use dest.
    
    if (dest == null)
    {
      if ((prod_dest != null)&&(prod_dest.getTopicName() != null))
      {
        destination = prod_dest;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(166);
      }
    }
    else
    {
      if (dest instanceof AQjmsDestination) 
      {
        AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.publish",
            "topic: " +((AQjmsDestination)dest).getCompleteName());
        destination = (AQjmsDestination)dest;
      }
      else
      {
        AQjmsError.throwInvalidDestEx(166);

      }
    }
    
    enqueue(destination, AQjmsConstants.TOPIC, msg, delMode, priority, 
                 timetolive, seq_dev, orig_message_id, autocommit, agents);

    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-5",
        "exit");
  } // publish (several args, cont..)

  // Methods with recipients for Publish

  public synchronized void publish(Message msg, AQjmsAgent[] agents)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-6",
        "entry");
    checkProducerClosed();
    if (type != AQjmsConstants.TOPIC)
    {
      AQjmsError.throwEx(107, "QueueSender");
    }
    publish(prod_dest, msg, this.del_mode, this.m_priority, this.m_timetolive,
                null, null, false, agents);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-6",
        "exit");
  }

  public synchronized void publish(Topic dest, Message msg, AQjmsAgent[] agents)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-7",
        "entry");
    publish(dest, msg, this.del_mode, this.m_priority, this.m_timetolive, 
                 null, null, false, agents);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-7",
        "exit");
  }

  public synchronized void publish(Message msg,
                                   AQjmsAgent[] agents,
                                   int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-8",
        "entry");
    if (type != AQjmsConstants.TOPIC)
    {
      AQjmsError.throwEx(107, "QueueSender");
    }
    publish(prod_dest, msg, delMode, priority, timetolive, null, null, false, agents);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-8",
        "exit");
  }

  public synchronized void publish(Topic dest, Message msg, 
                                   AQjmsAgent[] agents,
                                   int delMode, int priority, long timetolive)
    throws JMSException
  {
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-9",
        "entry");
    publish( dest, msg, delMode, priority, timetolive, null, null, false, agents);
    AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.publish-9",
        "exit");
  } // publish

  /**
   * Builds a SYS.AQ$_RECIPIENTS array from the agents in the same order. A null or empty list
   * raises 145 and a null element raises 201. Both enqueue paths check for an empty list before
   * calling.
   */
  private ARRAY 
     createRecpArrayfromAgentList(AQjmsAgent[] recipients)
                                  throws JMSException
  {
    Connection conn = null; 
    oracle.sql.ARRAY recp_oraarray = null;

    AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.createRecpArrayfromAgentList",
        "entry");

    if ((recipients == null) || (recipients.length == 0))
    {
      AQjmsError.throwEx(145);
    }

    int recp_len = recipients.length;
    Object java_array[] = new Object[recp_len];
    AQOracleAgent currAgent = null; 
    try{
       for (int i=0;i<recp_len;i++)
       {
         AQjmsAgent ag = recipients[i];
         if (ag == null)
         {
           AQjmsError.throwEx(201);
         }
         // A SQLException from building an agent is rethrown as AQjmsException.
         currAgent = new AQOracleAgent(ag.getName(), ag.getAddress(), ag.getProtocol());
         AQjmsOracleDebug.trace(debug_level, "AQjmsProducer",
         "recp[" + i + "]: "+ag.getName()+"::"+ag.getAddress()+"::"+ag.getProtocol());
         java_array[i] = currAgent;
       }
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }

      // get a JDBC connection:
    try {
    conn = jms_sess.getDBConnection();
    }
    catch (Exception eEx)
    {
      AQjmsError.throwEx(112);
    }
    

    try {
    // create the recipient list
    oracle.sql.ArrayDescriptor desc = oracle.sql.ArrayDescriptor.createDescriptor(
                                      "SYS.AQ$_RECIPIENTS", conn);
    recp_oraarray = new oracle.sql.ARRAY(desc, conn, java_array); 
    } // try end
    catch(SQLException ex)
    {
      AQjmsOracleDebug.traceEx(PRINT_DEBUG_3,
                               "AQjmsProducer.createRecpArrayfromAgentList",
                               ex);
      throw new AQjmsException(ex);
    }

    AQjmsOracleDebug.trace(debug_level,
                           "AQjmsProducer.createRecpArrayfromAgentList",
                           "exit");
    return recp_oraarray;
  } // createRecpArrayfromAgentList

  /**
   * closes producer 
   */

  public void close() throws JMSException
    {
      AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.close",
          "entry");
      // Closing is signalled only by jms_sess being null, which every checkProducerClosed call
      // tests. A second close does nothing.
      if (!isProducerClosed())
      {
        jms_sess.removeProducer(this);
        jms_sess = null;
      } 
      AQjmsOracleDebug.trace(PRINT_DEBUG_1, "AQjmsProducer.close",
          "exit");
    }

  /*
   * Checks if producer is closed or not
   */
  
  boolean isProducerClosed()
  {
    // check if jms_sess has been set to null (by a call to close)
    if (jms_sess == null)
    {
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.isProducerClosed",
          "Producer closed");
      return true;
    }
    return false;
  }

  /*
   * Checks for producer close
   */

  void checkProducerClosed() throws JMSException
  {
    // check if jms_sess has been set to null (by a call to close)
    if (isProducerClosed())
    {
      // producer closed. error
      AQjmsError.throwIllegalStateEx(138, null);
    }
    return;
  } // checkProducerClosed
  
  /***
   * Checks the type of the message passed against the adt_type
   * of the destination and throws if they do not match.
   * Always returns false.
   */
  boolean checkMessageType(AQjmsDestination queue_name, Message msg, boolean use_oci)
      throws JMSException
  {
      String adt_type = queue_name.getAdtType();
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.checkMessageType", "adt_type: "+adt_type);
      boolean streams_msg_type = false;
      
      AQjmsOracleDebug.trace(debug_level, "AQjmsProducer.checkMessageType", "message_class: "+msg.getClass().getName());
      // JMS messages sent through OCI to a SYS.AQ$_JMS_MESSAGE queue match any type
      boolean oci_jms_msg = use_oci
         && adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE");
     
       
       // Each JMS message class is accepted on its own SYS.AQ$_JMS_* type or on SYS.ANYDATA. ADT
       // messages are rejected only on the JMS types listed, so they are allowed on SYS.ANYDATA
       // and other ADT types.
       if(msg instanceof AQjmsTextMessage)
       {
         if(
           !adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")
           &&!adt_type.equalsIgnoreCase("SYS.ANYDATA")
           &&!oci_jms_msg
           )
            AQjmsError.throwEx(108, "TextMessage", adt_type);
       }
       else if(msg instanceof AQjmsBytesMessage)
       {
           if(
             !adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")
             &&!adt_type.equalsIgnoreCase("SYS.ANYDATA")
             &&!oci_jms_msg
             )
              AQjmsError.throwEx(108, "BytesMessage", adt_type);
       }
       else if(msg instanceof AQjmsStreamMessage)
       {
           if(
             !adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")
             &&!adt_type.equalsIgnoreCase("SYS.ANYDATA")
             &&!oci_jms_msg
            )
              AQjmsError.throwEx(108, "StreamMessage", adt_type);
       }
       else if(msg instanceof AQjmsMapMessage)
       {
           if(
             !adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")
             &&!adt_type.equalsIgnoreCase("SYS.ANYDATA")
             &&!oci_jms_msg
             )
              AQjmsError.throwEx(108, "MapMessage", adt_type);
       }
       else if(msg instanceof AQjmsObjectMessage)
       {
           if(
             !adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")
             &&!adt_type.equalsIgnoreCase("SYS.ANYDATA")
             &&!oci_jms_msg 
             )
              AQjmsError.throwEx(108, "ObjectMessage", adt_type);
       }
       else if(msg instanceof AQjmsAdtMessage)
       {
           if( adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")
            || adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")
            || adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")
            || adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")
            || adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")
            || adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")) 
              AQjmsError.throwEx(108, "AdtMessage", adt_type);
       }
       else
          AQjmsError.throwEx(108, msg.getClass().getName(), adt_type);

       // streams_msg_type is never changed, so the result is always false.
       return streams_msg_type;
  } // checkMessageType


  private static Message convert(AQjmsSession session,
                 Message msg) throws JMSException
  {
                                                                                
    // Null and this provider's messages are returned as is. enqueue compares the result with its
    // argument to know whether a copy was made.
    if ((msg == null) || (msg instanceof AQjmsMessage))
      return msg;
                                                                                
    Message newMsg = null;
    if (msg instanceof BytesMessage)
      newMsg = session.createBytesMessage();
    else if (msg instanceof MapMessage)
      newMsg = session.createMapMessage();
    else if (msg instanceof ObjectMessage)
      newMsg = session.createObjectMessage();
    else if (msg instanceof StreamMessage)
      newMsg = session.createStreamMessage();
    else if (msg instanceof TextMessage)
      newMsg = session.createTextMessage();
    else
      newMsg = session.createMessage();
                                                                                
    // Headers are copied first, then properties, then the body.
    convertHeaders(newMsg, msg);
                                                                                
    for (Enumeration enm = msg.getPropertyNames(); enm != null &&
                           enm.hasMoreElements();)
    {
      String propName = (String) enm.nextElement();
                                                                                
      // JMS_Oracle properties of the foreign message are not copied; enqueue sets its own.
      if (propName.startsWith("JMS_Oracle"))
        continue;
                                                                                
      newMsg.setObjectProperty(propName, msg.getObjectProperty(propName));
    }
                                                                                
    // reset puts the source body in read-only mode at its start, and the caller's message is left
    // in that state.
    if (msg instanceof BytesMessage)
    {
      ((BytesMessage) msg).reset();
                                                                                
      // The body is copied in chunks until readBytes returns -1: a 2500-byte body goes as 1024,
      // 1024 and 452.
      int length = 0;
      byte[] buffer = new byte[1024];
      while ((length = ((BytesMessage) msg).readBytes(buffer)) != -1)
        ((BytesMessage) newMsg).writeBytes(buffer, 0, length);
    }
    else if (msg instanceof MapMessage)
    {
      for (Enumeration enm = ((MapMessage) msg).getMapNames(); enm != null &&
                             enm.hasMoreElements();)
      {
        String name = (String) enm.nextElement();
                                                                                
        ((MapMessage) newMsg).setObject(name, ((MapMessage) msg).getObject(name));
      }
    }
    else if (msg instanceof ObjectMessage)
    {
      Serializable payload = ((ObjectMessage) msg).getObject();
                                                                                
      // A null payload leaves the new message's body unset.
      if (payload != null)
        ((ObjectMessage) newMsg).setObject(payload);
    }
    else if (msg instanceof StreamMessage)
    {
      ((StreamMessage) msg).reset();
                                                                                
      // readObject signals the end of the body only by MessageEOFException, so the loop has no
      // other exit. Any other JMSException goes to the caller.
      try
      {
        while (true)
          ((StreamMessage) newMsg).writeObject(((StreamMessage) msg).readObject());
      }
      catch (MessageEOFException exception)
      {
        // end of the stream reached
      }
    }
    else if (msg instanceof TextMessage)
    {
      String text = ((TextMessage) msg).getText();
                                                                                
      if (text != null)
        ((TextMessage) newMsg).setText(text);
    }
                                                                                
    return newMsg;
  }
                                                                                
  /**
   * Copies from msg into newMsg. Correlation ID, reply-to and type are copied only when non-null,
   * so a null never overwrites a value already on newMsg; the rest are copied unconditionally.
   */
  private static void convertHeaders(Message newMsg, Message msg)
                                     throws JMSException
  {
    // correlation id
    if (msg.getJMSCorrelationID() != null)
      newMsg.setJMSCorrelationID(msg.getJMSCorrelationID());
                                                                                
    // reply-to
    if (msg.getJMSReplyTo() != null)
      newMsg.setJMSReplyTo(msg.getJMSReplyTo());
                                                                                
    // type
    if (msg.getJMSType() != null)
      newMsg.setJMSType(msg.getJMSType());
                                                                                
    // delivery mode
    newMsg.setJMSDeliveryMode(msg.getJMSDeliveryMode());
                                                                                
    // destination
    newMsg.setJMSDestination(msg.getJMSDestination());
                                                                                
    // expiration
    newMsg.setJMSExpiration(msg.getJMSExpiration());
                                                                                
    // id
    newMsg.setJMSMessageID(msg.getJMSMessageID());
                                                                                
    // priority
    newMsg.setJMSPriority(msg.getJMSPriority());
                                                                                
    // redelivered flag
    newMsg.setJMSRedelivered(msg.getJMSRedelivered());
                                                                                
    // timestamp
    newMsg.setJMSTimestamp(msg.getJMSTimestamp());
  } // convertHeaders

  /**
   * Entry and exit traces use 4, exception traces 3 and detail traces 5.
   */
  private static final int PRINT_DEBUG_1 = 4;
  private static final int PRINT_DEBUG_3 = 3;

  private static final int debug_level = 5;

} // class AQjmsProducer
