package oracle.jms;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import oracle.jdbc.util.RepConversion;

/**
 * AQjmsMessage is the base of every Oracle JMS message and is itself the
 * message without a body (a header-only message).
 *
 * <P>Where the data lives:
 * <UL>
 * <LI>JMSType, JMSReplyTo and the JMSX properties JMSXUserID, JMSXAppID,
 *     JMSXGroupID and JMSXGroupSeq are attributes of the header extension
 *     (SYS.AQ$_JMS_HEADER) that the message carries to the database.</LI>
 * <LI>The other header fields, the delivery data (attempts, state, receive
 *     time, original message id) and the Oracle properties JMS_OracleExcpQ
 *     and JMS_OracleDelay are fields of this class; they travel as enqueue
 *     and dequeue parameters.</LI>
 * <LI>User properties (and the provider's own JMS_Oracle* markers) are kept
 *     in a Hashtable of Boolean, Byte, Short, Integer, Long, Float, Double
 *     and String values and travel as the header's SYS.AQ$_JMS_USERPROPARRAY:
 *     a String is a STRING_PROPERTY with str_value, every other type a
 *     NUMBER_PROPERTY with num_value (a boolean as 1 or 0); java_type keeps
 *     the JMS type (AQjmsConstants.BOOLEAN .. STRING).</LI>
 * </UL>
 *
 * <P>A JMSReplyTo that is an AQjmsDestination is carried as an agent with
 * the reserved name <code>JMSReplyTo</code> whose address holds the
 * destination as "type;payload type;secure;owner;name;queue table;adt type".
 */
public class AQjmsMessage implements Message
{
  /* the header extension (null for ADT messages) */
  AQjmsMessageHeaderExt header_ext;

  /* body access: AQjmsConstants.READONLY, WRITEONLY or READWRITE */
  int access_mode;

  /* header fields */
  byte[] message_id;
  Date enqueue_time;
  Destination msg_dest;
  int del_mode;
  String corr_id;
  boolean redelivered;
  long expiration;
  int priority;

  /* user properties, name -> value */
  Hashtable msg_properties;
  boolean prop_read_only;

  /* delivery data and Oracle properties */
  long recv_time;
  String excp_queue;
  int msg_delay;
  byte[] orig_msg_id;
  int attempts;
  int msg_state;
  AQjmsAgent sender_id;
  AQjmsSignature signature;

  boolean header_only;
  boolean jms_body;
  AQjmsSession jms_sess;

  /**
   * The JMSX properties this provider supports (the keys).
   */
  static Hashtable m_systemProperties = new Hashtable();

  /* every property name handled by getSystemProperty */
  private static final String[] SYSTEM_PROPERTIES =
  {
    "JMSXUserID", "JMSXAppID", "JMSXDeliveryCount", "JMSXGroupID",
    "JMSXGroupSeq", "JMSXRecvTimestamp", "JMSXState", "JMS_OracleExcpQ",
    "JMS_OracleDelay", "JMS_OracleOriginalMessageID"
  };

  /* agent name that marks a JMSReplyTo destination */
  private static final String REPLYTO_AGENT = "JMSReplyTo";

  /**
   * Only the JMSX names are registered as supported. The JMS_Oracle* names are answered by
   * getSystemProperty but are not JMSX properties.
   */
  static
  {
    for (int i = 0; i < SYSTEM_PROPERTIES.length; i++)
    {
      if (SYSTEM_PROPERTIES[i].startsWith("JMSX"))
        m_systemProperties.put(SYSTEM_PROPERTIES[i], SYSTEM_PROPERTIES[i]);
    }
  }

  /**
   * Create a message; jms_body is true for the JMS message types and
   * false for ADT messages.
   */
  AQjmsMessage(boolean jms_body) throws JMSException
  {
    this.jms_body = jms_body;
    // ADT messages get neither a header extension nor a property table. setProperty creates the
    // table on first use, and the getters that read the header extension return null for them.
    if (jms_body)
    {
      header_ext = new AQjmsMessageHeaderExt();
      msg_properties = new Hashtable();
    }
    del_mode = AQjmsConstants.PERSISTENT;
    priority = AQjmsConstants.DEFAULT_PRIORITY;
    access_mode = AQjmsConstants.READWRITE;
  }

  /**
   * Create a message in a session (the session is acknowledged through).
   */
  AQjmsMessage(AQjmsSession session, boolean jms_body) throws JMSException
  {
    this(jms_body);
    jms_sess = session;
  }

