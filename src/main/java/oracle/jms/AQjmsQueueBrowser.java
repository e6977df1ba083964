/*
 * Implements a JMS queue browser that is also its own Enumeration, pulling messages one at a time
 * from an AQjmsConsumer built with the given dequeue mode and selector. hasMoreElements prefetches
 * a message into msg with receiveNoWait, and nextElement hands that message out before it receives
 * again itself. The ID of each message that nextElement returns is stored in msgid_seen; purgeSeen
 * passes these IDs to the consumer and then clears them. With a selector by message ID, the
 * browser yields at most one message.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.Session;

/**
 * AQjmsQueueBrowser - Internal class that implements the JMS
 * QueueBrowser, enumerating the messages on a queue through
 * an underlying consumer.
 */
public class AQjmsQueueBrowser implements QueueBrowser, Enumeration {
    QueueReceiver receiver;
    byte next_msg_id[];
    int dequeue_mode;
    int browse_counter;
    AQjmsSession jms_sess;
    AQjmsSelector b_selector;
    AQjmsDestination jms_dest;
    /**
     * Holds the message prefetched by hasMoreElements and not yet returned; nextElement takes it
     * and resets this field to null.
     */
    AQjmsMessage msg = null;
    AQjmsMessage new_msg = null;

    /* Set this to true if we are selecting by msgid */
    boolean sel_msgid_flag = false;
    /**
     * Holds the IDs of returned messages, with each ID as both key and value, so a repeated ID is
     * stored once.
     */
    Hashtable msgid_seen = null;

    // Constructor
    AQjmsQueueBrowser(javax.jms.Session sess, Destination dest, 
                      int dest_type, int dequeue_mode, 
                      String cons_name, 
                      AQjmsSelector b_selector, Object factory) throws JMSException
    {
          this.jms_sess = (AQjmsSession)sess;
          this.dequeue_mode = dequeue_mode;
          this.jms_dest = (AQjmsDestination)dest;
          this.b_selector = b_selector;
          msgid_seen = new Hashtable();

          // The browser owns this consumer, and close releases it.
          this.receiver = new AQjmsConsumer(jms_sess, dest, dest_type, 
                                            dequeue_mode, cons_name, 
                                            factory, b_selector, null);
    }

    public void close() {
      // Each step swallows its own exception, so the session still drops the browser when closing
      // the consumer fails.
      try 
      {
        AQjmsOracleDebug.trace(5,"AQjmsQueueBrowser.close","closing receiver");
        receiver.close(); 
      }
      catch(Exception e) {}
      
      try 
      {
        AQjmsOracleDebug.trace(5,"AQjmsQueueBrowser.close","closing the browser");
         jms_sess.closeQueueBrowser(this);;
      }
      catch(Exception e) {}
    }

    public Queue getQueue() throws JMSException {
      if (jms_dest != null) return jms_dest;
      AQjmsError.throwEx(143);
      return null;
    }

    public Enumeration getEnumeration() throws JMSException {
        // Each call returns this same object, so every enumeration shares one cursor and one
        // prefetch slot.
        return this;
    }

    public String getMessageSelector() throws JMSException {
       return receiver.getMessageSelector();
    }

    public Object nextElement() throws NoSuchElementException
    {
      AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.nextElement","entry");
      try 
      {
        // Returning the prefetched message first means a hasMoreElements call followed by
        // nextElement uses exactly one receive.
        if (msg != null)
        {
          new_msg = msg;
          msg = null;
        }
        else 
        {
          // Once a message-ID selector has produced its message, no further receive is tried.
          if (sel_msgid_flag) 
          {
            AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.nextElement",
                       "no such element exception - deq by msgid");
            throw new NoSuchElementException();
          }
          
          new_msg = (AQjmsMessage) receiver.receiveNoWait();

	  if (new_msg == null)
	  {
            AQjmsOracleDebug.trace(3,"AQjmsQueueBrowser.nextElement",
                        "No such element exception");
            throw new NoSuchElementException();
	  }
        }

        AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.nextElement","exit");
        if (b_selector != null)
        {
          // Setting the flag here and in hasMoreElements ends the enumeration after the first
          // message, whichever method received it.
          if (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
            sel_msgid_flag =  true;
        }

        // If the ID cannot be read, it is not recorded, but the message is still returned.
        try
        {
          String msgid = new_msg.getJMSMessageID();
          msgid_seen.put(msgid, msgid);
        }
        catch(JMSException w)
        {
          AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.nextElement",w);
        }

        return new_msg;
      }
      catch(JMSException e) 
      {
          // Enumeration methods cannot throw the checked JMSException, so receive errors are
          // reported as NoSuchElementException.
          AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.nextElement",e);
          throw new NoSuchElementException();
      }
    }

