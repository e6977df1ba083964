package oracle.jms;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;

import oracle.jdbc.util.RepConversion;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;

/**
 *
 * AQjmsAdtMessage is the default oracle specific message type,
 * extending javax.jms.Message. It
 * implements the methods specified in the following interfaces:
 *
 * <PRE>
 *
 * - javax.jms.Message
 * - oracle.jms.AdtMessage
 * </PRE>
 *
 * The AdtMessage interface is also a JMS-Oracle extension, defining
 * methods to send and receive ADT payloads.
 *
 *
 * <P>The following table show the mapping of an AQjmsAdtMessage
 * payload.
 *
 * <P>
 *
 * <TABLE BORDER CELLPADDING=3>
 * <CAPTION>JMS-interface -- Methods and Message Payload Types</CAPTION>
 * <TR ALIGN="CENTER" VALIGN=MIDDLE>
 * <TH><B>Interface</B></TH>
 * <TH><B>Operations On This Interface</B></TH>
 * <TH><B>ADT Payload</B></TH>
 *
 * <TR VALIGN=TOP>
 * <TD ALIGN="LEFT"><I>Message</I></TD>
 * <TD ALIGN="LEFT">getJMSMessageID, propertyExists, clearBody</TD>
 * <TD ALIGN="LEFT">valid.</TD>
 *
 * <TR VALIGN=TOP>
 * <TD ALIGN="LEFT"><I>oracle.jms.AdtMessage</I></TD>
 * <TD ALIGN="LEFT">setAdtPayload, getAdtPayload</TD>
 * <TD ALIGN="LEFT">valid.</TD>
 *
 *
 * </TABLE>
 *
 *
 * <P>Note that the <i>clearBody<i/> operation is valid. This means that
 * users can create new messages simply by calling <i>clearBody<i/>
 * and then sending the messgae.
 *
 *
 * @see javax.jms.Message
 * @see oracle.jms.AdtMessage
 */
public class AQjmsAdtMessage extends AQjmsMessage implements AdtMessage
{

  /*
   * Members
   */

  /**
   * The payload of the AdtMessage
   */
  Object adt_payload;

  /*
   * Constructors
   */

  private AQjmsAdtMessage() throws JMSException
  {
    // Every header field is reset explicitly. The message starts with no ID, persistent delivery,
    // default priority, no delay or expiration, no payload, and both body and properties writable.
    super(false);
    message_id = null;
    enqueue_time = null;

    msg_dest = null;

    del_mode = AQjmsConstants.PERSISTENT;
    corr_id = "";
    redelivered = false;
    expiration = 0;
    priority = AQjmsConstants.DEFAULT_PRIORITY;
    msg_properties = null;              // Properties
    access_mode = AQjmsConstants.READWRITE; // Start in writable mode.
    prop_read_only = false;             // normal header

    recv_time = 0;
    excp_queue = null;
    msg_delay = 0;
    orig_msg_id = null;
    header_ext = null;
    adt_payload = null;
  }

  /**
   * Construct an AQjmsAdtMessage, set up the adt_payload.
   */
  AQjmsAdtMessage(CustomDatum cd) throws JMSException
  {
    this();
    // The payload reference is stored as given, without a copy. A null argument leaves the message
    // with no payload.
    adt_payload = cd;
  }

  /**
   * Construct an AQjmsAdtMessage, set up the adt_payload.
   */
  AQjmsAdtMessage(ORAData od) throws JMSException
  {
    this();
    adt_payload = od;
  }

  /**
   * get the message header extension.
   */
  AQjmsMessageHeaderExt getMessageHeaderExt()
  {
    return header_ext;
  }

  /**
   * get Hashtable with message properties.
   */
  Hashtable getPropertiesHashtable()
  {
    return msg_properties;
  }