  /**
   * Create a message without body carrying the header, the properties and
   * the delivery data of another message.
   */
  AQjmsMessage(AQjmsMessage msg) throws JMSException
  {
    jms_sess = msg.jms_sess;
    jms_body = msg.jms_body;
    // The header extension and the property table are shared, not copied. A property or JMSX value
    // set through either message shows in the other.
    header_ext = msg.header_ext;
    access_mode = msg.access_mode;
    message_id = msg.message_id;
    enqueue_time = msg.enqueue_time;
    msg_dest = msg.msg_dest;
    del_mode = msg.del_mode;
    corr_id = msg.corr_id;
    redelivered = msg.redelivered;
    expiration = msg.expiration;
    priority = msg.priority;
    msg_properties = msg.msg_properties;
    prop_read_only = msg.prop_read_only;
    recv_time = msg.recv_time;
    excp_queue = msg.excp_queue;
    msg_delay = msg.msg_delay;
    orig_msg_id = msg.orig_msg_id;
    attempts = msg.attempts;
    msg_state = msg.msg_state;
    sender_id = msg.sender_id;
    signature = msg.signature;
    header_only = msg.header_only;
  }

  //------------------------------------------------------------------------
  // Header fields
  //------------------------------------------------------------------------

  /**
   * Get the message id: "ID:" followed by the AQ message id in hex.
   */
  public String getJMSMessageID() throws JMSException
  {
    if (message_id == null)
      return null;
    // JMS requires provider message ids to start with "ID:".
    return "ID:" + RepConversion.bArray2String(message_id);
  }

  /**
   * Set the message id from its "ID:hex" form; other ids leave no AQ
   * message id.
   */
  public void setJMSMessageID(String id) throws JMSException
  {
    // Cleared first, so an id rejected below leaves no AQ id rather than the previous one.
    message_id = null;
    if (id == null || !id.startsWith("ID:"))
      return;
    String hex = id.substring(3);
    // Only a non-empty, even count of hex digits is kept, so the digits pair into whole bytes.
    // "ID:0A1B" passes; "ID:ABC" or "ID:" leaves the id null.
    if (hex.length() == 0 || hex.length() % 2 != 0)
      return;
    for (int i = 0; i < hex.length(); i++)
    {
      if (Character.digit(hex.charAt(i), 16) < 0)
        return;
    }
    message_id = RepConversion.nibbles2bArray(hex.getBytes());
  }

  void setJMSMessageID(byte[] id)
  {
    message_id = id;
  }

  byte[] getJMSMessageIDAsBytes()
  {
    return message_id;
  }

  public long getJMSTimestamp() throws JMSException
  {
    // A message never enqueued has no time and reports 0.
    if (enqueue_time == null)
      return 0;
    return enqueue_time.getTime();
  }

  public void setJMSTimestamp(long timestamp) throws JMSException
  {
    enqueue_time = new Date(timestamp);
  }

