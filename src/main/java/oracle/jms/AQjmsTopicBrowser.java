package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Implements the TopicBrowser interface, browsing through the messages 
 * in a queue without dequeueing them; for Oracle, maps to dequeue with 
 * BROWSE, LOCKED, or REMOVE_NODATA modes.
 * 
 */

public class AQjmsTopicBrowser implements TopicBrowser,
                                          Enumeration
{

  /**
   * Always an AQjmsConsumer, built in the constructor; purgeSeen and the transformation methods
   * rely on that cast.
   */
  TopicReceiver      receiver = null;
  byte[]             next_msg_id = null;

  // dequeue mode - BROWSE or LOCKED
  int                dequeue_mode = 0;  

  int                browse_counter = 0;

  // to keep track if we are in a select by mgsid mode of dequeue
  boolean            sel_msgid_flag = false;

  // JMS Session
  AQjmsSession       jms_sess = null;

  AQjmsSelector      b_selector = null ;
  AQjmsDestination   jms_dest = null ;

  // Current jms message that the enumeration points at
  AQjmsMessage     msg = null;

  // next browsed/received JMS message
  AQjmsMessage     new_msg = null;

  // hashtable to hold msgids of messages we saw
  Hashtable          msgid_seen = null;
  
  /**
   * The casts require the AQjms session and destination classes; other implementations fail here.
   */
  AQjmsTopicBrowser(Session jmsSession,
                    Destination dest,
                    int dest_type,
                    int dequeue_mode,
                    String    consumerName,
                    AQjmsSelector qBrowserSelector,
                    Object factory) throws JMSException
  {
    jms_sess = (AQjmsSession) jmsSession; 
    this.dequeue_mode = dequeue_mode;
    jms_dest = (AQjmsDestination) dest;
    b_selector = qBrowserSelector;    
    msgid_seen = new Hashtable();
    // create a receiver with the given dequeue mode
    receiver = new AQjmsConsumer(jms_sess,dest,
                                 dest_type,
                                 dequeue_mode, 
                                 consumerName,
                                 factory,
                                 qBrowserSelector,
                                 null);
  }
    
  /**
   * Closes the TopicBrowser. Does not throw an exception.
   */
  public void close()
  {
    // close the consumer created by the browser ; 
    // no exception if receiver is null
    try {
      AQjmsOracleDebug.trace(5,"AQjmsTopicBrowser.close","closing receiver");
      // Each close step is guarded separately, so the browser is still removed from the session if
      // closing the receiver fails.
      receiver.close();
    } catch (Exception ex) {}
    try {
      AQjmsOracleDebug.trace(5,"AQjmsTopicBrowser.close","closing the browser");
      jms_sess.closeTopicBrowser(this);
    } catch (Exception ex) {}
  }

  /**
   * Get the Topic associated with this TopicBrowser.
   * 
   * @return the Topic
   */
  public Topic getTopic() throws JMSException
  {
    if (jms_dest != null)
      return jms_dest;
    else
      // no destination set
      AQjmsError.throwEx(166);
     
    return null;
  }

  /**
   * Get an Enumeration for this TopicBrowser's messages.
   * 
   * @return an Enumeration of messages
   */
 public Enumeration getEnumeration() 
 {
    // The browser is its own Enumeration, so every call returns the same object with shared
    // look-ahead and seen-id state.
    return this;
 }

  /**
   * Get the message selector for this TopicBrowser.
   * 
   * @return the message selector
   */
  public String getMessageSelector() throws JMSException
  {
    return receiver.getMessageSelector();
  }

  /**
   * Get the next element in this TopicBrowser's enumeration.
   * Calls to hasMoreElements() and nextElement() must be synchronized.
   * 
   * @return the next message in this TopicBrowser's enumeration
   * @throws NoSuchElementException if no message is left
   */
  public Object nextElement() throws NoSuchElementException 
  {
     AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.nextElement","entry");

     try {
       // msg is not null !! we have a message ready
       if (msg != null) 
       {
         new_msg = msg;
         msg = null;
       }

       // msg is null !! we need to browse to a new message
       else {
         // we have to select a specific message
         if (sel_msgid_flag)
         {
           AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.nextElement",
                                  "no such element exception - deq by msgid");
           throw new NoSuchElementException();
         }
         else
         {
           // receiveNoWait does not wait, so the enumeration ends as soon as no message is
           // immediately available.
           new_msg = (AQjmsMessage) (receiver.receiveNoWait());
    
           if (new_msg == null)
           {
              AQjmsOracleDebug.trace(3,"AQjmsTopicBrowser.nextElement",
                                     "no such element exception");
              throw new NoSuchElementException();
           }
         }
       }
       
       AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.nextElement","exit");

       // selector type 30: select by message id
       if ((b_selector != null) &&
            (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID))
         sel_msgid_flag = true;

     } catch (javax.jms.JMSException ex) {
       AQjmsOracleDebug.traceEx(3,"AQjmsTopicBrowser.nextElement", ex);
       // Enumeration methods cannot throw checked exceptions, so JMS failures are reported as the
       // end of the enumeration.
       throw new NoSuchElementException();
     }
 
     // add this msgid to seen; when we close the browser, browse-locked
     // messages must be unlocked

     try {
       // These ids are what purgeSeen later consumes. Hashtable is used as a set with the id as
       // both key and value. If the id cannot be read, the message is returned but will not be
       // purged.
       String msgId = new_msg.getJMSMessageID();
       msgid_seen.put(msgId,msgId);
     }
     catch(JMSException ex1) {
       AQjmsOracleDebug.traceEx(3,"AQjmsTopicBrowser.nextElement",ex1);
       // The exception is ignored; the message is still returned.
     }

     // return the message
     return new_msg;
  }
  
  /**
   * Test if this TopicBrowser has more messages.
   * Calls to hasMoreElements() and nextElement() must be synchronized.
   * 
   * @return <CODE>true</CODE> if this method returns more messages
   */
  public boolean hasMoreElements() 
  {
    
    // With a message-id selector, only a message already held in look-ahead is reported.
    if (sel_msgid_flag && msg == null)
    {
     AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.hasMoreElements",
                            "null message returned from receive-deq by msgid");
     return false;
    }
    else
    {
      if (msg != null)
      {
        AQjmsOracleDebug.trace(5,"AQjmsTopicBrowser.hasMoreElements",
                               "message already exists");
        return true;
      }

      try {
        msg = (AQjmsMessage) receiver.receiveNoWait();
   
        if (msg == null)
        {
          AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.hasMoreElements", 
                                 "null message returned from receive");
          return false;
        }
      } catch (JMSException ex) {
        AQjmsOracleDebug.traceEx(3,"AQjmsTopicBrowser.hasMoreElements - "+
                                "no message",ex);
        // Receive errors are reported as no more messages, as in nextElement.
        return false;
      }
    }

    AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.hasMoreElements", 
                           "received message");
    // selector type 30: select by message id
    if ((b_selector != null) &&
            (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID))
         sel_msgid_flag = true;

    return true;
  }
  
  /**
   *   Locked BrowserMode : When the Browser does a next, the Dequeue
   *   will both browse and lock the message.  The message will be locked
   *   until committed.  These LOCKED messages must be cleared after the
   *   having been processed.  This method iterates through the records
   *   it has seen that are not locked by this transaction and consumes
   *   them, clearing them from the queue.
   */
  public void purgeSeen() throws JMSException
  {
    AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.purgeSeen","entry");

    // dequeue mode 2: LOCKED
    if (dequeue_mode != 2) 
    {
      AQjmsOracleDebug.trace(3,"AQjmsTopicBrowser.purgeSeen", 
                             "invalid dequeue mode, not LOCKED");
      AQjmsError.throwEx(124);
    }
        
    // Type names are matched case-insensitively. Any name not listed is treated as a user-defined
    // ADT payload.
    String adt_type = jms_dest.getAdtType();
    int dest_pload_type ;

    if (adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
          adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      dest_pload_type = AQjmsConstants.DESTPLOAD_JMSTYPE;

    else if (adt_type.equalsIgnoreCase("SYS.ANYDATA"))
      dest_pload_type = AQjmsConstants.DESTPLOAD_ANYDATA;

    else 
         dest_pload_type = AQjmsConstants.DESTPLOAD_USERADT;

    ((AQjmsConsumer)receiver).purgeSeen(msgid_seen,dest_pload_type);

    // The ids are cleared only after a successful purge. If purgeSeen throws, they are kept for
    // another attempt.
    msgid_seen.clear();

    AQjmsOracleDebug.trace(4,"AQjmsTopicBrowser.purgeSeen","purged");
  }

  public void setTransformation(String transformationName)
  {
    ((AQjmsConsumer)receiver).setTransformation(transformationName);
  }

  public String getTransformation()
  {
    return ((AQjmsConsumer)receiver).getTransformation();
  }
}