  /**
   * Get the message ID.
   *
   * The <code>JMSMessageID</code> header field contains a value that uniquely
   * identifies each message sent by a provider.
   *
   * <P>When a message is sent, the <code>JMSMessageID</code> can be
   * ignored. When the <code>send</code>
   * or <code>publish</code> method
   * returns it contains a 
   * provider-assigned value.
   *
   * <P>A <code>JMSMessageID</code> is a <code>String</code>
   * value that should function as a
   * globally-unique  identifier.</P>
   *
   * <P>After a message has been sent, or
   * delivered asynchronously, it's message ID
   * can be retreived from the message.</P>
   *
   * @return The message ID.
   *
   * @exception  JMSException if JMS fails to get the message ID
   *
   * @see oracle.jms.AQjmsMessage#getJMSMessageID
   *
   */
  public String getJMSMessageID() throws JMSException
  {
    return RepConversion.bArray2String(message_id);
  }

  /**
   * The <CODE>getJMSReplyTo</CODE> 
   * method overrides the
   * the superclass method of the same name.
   * Since Queues and Topics are identified
   * solely by name in Oracle, the concept of JMSReplyTo is not used.
   * Therefore, this method always throws a JMSException.
   *
   * @return always throws an exception             
   *
   * @exception JMSException JMSReplyTo is
   * not supported within this implementation of the JMS API.
   *
   * @see oracle.jms.AQjmsMessage#getJMSReplyTo
   */
  public Destination getJMSReplyTo() throws JMSException
  {
    // The return is reached only if throwEx returns normally. JMSReplyTo is never stored on this
    // message type.
    AQjmsError.throwEx(102);
    return null;
  }

  /**
   * The <CODE>setJMSReplyTo</CODE>
   * method overrides the 
   * the superclass method of the same name.
   * Since Queues and Topics are identified
   * solely by name in Oracle, the concept of JMSReplyTo is not used.
   * Therefore, this method always throws a JMSException.
   *
   * @param replyTo - always throws an exception
   *
   * @exception JMSException setJMSReplyTo is not 
   * supported within this implementation of the JMS API.
   *
   * @see oracle.jms.AQjmsMessage#setJMSReplyTo
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  /**
   * The <CODE>getJMSType</CODE>
   * method overrides the
   * the superclass method of the same name.
   * Message type identifier not supported in Oracle.
   *
   * @return always throws an exception since this operation is not supported in
   *         Oracle Streams Advance Queuing implementation of the JMS.            
   *
   * @exception JMSException JMSType is not supported within Oracle 
   *  Streams Advanced Queuing implementation of the JMS API.
   *
   * @see oracle.jms.AQjmsMessage#getJMSType
   */
  public String getJMSType() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  /**
   * The <CODE>setJMSType</CODE>
   * method overrides the
   * the superclass method of the same name.
   * Message type identifier not supported in Oracle.
   *
   * @param type - always throws an exception
   *
   * @exception JMSException JMSType is not 
   * supported within this implementation of the JMS API as the notion of
   * a JMSType on an AQjmsAdtMessage is not relevant.
   *
   * @see oracle.jms.AQjmsMessage#setJMSType
   */
  public void setJMSType(String type) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  /**
   * Check if property is one of the supported system properties.
   *
   * @param property - name of the property
   *
   * @return true if property is a supported system property, else false
   *
   * @exception JMSException if JMS fails to check the property
   *
   * @see oracle.jms.AQjmsMessage#propertyExists
   */
  public boolean propertyExists(String property) throws JMSException
  {
    // Only the supported system properties exist on this message type
    if (property.startsWith("JMS", 0)) {
      // These six names always report true, even when the value is unset (for example, no
      // exception queue). JMSX names that getSystemProperty answers with null, such as JMSXUserID,
      // report false. A null name throws NullPointerException.
      if (property.equals("JMSXRecvTimestamp") ||
          property.equals("JMSXState") ||
          property.equals("JMSXDeliveryCount") ||
          property.equals("JMS_OracleExcpQ") ||
          property.equals("JMS_OracleDelay") ||
          property.equals("JMS_OracleOriginalMessageID") ) {
          return true;
        }
      else {
          return false;
        }
    }
    else {
      return false;
    }
  }