  public byte[] getJMSCorrelationIDAsBytes() throws JMSException
  {
    // ISO-8859-1 maps each byte 0 to 255 to one char and back, so a byte id survives the round
    // trip unchanged. A String id with chars above U+00FF loses them, because getBytes puts '?' in
    // their place.
    return (corr_id == null) ? null : corr_id.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationID)
    throws JMSException
  {
    corr_id = (correlationID == null) ? null :
      new String(correlationID, StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationID(String correlationID) throws JMSException
  {
    corr_id = correlationID;
  }

  public String getJMSCorrelationID() throws JMSException
  {
    return corr_id;
  }

  /**
   * Get the reply-to destination: an AQjmsAgent, or the AQjmsDestination
   * carried by an agent named JMSReplyTo. The blank agent the producer
   * sends when there is no reply-to reads as null.
   */
  public Destination getJMSReplyTo() throws JMSException
  {
    if (header_ext == null)
      return null;
    try
    {
      AQjmsAgent agent = header_ext.getReplyto();
      if (agent == null)
        return null;
      String name = agent.getName();
      if (name == null || name.trim().length() == 0)
        return null;
      // Any other name is an ordinary agent and is the reply-to itself.
      if (!name.equals(REPLYTO_AGENT))
        return agent;

      // Parses the address written by setJMSReplyTo: 0 type, 1 payload type, 2 secure flag, 3
      // owner, 4 name, 5 queue table, 6 ADT type. Fewer than six ';' gives null.
      String[] f = split(agent.getAddress(), 7);
      if (f == null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsMessage.getJMSReplyTo",
                               "invalid address: " + agent.getAddress());
        AQjmsError.throwEx(147);
      }
      // Empty owner and ADT type go back to null, undoing the "" that setJMSReplyTo writes for
      // null. Only "1" means secure.
      return new AQjmsDestination((f[3].length() == 0) ? null : f[3], f[4],
                                  Integer.parseInt(f[0]),
                                  Integer.parseInt(f[1]),
                                  (f[6].length() == 0) ? null : f[6],
                                  f[5], f[2].equals("1"));
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
    catch (NumberFormatException ex)
    {
      // A type or payload type field that is not an integer makes the address as invalid as a
      // short one.
      AQjmsError.throwEx(147);
    }
    return null;
  }

  /**
   * Set the reply-to destination: an AQjmsAgent (not named JMSReplyTo) or
   * an AQjmsDestination.
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException
  {
    AQjmsAgent agent = null;

    try
    {
      if (replyTo instanceof AQjmsAgent)
      {
        agent = (AQjmsAgent) replyTo;
        // getJMSReplyTo would read an agent with the reserved name back as an encoded destination,
        // so such an agent is refused.
        if (REPLYTO_AGENT.equals(agent.getName()))
          AQjmsError.throwEx(147);
      }
      else if (replyTo instanceof AQjmsDestination)
      {
        AQjmsDestination d = (AQjmsDestination) replyTo;
        String owner = d.getQueueOwner();
        String adt = d.getAdtType();
        // A null owner or ADT type is written as an empty field. For example, a non-secure queue
        // Q1 in table QT1 with neither ends in ";0;;Q1;QT1;".
        String address = (d.isTopic() ? AQjmsConstants.TOPIC : AQjmsConstants.QUEUE)
          + ";" + d.getPloadType()
          + ";" + (d.isSecure() ? "1" : "0")
          + ";" + ((owner == null) ? "" : owner)
          + ";" + (d.isTopic() ? d.getTopicName() : d.getQueueName())
          + ";" + d.getQueueTableName()
          + ";" + ((adt == null) ? "" : adt);
        agent = new AQjmsAgent(REPLYTO_AGENT, address, 0);
      }
      else if (replyTo != null)
      {
        AQjmsOracleDebug.trace(3, "AQjmsMessage.setJMSReplyTo",
                               "invalid destination type");
        AQjmsError.throwEx(147);
      }
      // A null replyTo leaves agent null, which clears the reply-to.
      header_ext.setReplyto(agent);
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  public Destination getJMSDestination() throws JMSException
  {
    return msg_dest;
  }

  public void setJMSDestination(Destination destination) throws JMSException
  {
    msg_dest = destination;
  }

  public int getJMSDeliveryMode() throws JMSException
  {
    return del_mode;
  }

  public void setJMSDeliveryMode(int deliveryMode) throws JMSException
  {
    del_mode = deliveryMode;
  }

  public boolean getJMSRedelivered() throws JMSException
  {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered) throws JMSException
  {
    this.redelivered = redelivered;
  }

  public String getJMSType() throws JMSException
  {
    if (header_ext == null)
      return null;
    try
    {
      return header_ext.getType();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  public void setJMSType(String type) throws JMSException
  {
    try
    {
      header_ext.setType(type);
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  public long getJMSExpiration() throws JMSException
  {
    return expiration;
  }

  public void setJMSExpiration(long expiration) throws JMSException
  {
    this.expiration = expiration;
  }

  public int getJMSPriority() throws JMSException
  {
    return priority;
  }

  public void setJMSPriority(int priority) throws JMSException
  {
    this.priority = priority;
  }

  //------------------------------------------------------------------------
  // Properties
  //------------------------------------------------------------------------

  /**
   * Clear the properties (user properties, the client-set JMSX properties
   * and the Oracle properties) and make them writeable.
   */
  public void clearProperties() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.clearProperties", "entry");
    // An ADT message keeps its null table. The others get a fresh table instead of having the old
    // one emptied, so a table shared with a copied message is left intact.
    if (msg_properties != null)
      msg_properties = new Hashtable();
    excp_queue = null;
    msg_delay = 0;
    prop_read_only = false;
    try
    {
      if (header_ext != null)
      {
        // JMSXUserID is set by the provider and is kept. setProperties(null) also drops any
        // property array held in the header extension.
        header_ext.setAppid(null);
        header_ext.setGroupid(null);
        header_ext.setGroupseq(null);
        header_ext.setProperties(null);
      }
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsMessage.clearProperties", ex);
      throw new AQjmsException(ex);
    }
  }

  public boolean propertyExists(String name) throws JMSException
  {
    return getPropertyValue(name) != null;
  }

  public boolean getBooleanProperty(String name) throws JMSException
  {
    return toBoolean(getPropertyValue(name));
  }

  public byte getByteProperty(String name) throws JMSException
  {
    return toByte(getPropertyValue(name));
  }

  public short getShortProperty(String name) throws JMSException
  {
    return toShort(getPropertyValue(name));
  }

  public int getIntProperty(String name) throws JMSException
  {
    return toInt(getPropertyValue(name));
  }

  public long getLongProperty(String name) throws JMSException
  {
    return toLong(getPropertyValue(name));
  }

  public float getFloatProperty(String name) throws JMSException
  {
    return toFloat(getPropertyValue(name));
  }

  public double getDoubleProperty(String name) throws JMSException
  {
    return toDouble(getPropertyValue(name));
  }

  public String getStringProperty(String name) throws JMSException
  {
    Object v = getPropertyValue(name);

    return (v == null) ? null : v.toString();
  }

  public Object getObjectProperty(String name) throws JMSException
  {
    return getPropertyValue(name);
  }

  /**
   * The names of the user properties and of the system properties that
   * have a value (JMS_OracleDelay when it is not 0).
   */
  public Enumeration getPropertyNames() throws JMSException
  {
    Hashtable names = new Hashtable();

    if (msg_properties != null)
    {
      for (Enumeration e = msg_properties.keys(); e.hasMoreElements(); )
      {
        Object name = e.nextElement();
        names.put(name, name);
      }
    }
    for (int i = 0; i < SYSTEM_PROPERTIES.length; i++)
    {
      // getPropertyValue returns an Integer for JMS_OracleDelay even when it is 0, so it is
      // filtered out here. The delivery properties appear only on received messages. A name found
      // both in the table and among the system names is listed once.
      if (getPropertyValue(SYSTEM_PROPERTIES[i]) != null
          && !(SYSTEM_PROPERTIES[i].equals("JMS_OracleDelay") && msg_delay == 0))
        names.put(SYSTEM_PROPERTIES[i], SYSTEM_PROPERTIES[i]);
    }
    return names.keys();
  }

  public void setBooleanProperty(String name, boolean value)
    throws JMSException
  {
    setProperty(name, new Boolean(value));
  }

  public void setByteProperty(String name, byte value) throws JMSException
  {
    setProperty(name, new Byte(value));
  }

  public void setShortProperty(String name, short value) throws JMSException
  {
    setProperty(name, new Short(value));
  }

  public void setIntProperty(String name, int value) throws JMSException
  {
    setProperty(name, new Integer(value));
  }

  public void setLongProperty(String name, long value) throws JMSException
  {
    setProperty(name, new Long(value));
  }

  public void setFloatProperty(String name, float value) throws JMSException
  {
    setProperty(name, new Float(value));
  }

  public void setDoubleProperty(String name, double value)
    throws JMSException
  {
    setProperty(name, new Double(value));
  }

  public void setStringProperty(String name, String value)
    throws JMSException
  {
    setProperty(name, value);
  }

  public void setObjectProperty(String name, Object value)
    throws JMSException
  {
    // Checked before the type, so a read-only message reports JMS-163 even for a bad value. Null
    // is not one of the allowed types and gets JMS-119.
    if (prop_read_only)
      AQjmsError.throwMsgNotWriteableEx(163);
    if (!(value instanceof String || value instanceof Boolean
          || value instanceof Byte || value instanceof Short
          || value instanceof Integer || value instanceof Long
          || value instanceof Float || value instanceof Double))
      AQjmsError.throwMsgFormatEx(119, null);
    setProperty(name, value);
  }

  /**
   * Store a property: a JMS* name is a system property, any other a user
   * property.
   */
  private void setProperty(String name, Object value) throws JMSException
  {
    if (prop_read_only)
      AQjmsError.throwMsgNotWriteableEx(163);

    // Only String values have a length to check. Both branches check the name, so a null or empty
    // name meets JMS-139 before name.startsWith below.
    if (value instanceof String)
      checkPropertyValue(name, (String) value);
    else
      checkPropertyName(name);

    // Every JMS* name goes to setSystemProperty, which refuses names it does not know with
    // JMS-140. The provider stores its own JMS_Oracle* markers through setStringProperty2 instead.
    if (name.startsWith("JMS"))
    {
      try
      {
        setSystemProperty(name, value);
      }
      catch (SQLException ex)
      {
        AQjmsError.throwEx(119, ex);
      }
    }
    else if (value == null)
    {
      // Reached only by setStringProperty with a null value, which removes the property.
      if (msg_properties != null)
        msg_properties.remove(name);
    }
    else
    {
      if (msg_properties == null)
        msg_properties = new Hashtable();
      msg_properties.put(name, value);
    }
  }

  /**
   * The value of a property: a system property or a stored property.
   */
  private Object getPropertyValue(String name) throws JMSException
  {
    Object v = null;

    if (name == null)
    {
      AQjmsError.throwEx(139);
      return null;
    }
    // A JMS* name is tried as a system property first. When that yields null (an unknown name, or
    // no value) the table is searched, which is how the markers stored by setStringProperty2 are
    // read back.
    if (name.startsWith("JMS"))
    {
      try
      {
        v = getSystemProperty(name);
      }
      catch (SQLException ex)
      {
        throw new AQjmsException(ex);
      }
    }
    if (v == null && msg_properties != null)
      v = msg_properties.get(name);
    return v;
  }

  /**
   * Set a system property. JMSXAppID, JMSXGroupID, JMSXGroupSeq,
   * JMS_OracleExcpQ and JMS_OracleDelay are set by the client; the others
   * are set by the provider.
   */
  void setSystemProperty(String name, Object value)
    throws JMSException, SQLException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.setSystemProperty", name);

    if (name.equals("JMSXAppID") || name.equals("JMSXGroupID"))
    {
      if (value != null && !(value instanceof String))
        AQjmsError.throwEx(153);
      if (name.equals("JMSXAppID"))
        header_ext.setAppid((String) value);
      else
        header_ext.setGroupid((String) value);
    }
    else if (name.equals("JMSXGroupSeq"))
    {
      // Unlike JMSXAppID and JMSXGroupID, null is refused here and only an Integer will do. For
      // example, setLongProperty("JMSXGroupSeq", 1) fails with JMS-153.
      if (!(value instanceof Integer))
        AQjmsError.throwEx(153);
      header_ext.setGroupseq((Integer) value);
    }
    else if (name.equals("JMS_OracleExcpQ"))
    {
      if (value != null && !(value instanceof String))
        AQjmsError.throwEx(153);
      excp_queue = (String) value;
    }
    else if (name.equals("JMS_OracleDelay"))
    {
      // Same rule as JMSXGroupSeq: the delay cannot be cleared with null. Setting 0 hides it from
      // getPropertyNames.
      if (!(value instanceof Integer))
        AQjmsError.throwEx(153);
      msg_delay = ((Integer) value).intValue();
    }
    else if (name.equals("JMSXUserID") || name.equals("JMSXDeliveryCount")
             || name.equals("JMSXRecvTimestamp") || name.equals("JMSXState")
             || name.equals("JMS_OracleOriginalMessageID"))
    {
      // These properties are set by the provider and can be read but not written. JMS-110 names
      // the property.
      AQjmsError.throwEx(110, name);
    }
    else if (name.equals("JMSXProducerTXID")
             || name.equals("JMSXConsumerTXID"))
    {
      // The transaction id properties get their own error rather than JMS-140.
      AQjmsError.throwEx(150);
    }
    else
    {
      AQjmsOracleDebug.trace(3, "AQjmsMessage.setSystemProperty",
                             "invalid system property " + name);
      AQjmsError.throwEx(140);
    }
  }

