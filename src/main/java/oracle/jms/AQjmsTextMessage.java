package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CLOB;
import oracle.sql.ORADataFactory;

/**
 * An AQjmsTextMessage is used to send a message containing a text string.
 * 
 */

public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  /**
   * Body as the application sees it. populateTextMessageContainer copies it into text_msg_cont,
   * and readTextMessageContainer copies it back out.
   */
  String               text_data;
  AQjmsTextMessage_C   text_msg_cont;

  /**
   * Create an empty text message.
   * @exception JMSException if there's an error while creating the message.
   */
  public AQjmsTextMessage() throws JMSException
  {
    super(true);
    text_data = null;
    try
    {
      text_msg_cont = new AQjmsTextMessage_C();
      // The container is given this message's header_ext, so header and property values travel
      // with the body.
      text_msg_cont.setHeader(super.header_ext);
    }
    catch ( SQLException ex)
    { throw new AQjmsException(ex); }
  }

  /**
   * Create a text message with a session context.
   * @param jms_session JMS Session.
   * @exception JMSException if there's an error while creating the message.
   */
  public AQjmsTextMessage(AQjmsSession jms_session) throws JMSException
  {
    super(jms_session,true);
    text_data = null;
    try
    {
      text_msg_cont = new AQjmsTextMessage_C();
      text_msg_cont.setHeader(super.header_ext);
    }
    catch ( SQLException ex)
    { throw new AQjmsException(ex); }
  }

  /**
   * create an AQjmsTextMessage from the AQjmsTextMessage_C.
   */
  AQjmsTextMessage(AQjmsSession jms_session, AQjmsTextMessage_C msg_cont, 
                   OracleConnection jdbc_conn) throws JMSException
  {
    super(jms_session, true);
    try
    {
      text_msg_cont = msg_cont;
      // The container's header is adopted before the body is read, so a received message keeps its
      // stored header.
      super.header_ext = msg_cont.getHeader();
      readTextMessageContainer();
    }
    catch (SQLException ex)
    { throw new AQjmsException(ex); }
  }

  /**
   * Clear the property values in this message.
   * @exception JMSException If there's an error in clearing the properties.
   */

  public void clearProperties() throws JMSException
  {
    super.clearProperties();
    try {
      // The container is assigned only after the superclass constructor returns, so it can still
      // be null if this runs before that.
      if (text_msg_cont != null)
         text_msg_cont.setHeader(super.header_ext);
    }
    catch (SQLException ex)
    { throw new AQjmsException(ex); }
  }

  /**
   * Set the message body as a text string.
   *
   * @param text_data the String containing message data.
   *
   * @exception JMSException If there's an error in setting the message.
   */
  public void setText(String text_data) throws JMSException
  {
    // no-op if HEADER_ONLY
    if (isHeaderOnly()) return;

    // message body is read only
    if (isBodyReadOnly()) 
      AQjmsError.throwMsgNotWriteableEx(163);
    else
      this.text_data = text_data;
  }

  /**
   * Get the String containing the message data.
   * @exception JMSException If there's an error in getting the message.
   * @return the String containing the message data.
   */
  public String getText() throws JMSException
  {
    // no-op if HEADER_ONLY
    if (isHeaderOnly()) return null;
    
    return text_data;
  }

  /**
   * Clear the message body. Resets the message for independent use with
   * a new body. clearBody() sets the message's mode to Read-Write.
   *
   * @exception JMSException Error in clearing the message body.
   */
  public void clearBody() throws javax.jms.JMSException
  {
    // no-op if HEADER_ONLY 
    if (isHeaderOnly()) return;

    text_data = null;
    // read-write access mode
    setAccessMode(AQjmsConstants.READWRITE);
    // Properties become writable as well as the body.
    setPropReadOnly(false);
  }

  AQjmsTextMessage_C getMessageCont()
  { return text_msg_cont; }

  /**
   * Populate the AQjmsTextMessage_C.
   */
  void populateTextMessageContainer(OracleConnection jdbc_conn) 
                              throws JMSException
  {
     int text_len = 0;

     AQjmsOracleDebug.trace(4,"AQjmsTextMessage.populateTextMessageContainer",
                            "entry");

     try
     {
       // The header is set again here so that header changes made after construction reach the
       // container.
       text_msg_cont.setHeader(super.header_ext);

       // A null body gives length 0, so it takes the varchar branch with a null value.
       if (text_data != null)
         text_len = text_data.length();
       
       AQjmsOracleDebug.trace(5,"AQjmsTextMessage.populateTextMessageContainer",
                              "text_len: "+text_len);

       // Text longer than MAX_VARCHAR_SIZE is not kept in the varchar field: only its length is
       // stored, and the characters are written later by write_lob into the row's CLOB. The same
       // threshold is tested in write_lob and readTextMessageContainer, so all three must agree.
       if (text_len > AQjmsConstants.MAX_VARCHAR_SIZE)
       {
         // The length is stored in both branches because the reader uses it to pick the branch and
         // as the substring length for the LOB.
         text_msg_cont.setTextLen(new Integer(text_len));
         text_msg_cont.setTextVc(null);
       }
       else
       {
         text_msg_cont.setTextLen(new Integer(text_len));
         text_msg_cont.setTextVc(text_data);
         text_msg_cont.setTextLob(null);
       }
     }
     catch(SQLException ex)
     { 
       throw new AQjmsException(ex); 
     }
     
     AQjmsOracleDebug.trace(4,"AQjmsTextMessage.populateTextMessageContainer",
                            "exit");
  }

  /**
   * write the content of the text lob.
   */
  void write_lob(Connection jdbc_conn, String qtable, byte[] msg_id,
                      boolean is_gen_msg, boolean is_anydata_dest)
                      throws JMSException
  {
     int text_len = 0;
     oracle.sql.CLOB text_lob = null;
     OracleCallableStatement call = null;
     String text_data;

     try 
     {
       text_data = this.text_data;

       if (text_data != null)
         text_len =  text_data.length();

       AQjmsOracleDebug.trace(5,"AQjmsTextMessage.write_clob",
                              "text_len: "+text_len);

       // qtable is concatenated into the SELECT below, so it must be present.
       if (qtable == null)
       {
         AQjmsOracleDebug.trace(1,"AQjmsTextMessage.write_lob", 
                                "Internal error - qtable is null");
         // throw internal error
         AQjmsError.throwEx(122, "qtable is null");
       }

       // Shorter bodies already went out in the varchar field, so only LOB-sized text needs
       // writing here.
       if (text_len > AQjmsConstants.MAX_VARCHAR_SIZE)
       {
         // The factory must match the queue table's payload type, either a generic message or a
         // text message.
         ORADataFactory factory = is_gen_msg ? 
                                  AQjmsGenMessage_C.getFactory() :
                                  AQjmsTextMessage_C.getFactory();

         AQjmsOracleDebug.trace(4,"AQjmsTextMessage.write_lob","msg_id: "+
                                  RepConversion.bArray2String(msg_id));
         AQjmsOracleDebug.trace(5,"AQjmsTextMessage.write_lob",
                                  "is_anydata_dest: "+is_anydata_dest);

         // if the destination is ANYDATA, extract a LOB from it
         if (is_anydata_dest)
           call = (OracleCallableStatement)
                  jdbc_conn.prepareCall(
"SELECT dbms_aqin.aq$_getclob_from_jmsanydata(user_data) FROM "+qtable+
" where msgid = ?");
         else
           call = (OracleCallableStatement)
               jdbc_conn.prepareCall("SELECT user_data FROM "+qtable+
                                     " where msgid = ?");

         call.setBytes(1, msg_id); 

         ResultSet rset = call.executeQuery();

         // If no row has this msgid, text_lob stays null and the internal error below is raised.
         if (rset.next())
         {
           AQjmsOracleDebug.trace(4,"AQjmsTextMessage.write_lob", "found the msg");
           if (is_anydata_dest)
           {
             // if the dest is ANYDATA, the query already returned
             // the actual text lob.
             text_lob = ((OracleResultSet)rset).getCLOB(1);
           }
           else if (is_gen_msg)
             text_lob = ((AQjmsGenMessage_C) 
                        (((OracleResultSet)rset).getORAData(1,factory))).getTextLob();
           else
             text_lob = ((AQjmsTextMessage_C) 
                        (((OracleResultSet)rset).getORAData(1,factory))).getTextLob();
         }

         // The statement is closed here because the internal error raised next does not pass
         // through the SQLException handler below.
         if (text_lob == null)
         {
           AQjmsOracleDebug.trace(1,"AQjmsTextMessage.write_lob", 
                                    "Internal error - text_lob is null");
           // throw internal error
           try { call.close(); } catch (Exception e) { }
           AQjmsError.throwEx(122, "text_lob is null");
         }
         // LOB positions start at 1, so this writes the whole text from the first character.
         text_lob.putString(1, text_data);
         // to close the statement even if the connection is not closed.
         try { call.close(); } catch (Exception e) { }
       }
     }
     catch(SQLException ex1)
     { 
       // to close the statement even if the connection is not closed.
       try { call.close(); } catch (Exception e) { }
       AQjmsOracleDebug.traceEx(3,"AQjmsTextMessage.write_lob",ex1);
       throw new AQjmsException(ex1); 
     }

     AQjmsOracleDebug.trace(4,"AQjmsTextMessage.write_lob", "exit");
  }

  /**
   * Read from AQjmsTextMessage_C
   */
  void readTextMessageContainer() throws JMSException
  {
     oracle.sql.CLOB text_lob = null;
     int text_len = 0;

     AQjmsOracleDebug.trace(4,"AQjmsTextMessage.readTextMessageContainer",
                            "entry");

     try
     {
       text_len = text_msg_cont.getTextLen();
       AQjmsOracleDebug.trace(5,"AQjmsTextMessage.readTextMessageContainer",
                              "text_len: "+text_len);

       if (text_len > AQjmsConstants.MAX_VARCHAR_SIZE)
       {
         text_lob = text_msg_cont.getTextLob();
         // A missing LOB gives a null body rather than an error.
         if (text_lob == null)
           text_data = null;
         else 
           text_data = text_lob.getSubString(1, text_len); 
       }
       else
       {
         text_data = text_msg_cont.getTextVc();
       }
     }
     catch(SQLException ex)
     { 
       AQjmsOracleDebug.traceEx(3,"AQjmsTextMessage.readTextMessageContainer",ex);
       throw new AQjmsException(ex); 
     }

     AQjmsOracleDebug.trace(4,"AQjmsTextMessage.readTextMessageContainer",
                            "exit");
  }

}