  /**
   * Get a boolean message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a boolean object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getBooleanProperty
   */
  public boolean getBooleanProperty(String property) throws JMSException
  {
    Object v = null;
    // A null name is rejected with error 139 before startsWith could throw.
    if (property == null) {
      AQjmsError.throwEx(139);
      return false;
    }

    try {

      // An unset property or a name without the JMS prefix ends in NullPointerException, not
      // JMSException. Only a SQLException from the Datum conversion is mapped to error 161.
      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          // Boolean.valueOf gives true only for "true" in any case. Any other string, such as a
          // queue name, gives false without an error.
          if (v instanceof String)
            return(Boolean.valueOf((String) v)).booleanValue();
          else
            return ((Datum) v).booleanValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return false;
    }
  }

  /**
   * Get a byte message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a byte object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getByteProperty
   */
  public byte getByteProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return (byte)0;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        // String-valued properties are parsed. Reading JMS_OracleExcpQ or
        // JMS_OracleOriginalMessageID ("ID:" plus text) here throws NumberFormatException, which
        // the SQLException handler does not catch.
        v = getSystemProperty(property);
        if (v != null) {
          if (v instanceof String)
            return Byte.parseByte((String) v);
          else
            return ((Datum) v).byteValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return (byte)0;
    }
  }

  /**
   * Get a short message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a short object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getShortProperty
   */
  public short getShortProperty(String property) throws JMSException
  {
    Object v = null;
    Class numberClass;

    try {
      numberClass = Class.forName("oracle.sql.NUMBER");
    }
    catch (Exception e) {
      AQjmsError.throwEx(109, e);
      return (short)0;
    }

    if (property == null) {
      AQjmsError.throwEx(139);
      return (short)0;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          // Only a String or a NUMBER is accepted here. Any other Datum ends in
          // NullPointerException, while the other numeric getters accept any Datum.
          if (v instanceof String)
            return Short.parseShort((String) v);
          else if (numberClass.isInstance(v))
            return ((oracle.sql.NUMBER) v).shortValue();
          else
            throw new NullPointerException();
        }
        else
          throw new NullPointerException();

      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return (short)0;
    }
  }

  /**
   * Get a int message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a int object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getIntProperty
   */
  public int getIntProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return 0;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          // The same parse rule applies: a queue name or an "ID:" message ID throws
          // NumberFormatException, which is not turned into a JMSException.
          if (v instanceof String)
            return Integer.parseInt((String) v);
          else
            return ((Datum) v).intValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return 0;
    }
  }

  /**
   * Get a long message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a long object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getLongProperty
   */
  public long getLongProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return 0L;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          // JMSXRecvTimestamp is held as a long, and getObjectProperty also returns it as a Long.
          if (v instanceof String)
            return Long.parseLong((String) v);
          else
            return ((Datum) v).longValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return 0L;
    }
  }

  /**
   * Get a float message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a float object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getFloatProperty
   */
  public float getFloatProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return (float)0.0;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          if (v instanceof String)
            return (Float.valueOf((String) v)).floatValue();
          else
            return ((Datum) v).floatValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return (float)0.0;
    }
  }

  /**
   * Get a double message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a double object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getDoubleProperty
   */
  public double getDoubleProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return 0.0;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          if (v instanceof String)
            return (Double.valueOf((String) v)).doubleValue();
          else
            return ((Datum) v).doubleValue();
        }
        else
          throw new NullPointerException();
      }
      else
        throw new NullPointerException();
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return 0.0;
    }
  }

  /**
   * Get a String message property.
   *
   * @param property - string property name.
   *
   * @return the property value as a String object.
   *
   * @exception JMSException either the name is not set or the specified
   * property is not set or the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getStringProperty
   */
  public String getStringProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return null;
    }

    try {

      // Unlike the numeric getters, an unset property or a non-JMS name returns null here instead
      // of throwing.
      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          if (v instanceof String)
            return (String) v;
          else
            return ((Datum) v).stringValue();
        }
        else
          return null;
      }
      else
        return null;
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
      return null;
    }
  }

  /**
   * Get the property having name name.
   *
   * @param property - string property name.
   *
   * @return the property value as the appropriate Object, or null if
   *  not set.
   *
   * @exception JMSException the name is <i>NULL</i>
   *
   * @see oracle.jms.AQjmsMessage#getObjectProperty
   */
  public Object getObjectProperty(String property) throws JMSException
  {
    Object v = null;

    if (property == null) {
      AQjmsError.throwEx(139);
      return null;
    }

    try {

      if (property.startsWith("JMS", 0)) {
        v = getSystemProperty(property);
        if (v != null) {
          // Each supported name is boxed to the Java type of its value: the receive timestamp as
          // Long; state, delay and delivery count as Integer; the two string properties unchanged.
          // Names that getSystemProperty answers with null return null.
          if (property.equals("JMSXRecvTimestamp")) {
            return new Long(((Datum) v).longValue());
          }
          else if (property.equals("JMSXState")) {
            return new Integer(((Datum) v).intValue());
          }
          else if (property.equals("JMS_OracleExcpQ")) {
            return v;
          }
          else if (property.equals("JMS_OracleDelay")) {
            return new Integer(((Datum) v).intValue());
          }
          else if (property.equals("JMS_OracleOriginalMessageID")) {
            return v;
          }
          else if (property.equals("JMSXDeliveryCount")) {
            return new Integer(((Datum) v).intValue());
          }
        }
        else
          return null;
      }
      else
        return null;
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwMsgFormatEx(161, null);
    }

    return null;
  }

  /**
   * Get a enumeration of all the property names.
   *
   * Only the names of the supported system properties are returned.
   *
   * @return Enumeration of all the property names present in the message.
   *
   * @exception JMSException  There is an internal error in the implementation.
   *
   * @see oracle.jms.AQjmsMessage#getPropertyNames
   */
  public synchronized Enumeration getPropertyNames() throws JMSException
  {
    // Hashtable rejects null values, so every name maps to one shared placeholder and only the
    // keys are used. The set is fixed and listed whether or not a value is present. Hashtable key
    // order is not insertion order.
    AQjmsPropDatum placeholder = new  AQjmsPropDatum(AQjmsConstants.STRING, (String)null);
    Hashtable names = new Hashtable();
    names.put("JMSXRecvTimestamp", placeholder);
    names.put("JMSXState", placeholder);
    names.put("JMSXDeliveryCount", placeholder);
    names.put("JMS_OracleExcpQ", placeholder);
    names.put("JMS_OracleDelay", placeholder);
    names.put("JMS_OracleOriginalMessageID", placeholder);
    return names.keys();
  }

  /**
   * Set a boolean message property.
   *
   * @param name - message property name.
   * @param value - boolean value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setBooleanProperty
   */
  public void setBooleanProperty(String name, boolean value)
    throws JMSException
  {
    // Read-only state is checked before the name is looked at. A null name throws
    // NullPointerException at startsWith, since this setter does no null check of its own.
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      // Non-JMS names are user properties, which this message type rejects with error 150. JMS
      // names go to setSystemProperty, where only JMS_OracleExcpQ and JMS_OracleDelay are
      // writable.
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119, e);
    }
  }

  /**
   * Set a byte message property.
   *
   * @param name - message property name.
   * @param value - byte value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setByteProperty
   */
  public void setByteProperty(String name, byte value) throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119);
    }
  }

  /**
   * Set a short message property.
   *
   * @param name - message property name.
   * @param value - short value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setShortProperty
   */
  public void setShortProperty(String name, short value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119, e);
    }
  }

  /**
   * Set a int message property.
   *
   * @param name - message property name.
   * @param value - int value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setIntProperty
   */
  public void setIntProperty(String name, int value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119);
      throw new AQjmsException("Could not set property value", 0, e);
    }
  }

  /**
   * Set a long message property.
   *
   * @param name - message property name.
   * @param value - long value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setLongProperty
   */
  public void setLongProperty(String name, long value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119);
    }
  }

  /**
   * Set a float message property.
   *
   * @param name - message property name.
   * @param value - float value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setFloatProperty
   */
  public void setFloatProperty(String name, float value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else{
        AQjmsError.throwEx(150);
        throw new AQjmsException("User properties not supported on ADT messages", 0);
      }
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119);
    }
  }

  /**
   * Set a double message property.
   *
   * @param name - message property name.
   * @param value - double value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setDoubleProperty
   */
  public void setDoubleProperty(String name, double value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, new NUMBER(value));
      else{
        AQjmsError.throwEx(150);
        throw new AQjmsException("User properties not supported on ADT messages", 0);
      }
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119);
    }
  }

  /**
   * Set a String message property.
   *
   * @param name - message property name.
   * @param value - String value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setStringProperty
   */
  public void setStringProperty(String name, String value)
    throws JMSException
  {
    if (isPropReadOnly())                       // If message in read-only state
      AQjmsError.throwMsgNotWriteableEx(163);

    checkPropertyValue(name, value);

    try {
      if (name.startsWith("JMS", 0))
        setSystemProperty(name, value);
      else
        AQjmsError.throwEx(150);
    }
    catch (java.sql.SQLException e) {
      AQjmsError.throwEx(119, e);
    }
  }

  /**
   * Set an object message property.
   *
   * Standard types are Boolean Byte Short Integer Long Float
   * Double and String. No other types are supported.
   *
   * @param name - message property name.
   * @param value - Object value
   *
   * @exception JMSException Name is not set or message properties are in
   * read-only mode or the property is being set with unsupported type.
   *
   * @see oracle.jms.AQjmsMessage#setObjectProperty
   */
  public void setObjectProperty(String name, Object value)
    throws JMSException
  {
    // The order is read-only state, then the name, then the value. A null value, or a type outside
    // the eight wrappers below (Character, for example), is reported as format error 119.
    if (isPropReadOnly())                  // If message properties read-only
      AQjmsError.throwMsgNotWriteableEx(163);

    checkPropertyName(name);

    if (value == null)
      AQjmsError.throwMsgFormatEx(119, null);

    // Each wrapper is unboxed and passed to the matching typed setter, which repeats the read-only
    // check.
    if (value instanceof Boolean)
      setBooleanProperty(name, ((Boolean) value).booleanValue());
    else if (value instanceof Byte)
      setByteProperty(name, ((Byte) value).byteValue());
    else if (value instanceof Short)
      setShortProperty(name, ((Short) value).shortValue());
    else if (value instanceof Integer)
      setIntProperty(name, ((Integer) value).intValue());
    else if (value instanceof Long)
      setLongProperty(name, ((Long) value).longValue());
    else if (value instanceof Float)
      setFloatProperty(name, ((Float) value).floatValue());
    else if (value instanceof Double)
      setDoubleProperty(name, ((Double) value).doubleValue());
    else if (value instanceof String)
      setStringProperty(name, (String) value);
    else 
      AQjmsError.throwMsgFormatEx(119, null);
  }

  /*
   * ------------------ AdtMessage Interface ------------------
   */

  /**
   * The <CODE>clearBody</CODE> method overrides the 
   * message superclass method of the same name.
   * It clears the message body and the 
   * getAdtPayload method always returns a NULL value. This allows an
   * already received message to be reused after properly setting its payload.<p>
   * 
   * 
   * @see oracle.jms.AQjmsMessage#clearBody
   */
  public void clearBody() throws JMSException
  {
            // Besides dropping the payload, this makes both body and properties writable again, so
            // a received message can be refilled and sent. Header fields such as corr_id and
            // priority keep their values.
            adt_payload = null;                 // Remove the payload
            setAccessMode(AQjmsConstants.READWRITE); // Switch to writable mode.
            setPropReadOnly(false);             // off read-only.
  }

  /**
   * Set the system property with name 'name' to value 'value'.
   *
   */
  void setSystemProperty(String name, Object value)
    throws JMSException, SQLException
  {

    // Provider-maintained values (delivery count, receive timestamp, state, original message ID)
    // are refused with error 110 carrying the property name. The JMSX names this type does not
    // support fail with 150, and any other name fails with 140.
    if (name.startsWith("JMS",0)) {   // JMS Standard system property name
        if (name.equals("JMSXUserID")) {

          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXAppID")) {

          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXDeliveryCount")) {

                    AQjmsError.throwEx(110, "JMSXDeliveryCount");

        }
        else if (name.equals("JMSXGroupID")) {

          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXGroupSeq")) {

          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXProducerTXID")) {
          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXConsumerTXID")) {
          AQjmsError.throwEx(150);

        }
        else if (name.equals("JMSXRecvTimestamp")) {

                    AQjmsError.throwEx(110, "JMSXRecvTimestamp");

        }
        else if (name.equals("JMSXState")) {

                    AQjmsError.throwEx(110, "JMSXState");
        }
        else if (name.equals("JMS_OracleExcpQ")) {   // Oracle Extension System property
            // The exception queue must be a String. A null value fails the instanceof test and is
            // refused with error 153.
            if (value instanceof String)
                excp_queue = (String) value;
            else
                AQjmsError.throwEx(153);
        }
        else if (name.equals("JMS_OracleDelay")) {
            // The delay must arrive as a NUMBER. setIntProperty("JMS_OracleDelay", 5) sets
            // msg_delay to 5, while setStringProperty("JMS_OracleDelay", "5") is refused with
            // error 153.
            if (value instanceof NUMBER)
                msg_delay = ((Datum)value).intValue();
            else
                AQjmsError.throwEx(153);
        }
        else if (name.equals("JMS_OracleOriginalMessageID")) {
                    AQjmsError.throwEx(110, "JMS_OracleOriginalMessageID");

        } else {
            AQjmsError.throwEx(140);
        }
    }
    else {
      AQjmsError.throwEx(140);
    }

  }

  /**
   * Get the system property with name 'name'.
   * No values are returned for system properties that cannot be set by user
   * or that are not set by a provider
   */
  Object getSystemProperty (String name)
    throws SQLException
  {
    Object value = null;

    AQjmsOracleDebug.trace(4, "AQjmsAdtMessage.setSystemProperty", "entry");
    if (name.startsWith("JMS",0)) {   // JMS Standard system property name
        if (name.equals("JMSXUserID")) {
          return null;
        }
        else if (name.equals("JMSXAppID")) {
          return null;

        }
        else if (name.equals("JMSXDeliveryCount")) {
          // Numeric values are wrapped in NUMBER so the typed getters can use the Datum
          // conversions. The exception queue and original message ID come back as String and take
          // the parse branches instead.
          value = new NUMBER(super.attempts);
        }
        else if (name.equals("JMSXGroupID")) {
          return null;
        }
        else if (name.equals("JMSXGroupSeq")) {
          return null;
        }
        else if (name.equals("JMSXProducerTXID")) {

          return null;   // No value returned

        }
        else if (name.equals("JMSXConsumerTXID")) {
          return null;   // No value returned

        }
        else if (name.equals("JMSXRecvTimestamp")) {
          // Read from the superclass fields. A newly built message reports a receive time and
          // delay of 0, as set in the private constructor.
          value = new NUMBER(super.recv_time);
        }
        else if (name.equals("JMSXState")) {
          value = new NUMBER(super.msg_state);
        }
        else if (name.equals("JMS_OracleExcpQ")) {   // Oracle Extension System property
            // This may be null when no exception queue was set. The numeric getters then throw
            // NullPointerException, and getStringProperty returns null.
            value = super.excp_queue;
        }
        else if (name.equals("JMS_OracleDelay")) {
            value =  new NUMBER(super.msg_delay);
        }
        else if (name.equals("JMS_OracleOriginalMessageID")) {
            // Only this ID gets the "ID:" prefix. getJMSMessageID returns message_id converted
            // without it, so the two strings do not compare equal for the same bytes.
            if (super.orig_msg_id == null)
                value = null;
            else {
                // convert msg_id to a string
                value = "ID:" + RepConversion.bArray2String(super.orig_msg_id);
            }
        } else { 
            AQjmsOracleDebug.trace(5, "AQjmsAdtMessage.setSystemProperty", "returning null");
            return null;
        }
    } else {
      AQjmsOracleDebug.trace(5, "AQjmsAdtMessage.setSystemProperty", "name does not start with JMS, returning null");
      return null;
    }
          
    AQjmsOracleDebug.trace(4, "AQjmsAdtMessage.setSystemProperty", "exit");
    return (value);
  }


  /**
   * Set the payload, checking that the message is
   * not in read-only mode.
   */
  private void setPayload(Object p)
    throws JMSException
  {
    // clearBody is the only method here that switches the access mode back to writable.
    if (isBodyReadOnly())                           // If message in read-only mode
      AQjmsError.throwMsgNotWriteableEx(163);
    else                                            // Write out the payload
      adt_payload = p;
  }

  /**
  * Set the AdtMessage payload to classes that implement
  * <CODE>oracle.sql.CustomDatum.</CODE> In Oracle, these classes
  * are produced by JPublisher and represent ADTs. Internally,
  * <CODE>oracle.sql.STRUCT</CODE> is used to carry the ADT
  * over the wire, but JPublisher classes are much easier to write
  * and maintain.
  *
  * @param p the CustomDatum object
  *
  * @exception JMSException  Invalid operation, message body in read only mode
  *
  * @see oracle.jms.AdtMessage
  * @see oracle.sql.CustomDatum
  */
  public void setAdtPayload(CustomDatum p)
    throws JMSException
  {
    setPayload(p);
  }

  /**
  * Set the AdtMessage payload to classes that implement
  * <CODE>oracle.sql.ORAData.</CODE> In Oracle, these classes
  * are produced by JPublisher and represent ADTs. Internally,
  * <CODE>oracle.sql.STRUCT</CODE> is used to carry the ADT
  * over the wire, but JPublisher classes are much easier to write
  * and maintain.
  *
  * @param p the ORAData object
  *
  * @exception JMSException  Invalid operation, message body in read only mode
  *
  * @see oracle.jms.AdtMessage
  * @see oracle.sql.ORAData
  */
  public void setAdtPayload(ORAData p)
    throws JMSException
  {
    setPayload(p);
  }

  /**
  * Gets the AdtMessage payload. JPublisher classes implement
  * <CODE>oracle.sql.ORAData</CODE> and <CODE>oracle.sql.CustomDatum</CODE>
  * and represent Oracle Object Types.
  *
  * <TABLE BORDER CELLPADDING=3>
  * <CAPTION>Applicable Oracle Types</CAPTION>
  * <TR ALIGN="CENTER" VALIGN=MIDDLE>
  * <TH><B>Type</B></TH>
  * <TH><B>Example</B></TH>
  *
  * <TR VALIGN=TOP>
  * <TD> <B>Oracle Object Types</B> </TD>
  * <TD> SELECT OBJECT_VALUE FROM EMP_TABLE </TD>
  * </TABLE>
  *
  * @return the adt_message as an Object
  *
  * @see oracle.jms.AdtMessage
  * @see oracle.sql.ORAData
  * @see oracle.sql.CustomDatum
  */
  public Object getAdtPayload()
    throws JMSException
  {
        // Returns the stored reference itself, typed as whichever CustomDatum or ORAData was last
        // set, or null after clearBody.
        return adt_payload;
  }
}