  /**
   * Get a system property; null when the name is none or it has no value.
   * The delivery properties have values on received messages.
   */
  Object getSystemProperty(String name) throws SQLException
  {
    // A receive time of 0 marks a message that was never received, and the delivery properties
    // below then read as null.
    boolean received = (recv_time != 0);

    // The delivery count is attempts plus one, so attempts 2 reads as 3. JMS_OracleDelay always
    // yields an Integer, so propertyExists is true for it even with no delay set. The original id
    // has the same "ID:hex" form as getJMSMessageID.
    if (name.equals("JMSXUserID"))
      return (header_ext == null) ? null : header_ext.getUserid();
    else if (name.equals("JMSXAppID"))
      return (header_ext == null) ? null : header_ext.getAppid();
    else if (name.equals("JMSXGroupID"))
      return (header_ext == null) ? null : header_ext.getGroupid();
    else if (name.equals("JMSXGroupSeq"))
      return (header_ext == null) ? null : header_ext.getGroupseq();
    else if (name.equals("JMSXDeliveryCount"))
      return received ? new Integer(attempts + 1) : null;
    else if (name.equals("JMSXRecvTimestamp"))
      return received ? new Long(recv_time) : null;
    else if (name.equals("JMSXState"))
      return received ? new Integer(msg_state) : null;
    else if (name.equals("JMS_OracleExcpQ"))
      return excp_queue;
    else if (name.equals("JMS_OracleDelay"))
      return new Integer(msg_delay);
    else if (name.equals("JMS_OracleOriginalMessageID"))
      return (orig_msg_id == null) ? null :
        "ID:" + RepConversion.bArray2String(orig_msg_id);
    return null;
  }