    public boolean hasMoreElements() 
    {
          // With a message-ID selector, an empty prefetch slot means the one message has already
          // been returned.
          if (sel_msgid_flag && msg == null) 
          {
            AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                       "null message returned from receive-deq by msgid");
            return false;
          }

          if (msg != null) 
          {
            AQjmsOracleDebug.trace(5,"AQjmsQueueBrowser.hasMoreElements",
                        "message already exists");
            return true;
          }
	  else
	  {
            try
            {
              // Prefetching gives an exact answer; the ID is recorded only later, when nextElement
              // returns this message.
              msg = (AQjmsMessage) receiver.receiveNoWait();

              if (msg == null)
              {
                AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                           "null message returned from receive");
                return false;
              }

              AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.hasMoreElements",
                          "received message");
              if (b_selector != null)
              {
                if (b_selector.getSelectorType() == AQjmsConstants.SEL_MSGID) 
                  sel_msgid_flag =  true;
              }
              return true;
            }
            catch(JMSException e)
            {
              AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.hasMoreElements - no message",e);
              
              if (e.getLinkedException() != null)
                AQjmsOracleDebug.traceEx(3,"AQjmsQueueBrowser.hasMoreElements - no message- linked ex",
                                    e.getLinkedException());

              // A failed receive is treated as the end of the enumeration, not passed to the
              // caller.
              return false;
            }
	  }
    }

    public void purgeSeen() throws JMSException
    {
      int dest_pload_type = 0;
      AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.purgeSeen","entry");

      // Purging is allowed only in dequeue mode 2, which the trace text calls LOCKED; any other
      // mode goes to error 124.
      if (dequeue_mode != 2)
      {
        AQjmsOracleDebug.trace(3,"AQjmsQueueBrowser.purgeSeen",
                    "invalid dequeue mode, not LOCKED");
        AQjmsError.throwEx(124);
      }

      /* 
       * Payload kind passed to the consumer: 1 for the JMS message
       * types, 3 for ANYDATA, 2 for any other type.
       */

      String type = jms_dest.getAdtType();
      // Matching ignores case, so "sys.aq$_jms_text_message" selects DESTPLOAD_JMSTYPE, while an
      // unknown type falls to DESTPLOAD_USERADT.
      if (type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
          type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
          type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
          type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
          type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
          type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE") )
        dest_pload_type = AQjmsConstants.DESTPLOAD_JMSTYPE;
      else if (type.equalsIgnoreCase("SYS.ANYDATA"))
        dest_pload_type = AQjmsConstants.DESTPLOAD_ANYDATA;
      else 
        dest_pload_type = AQjmsConstants.DESTPLOAD_USERADT;
      ((AQjmsConsumer)receiver).purgeSeen(msgid_seen, dest_pload_type);
      // Clearing the IDs afterwards limits the next purge to messages returned since this one; if
      // the consumer throws, the IDs are kept.
      msgid_seen.clear();
      AQjmsOracleDebug.trace(4,"AQjmsQueueBrowser.purgeSeen","purged");

    }

    /**
     * Delegates to the consumer; the cast holds because the constructor always builds an
     * AQjmsConsumer.
     */
    public void setTransformation(String trans_name)
    {
      ((AQjmsConsumer)receiver).setTransformation(trans_name);
    }

    public String getTransformation()
    {
      return ((AQjmsConsumer)receiver).getTransformation();
    }
    
};
