package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.ORADataFactory;

/** 
 *  An <CODE>ObjectMessage</CODE> object is used to send a message 
 *  that contains a serializable Java object.
 *  It inherits from the<CODE>Message</CODE> interface and adds a
 *  body containing a single Java reference. Only <CODE>Serializable</CODE>
 *  Java objects can be used. <br><br>
 *  If a collection of
 *  Java objects must be sent, one of the Java collection classes
 *  can be used.<br><br>

 *  When a client receives an <CODE> ObjectMessage</CODE>, it is in
 *  read-only mode. 
 *  If a client attempts to write to the message
 *  at this point, a <CODE>MessageNotWriteableException</CODE> will be  
 *  thrown. If <CODE>clearBody</CODE> is called, the message can now be
 *  both read from and written to. 
 *
 * @see         javax.jms.ObjectMessage
 */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{

  AQjmsObjectMessage_C obj_msg_cont;

  Serializable serial_obj;
  byte[] bytes_data;

  /** 
   *  Constructs a <CODE>AQjmsObjectMessage</CODE> instance.
   */
  public AQjmsObjectMessage() throws JMSException
  {
    super(true);
    serial_obj = null;
    try
    {
      obj_msg_cont = new AQjmsObjectMessage_C();
      obj_msg_cont.setHeader(header_ext);
      bytes_data = null;
    }
    catch (java.sql.SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "Constructor", ex);
      throw new AQjmsException(ex);
    }

  }

  /** 
   *  Constructs a <CODE>AQjmsObjectMessage</CODE> instance.
   *  @param session    AQjmsSession in which the message is created
   */
  public AQjmsObjectMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    serial_obj = null;

    try
    {
      obj_msg_cont = new AQjmsObjectMessage_C();
      obj_msg_cont.setHeader(header_ext);
      bytes_data = null;
    }
    catch (java.sql.SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "Constructor", ex);
      throw new AQjmsException(ex);
    }
  }

  /** 
   *  Constructs a <CODE>AQjmsObjectMessage</CODE> instance.
   *  @param session          AQjmsSession in which the message is created
   *  @param obj_msg_cont    AQjmsObjectMessage_C object containing the message 
   */
  AQjmsObjectMessage(AQjmsSession session,
                     AQjmsObjectMessage_C obj_msg_cont) throws JMSException
  {
    super(session, true);
    serial_obj = null;

    try
    {
      // header_ext must come from the container before its body is read, so this message shares
      // the received header.
      this.obj_msg_cont = obj_msg_cont;
      header_ext = obj_msg_cont.getHeader();
      readObjectMessageContainer(false);
      bytes_data = null;
    }
    catch (java.sql.SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "Constructor w/container", ex);
      throw new AQjmsException(ex);
    }
  }

  /** 
   *  Constructs a <CODE>AQjmsObjectMessage</CODE> instance.
   *  @param session          AQjmsSession in which the message is created
   *  @param obj_msg_cont    AQjmsObjectMessage_C object containing the message 
   *  @param xml_receive      no need to deserialize the object when retrieving.       
   *                          parameter passed as serialized object for XML.
   */
  AQjmsObjectMessage(AQjmsSession session,
                     AQjmsObjectMessage_C obj_msg_cont, boolean xml_receive) throws JMSException
  {
    super(session, true);
    serial_obj = null;

    try
    {
      this.obj_msg_cont = obj_msg_cont;
      bytes_data = null;

      header_ext = obj_msg_cont.getHeader();
      readObjectMessageContainer(xml_receive);
    }
    catch (java.sql.SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, 
                "Constructor w/container: xml_receive: "+xml_receive, ex);
      throw new AQjmsException(ex);
    }
  }

  /** 
   *  Constructs a <CODE>AQjmsObjectMessage</CODE> instance.
   *  @param session          AQjmsSession in which the message is created
   *  @param bytes_data       Bytes containing the serialized object
   *  @param xml_receive      no need to deserialize the object when retrieving.       
   *                          parameter passed as serialized object for XML.
   */
  AQjmsObjectMessage(AQjmsSession session,
                     byte[] bytes_data, boolean xml_receive) throws JMSException
  {
    super(session, true);

    // No container is created here, so getMessageCont returns null for such a message.
    if (xml_receive)
      this.bytes_data = bytes_data;
    else
      serial_obj = convertByteArrayToSerializable(bytes_data);
  }

  /**
   * Returns the serialized body. Raw bytes in bytes_data win over serial_obj; otherwise serial_obj
   * is serialized again, so an empty body gives the bytes of a serialized null reference, never
   * null.
   */
  public byte[] getSerialObject() throws JMSException
  {
    Serializable obj = getObject();

    if (bytes_data != null)
      return bytes_data;

    return convertSerializableToByteArray(obj);
  }


  //------------------------------------------------------------------------
  //----------------------  JMS API Begins Here ----------------------------
  //------------------------------------------------------------------------


  //javadoc inherited
  public void clearProperties() throws JMSException
  {
    super.clearProperties();

    AQjmsOracleDebug.println("ObjectMessage.clearprop-1");
    try
    {
      // Null when the message was built from a byte array, as that constructor creates no
      // container. super.clearProperties runs first so the container receives header_ext as it is
      // after clearing.
      if (obj_msg_cont != null)
        obj_msg_cont.setHeader(header_ext);
    }
    catch (java.sql.SQLException ex)
    {
      AQjmsOracleDebug.println("Message.clearprop-ex-2" + ex);
      throw new AQjmsException(ex);
    }
  }

  /** 
   * Sets the serializable object containing this message's data.
   * The object is stored as a serialized copy.
   *
   * @exception JMSException            internal error
   * @exception MessageFormatException  invalid object type
   * @exception MessageNotWriteableException 
   *                                    Message not in writable mode
   */
  public void setObject(Serializable obj) throws JMSException
  {
    if (isBodyReadOnly())
    {
      AQjmsError.throwMsgNotWriteableEx(163);
    }
    else if (obj instanceof Serializable)
    {
      // The round trip through bytes stores a detached deep copy, so later changes to the caller's
      // object do not reach the message, and a non-serializable object graph fails here with error
      // 157.
      byte[] buf = convertSerializableToByteArray(obj);

      serial_obj = convertByteArrayToSerializable(buf);
      // Only one body form is kept; a stale byte array would otherwise take precedence over the
      // new object on send.
      bytes_data = null;
    }
    else
      AQjmsError.throwMsgFormatEx(161, 
                                  "invalid object type");
  }

  /** 
   * Gets the serializable object containing this message's data. The
   * default value is null.
   *
   * <p>If there is no body, a <CODE>null</CODE> string is returned.
   *
   * @return  the serializable object containing this messages data.
   *          It is initially <CODE>null</CODE>
   *
   * @exception JMSException     internal error
   */
  public Serializable getObject() throws JMSException
  {
    // Null when the body was received as raw bytes (xml_receive); those are only available from
    // getBytesData or getSerialObject.
    return serial_obj;
  }

  static byte[] convertSerializableToByteArray(Serializable obj) throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.convertSerializableToByteArray", 
                           "entry");

    try
    {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(ba);

      oos.writeObject(obj);
      AQjmsOracleDebug.trace(4, 
                             "AQjmsObjectMessage.convertSerializableToByteArray", 
                             "exit");
      return ba.toByteArray();
    }
    catch (IOException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.ioexp-1", e);
      AQjmsError.throwEx(157, e.getMessage());
    }
    return null;
  }

  static Serializable convertByteArrayToSerializable(byte[] byte_buf) throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.convertByteArrayToSerializable", 
                           "entry");

    try
    {
      ByteArrayInputStream ba = new ByteArrayInputStream(byte_buf);
      ObjectInputStream ois;

      ois = new ObjectInputStream(ba);

      Serializable objData = (Serializable) ois.readObject();

      AQjmsOracleDebug.trace(4, 
                             "AQjmsObjectMessage.convertByteArrayToSerializable", 
                             "exit");
      return objData;
    }
    catch (ClassNotFoundException e)
    {
      AQjmsError.throwEx(109, e.getMessage());
    }
    catch (InvalidClassException e)
    {
      AQjmsError.throwEx(109, e.getMessage());
    }
    catch (IOException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsObjectMessage.ioexp-2", e);
      AQjmsError.throwEx(157, e.getMessage());
    }
    return null;
  }

  /** 
   * Clears out the message body. Clearing a message's body does not clear 
   * its header values or property entries.
   *
   * <p>If this message body was read-only, calling this method leaves
   * the message body is in the same state as an empty body in a newly
   * created message.
   *
   * @exception JMSException    internal error
   */
  public void clearBody() throws JMSException
  {
    serial_obj = null;
    bytes_data = null;
    // Also makes the properties writable again, although their values are kept.
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  //------------------------------------------------------------------------
  //----------------------  JMS API Ends Here ------------------------------
  //------------------------------------------------------------------------


  AQjmsObjectMessage_C getMessageCont()
  {
    return obj_msg_cont;
  }

  //------------------------------------------------------------------------
  //                  Message Format APIs for Send/Receive 
  //------------------------------------------------------------------------

  // Create the AQ JMS ObjectMessage container
  void populateObjectMessageContainer() throws JMSException
  {
    byte[] data_bytes = null;

    try
    {
      obj_msg_cont.setHeader(header_ext);

      if (bytes_data == null)
        data_bytes = convertSerializableToByteArray(serial_obj);
      else
        data_bytes = bytes_data;

      int bytes_len = data_bytes.length;

      obj_msg_cont.setBytesLen(new Integer(bytes_len));
      // Strictly greater, matching write_blob and readObjectMessageContainer: a body of exactly
      // MAX_RAW_SIZE bytes stays inline. Larger bodies keep only their length here and are written
      // by write_blob after the row exists.
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        obj_msg_cont.setBytesRaw(null);
      }
      else
      {
        obj_msg_cont.setBytesRaw(data_bytes);
        obj_msg_cont.setBytesLob(null);
      }
    }
    catch (java.sql.SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  // Write a body longer than 2000 bytes into the blob of the enqueued message
  void write_blob(Connection conn, String qtable, 
                            byte[] msgid, boolean gen_message, boolean is_anydata_dest)
    throws JMSException
  {
    BLOB rawLob = null;
    OracleCallableStatement oci_stmt = null;

    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.write_blob", 
                           "entry");
    try
    {
      byte[] data_bytes;

      // Serializes serial_obj a second time; the reader fetches exactly the bytes_len recorded by
      // populateObjectMessageContainer, so both byte arrays must have the same length.
      if (bytes_data == null)
        data_bytes = convertSerializableToByteArray(serial_obj);
      else
        data_bytes = bytes_data;

      int data_len = data_bytes.length;

      if (qtable == null)
      {
        AQjmsOracleDebug.trace(1, 
                               "AQjmsObjectMessage.write_blob", 
                               "Internal error - qtable is null");
        AQjmsError.throwEx(122, "qtable is null");
      }

      AQjmsOracleDebug.trace(5, 
                             "AQjmsObjectMessage.write_blob", 
                             "- bytes_len: " + data_len);

      // write the serial data
      // Write BLOB for bytes data greater than 2000 bytes
      if (data_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        ORADataFactory obj_factory = null;

        if (gen_message)
          obj_factory = AQjmsGenMessage_C.getFactory();
        else
          obj_factory = AQjmsObjectMessage_C.getFactory();

        String sql;

        AQjmsOracleDebug.trace(5, 
                               "AQjmsObjectMessage.write_blob", 
                               "is_anydata_dest: " + is_anydata_dest);

        // For an ANYDATA queue the blob is extracted by a database function; otherwise user_data
        // is read as the typed container and its lob taken from there.
        if (is_anydata_dest)
          sql = "SELECT dbms_aqin.aq$_getblob_from_jmsanydata(user_data) FROM " + 
            qtable + " where msgid = ?";
        else
          sql = "SELECT user_data FROM " + qtable + " where msgid = ?";

        oci_stmt = (OracleCallableStatement) conn.prepareCall(sql);
        oci_stmt.setBytes(1, msgid);

        ResultSet rset = oci_stmt.executeQuery();

        if (rset.next())
        {
          if (is_anydata_dest)
            rawLob = ((OracleResultSet) rset).getBLOB(1);
          else if (gen_message)
            rawLob = ((AQjmsGenMessage_C) (((OracleResultSet) rset).getORAData(1, obj_factory))).getBytesLob();
          else
            rawLob = ((AQjmsObjectMessage_C) (((OracleResultSet) rset).getORAData(1, obj_factory))).getBytesLob();
        }

        // No matching row, or a row without a lob, ends up here. The statement is closed first
        // because the JMSException thrown next is not caught by the SQLException handler below.
        if (rawLob == null)
        {
          try {
            oci_stmt.close();
          }
          catch (Exception ex) {}
          AQjmsError.throwEx(122, "blob is null");
        }
        // LOB positions are 1-based.
        rawLob.putBytes(1, data_bytes);

        try {
          oci_stmt.close();
        }
        catch (Exception ex) {}
      }
    }
    catch (java.sql.SQLException ex)
    {
      // oci_stmt is still null if the failure came before prepareCall; the resulting exception is
      // swallowed like any close failure.
      try {
        oci_stmt.close();
      }
      catch (Exception e) {}

      throw new AQjmsException(ex);
    }
    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.write_blob", 
                           "exit");
  }

  // Read container for ObjectMessage
  void readObjectMessageContainer(boolean xml_receive) throws JMSException
  {
    BLOB rawLob = null;
    byte[] data_bytes = null;

    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.readObjectMessageContainer", 
                           "entry");

    try
    {
      int bytes_len = obj_msg_cont.getBytesLen();

      AQjmsOracleDebug.trace(5, 
                             "AQjmsObjectMessage.readObjectMessageContainer", 
                             "- bytes_len: " + bytes_len);
      // Same threshold as the writer. If the lob is absent, data_bytes stays null and is passed on
      // as is.
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
      {
        rawLob = obj_msg_cont.getBytesLob();
        if (rawLob != null)
          data_bytes = rawLob.getBytes(1, bytes_len);
      }
      else
        data_bytes = obj_msg_cont.getBytesRaw();

      // xml_receive keeps the raw serialized bytes and skips deserialization, so the object's
      // class need not be loadable here.
      if (!xml_receive)
      {
        serial_obj = convertByteArrayToSerializable(data_bytes);
        bytes_data = null;
      }
      else
      {
        bytes_data = data_bytes;
        serial_obj = null;
      }
    }
    catch (java.sql.SQLException ex)
    {
      throw new AQjmsException(ex);
    }
    AQjmsOracleDebug.trace(4, 
                           "AQjmsObjectMessage.readObjectMessageContainer", 
                           "exit");

  }

  /**
   * Does not clear serial_obj. Where bytes_data is non-null it takes precedence on send and in
   * getSerialObject, while getObject still returns serial_obj.
   */
  public void setBytesData(byte[] byteData)
  {
    bytes_data = byteData;
  }

  public byte[] getBytesData()
  {
    return bytes_data;
  }

}