  /**
   * Store a string property without the read-only and system-name checks
   * (the provider's own JMS_Oracle* markers).
   */
  void setStringProperty2(String name, String value) throws JMSException
  {
    // No read-only, name or length check is made here, so markers can be added to a received
    // message. A null value removes the name.
    if (msg_properties == null)
      msg_properties = new Hashtable();
    if (value == null)
      msg_properties.remove(name);
    else
      msg_properties.put(name, value);
  }

  /**
   * Check a property name: JMS-139 when missing, JMS-148 when too long.
   */
  void checkPropertyName(String name) throws JMSException
  {
    if (name == null || name.length() == 0)
      AQjmsError.throwEx(139);
    if (name.length() > AQjmsConstants.MAX_PROP_NAME_SIZE)
      AQjmsError.throwEx(148);
  }

  /**
   * Check a string property: its name, and JMS-165 when the value is too
   * long.
   */
  void checkPropertyValue(String name, String value) throws JMSException
  {
    checkPropertyName(name);
    // A null value passes; only its name is checked.
    if (value != null && value.length() > AQjmsConstants.MAX_PROP_STR_VAL)
      AQjmsError.throwEx(165);
  }

  AQjmsMessageHeaderExt getMessageHeaderExt()
  {
    return header_ext;
  }

  Hashtable getPropertiesHashtable()
  {
    return msg_properties;
  }

  void setPropertiesHashtable(Hashtable properties)
  {
    msg_properties = properties;
  }

  //------------------------------------------------------------------------
  // Acknowledgement and body
  //------------------------------------------------------------------------

  /**
   * Acknowledge the messages of the session: in a CLIENT_ACKNOWLEDGE
   * session this commits the receives of the session's database
   * connection; otherwise it does nothing.
   */
  public void acknowledge() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "entry");
    // Transacted sessions, other acknowledge modes and messages made outside a session return
    // without committing.
    if (jms_sess == null || jms_sess.getTransacted()
        || jms_sess.getAckMode() != Session.CLIENT_ACKNOWLEDGE)
      return;
    try
    {
      // The commit covers every uncommitted receive on the session's connection, not only this
      // message.
      jms_sess.getDBConnection().commit();
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsMessage.acknowledge", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * A message without body has nothing to clear; the message becomes
   * writeable.
   */
  public void clearBody() throws JMSException
  {
    setAccessMode(AQjmsConstants.READWRITE);
    setPropReadOnly(false);
  }

  boolean isBodyReadOnly()
  {
    return access_mode == AQjmsConstants.READONLY;
  }

  boolean isPropReadOnly()
  {
    return prop_read_only;
  }

  void setAccessMode(int mode) throws JMSException
  {
    // The range check relies on READONLY and READWRITE being the lowest and highest of the three
    // mode values.
    if (mode < AQjmsConstants.READONLY || mode > AQjmsConstants.READWRITE)
      AQjmsError.throwEx(152);
    access_mode = mode;
  }

  void setPropReadOnly(boolean read_only)
  {
    prop_read_only = read_only;
  }

  boolean isHeaderOnly()
  {
    return header_only;
  }

  void setHeaderOnly()
  {
    header_only = true;
  }

  boolean isJMSBody()
  {
    return jms_body;
  }

  //------------------------------------------------------------------------
  // Delivery data
  //------------------------------------------------------------------------

  int getDelay()
  {
    return msg_delay;
  }

  void setDelay(int delay)
  {
    msg_delay = delay;
  }

  String getExceptionQueue()
  {
    return excp_queue;
  }

  void setExceptionQueue(String queue)
  {
    excp_queue = queue;
  }

  AQjmsSignature getSignature()
  {
    return signature;
  }

  void setSignature(AQjmsSignature signature)
  {
    this.signature = signature;
  }

  AQjmsAgent getSenderID()
  {
    return sender_id;
  }

  void setSenderID(AQjmsAgent sender)
  {
    sender_id = sender;
  }

  int getAttempts()
  {
    return attempts;
  }

  void setAttempts(int attempts)
  {
    this.attempts = attempts;
  }

  void setMessageState(int state)
  {
    msg_state = state;
  }

  void setOriginalMessageId(byte[] id)
  {
    orig_msg_id = id;
  }

  void setReceiveTime(long time)
  {
    recv_time = time;
  }

  //------------------------------------------------------------------------
  // Static helpers
  //------------------------------------------------------------------------

  /*
   * The JMS conversions of a property or stream message value (null reads
   * as a null String), JMS-117 where the type does not convert.
   */
  static boolean toBoolean(Object v) throws JMSException
  {
    // An absent property arrives as a null String. Boolean.valueOf(null) is false, so
    // getBooleanProperty gives false, while the numeric parsers below throw NumberFormatException
    // for null. Only "true", in any case, gives true; "yes" is false.
    if (v == null || v instanceof String)
      return Boolean.valueOf((String) v).booleanValue();
    if (v instanceof Boolean)
      return ((Boolean) v).booleanValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return false;
  }

  static byte toByte(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Byte.parseByte((String) v);
    if (v instanceof Byte)
      return ((Byte) v).byteValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  static short toShort(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Short.parseShort((String) v);
    // Only widening conversions are allowed: Byte to Short, Integer and Long, and Float to Double.
    // An Integer asked for as a float gets JMS-117.
    if (v instanceof Byte || v instanceof Short)
      return ((Number) v).shortValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  static int toInt(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Integer.parseInt((String) v);
    if (v instanceof Byte || v instanceof Short || v instanceof Integer)
      return ((Number) v).intValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  static long toLong(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Long.parseLong((String) v);
    if (v instanceof Byte || v instanceof Short || v instanceof Integer
        || v instanceof Long)
      return ((Number) v).longValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  static float toFloat(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Float.parseFloat((String) v);
    if (v instanceof Float)
      return ((Float) v).floatValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  static double toDouble(Object v) throws JMSException
  {
    if (v == null || v instanceof String)
      return Double.parseDouble((String) v);
    if (v instanceof Float || v instanceof Double)
      return ((Number) v).doubleValue();
    AQjmsError.throwMsgFormatEx(117, null);
    return 0;
  }

  /**
   * Map a JMS priority (9 highest) to an AQ priority (0 first) and back.
   */
  static int toJMSPriority(int priority)
  {
    // Inside the range p becomes MAX_JMS_PRIORITY - p, so 2 becomes 7 when the range is 0 to 9.
    // Values outside the range clamp to the far end.
    if (priority < AQjmsConstants.MIN_JMS_PRIORITY)
      return AQjmsConstants.MAX_JMS_PRIORITY;
    if (priority > AQjmsConstants.MAX_JMS_PRIORITY)
      return AQjmsConstants.MIN_JMS_PRIORITY;
    return AQjmsConstants.MAX_JMS_PRIORITY - priority;
  }

  /**
   * Hex text of a byte array; null for null.
   */
  static String ByteArraytoString(byte[] bytes)
  {
    if (bytes == null)
      return null;
    return RepConversion.bArray2String(bytes);
  }

  /**
   * Build the SYS.AQ$_JMS_USERPROPARRAY of a property table.
   */
  static AQjmsPropertyList convertHashtableToPropertyList(Hashtable table)
    throws JMSException, SQLException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertHashtableToPropertyList",
                           "entry");
    if (table == null)
      table = new Hashtable();
    // The limit counts the whole table, provider markers included.
    if (table.size() > AQjmsConstants.MAX_PROPERTIES)
      AQjmsError.throwEx(132, Integer.toString(AQjmsConstants.MAX_PROPERTIES));

    AQjmsProperty[] props = new AQjmsProperty[table.size()];
    int i = 0;

    // i advances in the loop header, so props is filled in the table's enumeration order with no
    // gaps.
    for (Enumeration e = table.keys(); e.hasMoreElements(); i++)
    {
      // Keys must be Strings, or the cast throws ClassCastException.
      String name = (String) e.nextElement();
      Object value = table.get(name);
      AQjmsProperty p = new AQjmsProperty();
      int java_type;

      p.setName(name);
      if (value instanceof String)
      {
        p.setType(new Integer(AQjmsConstants.STRING_PROPERTY));
        p.setStrValue((String) value);
        java_type = AQjmsConstants.STRING;
      }
      else
      {
        BigDecimal num = null;

        if (value instanceof Boolean)
        {
          // A boolean becomes 1 or 0, and convertPropertyListToHashtable reads any non-zero number
          // back as true.
          num = BigDecimal.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
          java_type = AQjmsConstants.BOOLEAN;
        }
        else if (value instanceof Float || value instanceof Double)
        {
          try
          {
            // Going through toString keeps the short decimal form: 0.1f becomes 0.1, not the long
            // binary expansion that new BigDecimal(double) would give. NaN and the infinities do
            // not parse and raise JMS-119.
            num = new BigDecimal(value.toString());
          }
          catch (NumberFormatException ex)
          {
            AQjmsError.throwEx(119, name);
          }
          java_type = (value instanceof Float) ? AQjmsConstants.FLOAT :
                                                 AQjmsConstants.DOUBLE;
        }
        else
        {
          // Byte, Short, Integer and Long values all fit a long exactly.
          num = BigDecimal.valueOf(((Number) value).longValue());
          if (value instanceof Byte)
            java_type = AQjmsConstants.BYTE;
          else if (value instanceof Short)
            java_type = AQjmsConstants.SHORT;
          else if (value instanceof Integer)
            java_type = AQjmsConstants.INT;
          else
            java_type = AQjmsConstants.LONG;
        }
        p.setType(new Integer(AQjmsConstants.NUMBER_PROPERTY));
        p.setNumValue(num);
      }
      p.setJavaType(new Integer(java_type));
      props[i] = p;
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertHashtableToPropertyList",
                           "exit");
    return new AQjmsPropertyList(props);
  }

  /**
   * Build the property table of a received SYS.AQ$_JMS_USERPROPARRAY.
   */
  static Hashtable convertPropertyListToHashtable(AQjmsPropertyList list)
    throws JMSException, SQLException
  {
    Hashtable table = new Hashtable();

    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable",
                           "entry");
    if (list == null)
      return table;

    AQjmsProperty[] props = list.getArray();

    for (int i = 0; props != null && i < props.length; i++)
    {
      AQjmsProperty p = props[i];
      if (p == null || p.getName() == null)
        continue;

      String str = p.getStrValue();
      BigDecimal num = p.getNumValue();
      Integer type = p.getType();
      Integer java_type = p.getJavaType();
      // A missing java_type reads as 0. A number whose java_type matches none of the branches
      // falls to the last two branches and is typed from its value. 2.50 strips to 2.5 (scale 1)
      // and gives a Double. 1E+2 strips to scale -2 and gives Long 100. 2^63 needs 64 bits and
      // gives a Double.
      int jt = (java_type == null) ? 0 : java_type.intValue();
      Object value = null;

      // A string entry, or an entry with no number at all, takes str_value. The integral
      // conversions below narrow silently: 300 stored with java type BYTE reads back as 44.
      if (jt == AQjmsConstants.STRING || num == null
          || (type != null && type.intValue() == AQjmsConstants.STRING_PROPERTY))
        value = str;
      else if (jt == AQjmsConstants.BOOLEAN)
        value = new Boolean(num.signum() != 0);
      else if (jt == AQjmsConstants.BYTE)
        value = new Byte(num.byteValue());
      else if (jt == AQjmsConstants.SHORT)
        value = new Short(num.shortValue());
      else if (jt == AQjmsConstants.INT)
        value = new Integer(num.intValue());
      else if (jt == AQjmsConstants.LONG)
        value = new Long(num.longValue());
      else if (jt == AQjmsConstants.FLOAT)
        value = new Float(num.floatValue());
      else if (jt == AQjmsConstants.DOUBLE
               || num.stripTrailingZeros().scale() > 0
               || num.toBigInteger().bitLength() > 63)
        value = new Double(num.doubleValue());
      else
        value = new Long(num.longValue());

      // Null only for a string entry with no str_value; such entries are left out rather than
      // stored as null.
      if (value != null)
        table.put(p.getName(), value);
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable",
                           "exit");
    return table;
  }

  /* split s at ';' into exactly n fields, or null */
  private static String[] split(String s, int n)
  {
    if (s == null)
      return null;

    String[] f = new String[n];
    int start = 0;

    // Only n - 1 separators are searched for, and the last field takes the rest, ';' included.
    // "a;;b" split into 3 gives "a", "" and "b"; split into 4 it gives null.
    for (int i = 0; i < n - 1; i++)
    {
      int end = s.indexOf(';', start);
      if (end < 0)
        return null;
      f[i] = s.substring(start, end);
      start = end + 1;
    }
    f[n - 1] = s.substring(start);
    return f;
  }
}
