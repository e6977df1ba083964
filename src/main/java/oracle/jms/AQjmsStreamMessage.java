package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * An AQjmsStreamMessage carries a sequence of typed values (boolean, byte,
 * short, char, int, long, float, double, String, byte[] and null), read
 * back in order with the JMS conversion rules.
 *
 * <P>A new message is write-only; <CODE>reset</CODE> makes it read-only
 * and puts the read position at the first value. A received message is
 * read-only; <CODE>clearBody</CODE> empties it and makes it write-only.
 * A read that fails with a MessageFormatException or NumberFormatException
 * leaves the position on the value.
 *
 * <P>The body is sent as SYS.AQ$_JMS_STREAM_MESSAGE (bytes_raw up to 2000
 * bytes, else bytes_lob). Each value is encoded as a type tag byte followed
 * by its java.io.DataOutput encoding; a String or byte[] as an int length
 * and the UTF-8 or raw bytes.
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  AQjmsStreamMessage_C stream_msg_cont;

  /* the values of the body */
  Vector stream_items;

  /* the value to read next, and how much of a byte[] value was read (-1:
     none) */
  int read_pos;
  int bytes_read;

  /* type tags of the encoded body */
  private static final int T_NULL = 0;
  private static final int T_BOOLEAN = 1;
  private static final int T_BYTE = 2;
  private static final int T_SHORT = 3;
  private static final int T_CHAR = 4;
  private static final int T_INT = 5;
  private static final int T_LONG = 6;
  private static final int T_FLOAT = 7;
  private static final int T_DOUBLE = 8;
  private static final int T_STRING = 9;
  private static final int T_BYTES = 10;

  /**
   * Create an empty, write-only stream message.
   */
  public AQjmsStreamMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    try
    {
      stream_msg_cont = new AQjmsStreamMessage_C();
      stream_msg_cont.setHeader(header_ext);
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsStreamMessage.<init>", ex);
      throw new AQjmsException(ex);
    }
    // A new message starts empty and write-only, with writable properties.
    clearBody();
  }

  /**
   * Create a read-only stream message from a received container.
   */
  AQjmsStreamMessage(AQjmsSession session,
                     AQjmsStreamMessage_C stream_msg_cont) throws JMSException
  {
    super(session, true);
    try
    {
      this.stream_msg_cont = stream_msg_cont;
      header_ext = stream_msg_cont.getHeader();
      stream_items = decode(AQjmsBytesMessage.readBody(
                              stream_msg_cont.getBytesLen(),
                              stream_msg_cont.getBytesRaw(),
                              stream_msg_cont.getBytesLob()));
      // A received message starts read-only at the first value.
      reset();
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsStreamMessage.<init>", ex);
      throw new AQjmsException(ex);
    }
  }

  public void clearProperties() throws JMSException
  {
    super.clearProperties();
    try
    {
      // Skipped while stream_msg_cont is not yet assigned.
      if (stream_msg_cont != null)
        stream_msg_cont.setHeader(header_ext);
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  /**
   * Empty the body and make it write-only.
   */
  public void clearBody() throws JMSException
  {
    stream_items = new Vector();
    read_pos = 0;
    bytes_read = -1;
    setAccessMode(AQjmsConstants.WRITEONLY);
    setPropReadOnly(false);
  }

  /**
   * Make the body read-only and read it from the first value.
   */
  public void reset() throws JMSException
  {
    read_pos = 0;
    bytes_read = -1;
    setAccessMode(AQjmsConstants.READONLY);
  }

  //------------------------------------------------------------------------
  // Reading
  //------------------------------------------------------------------------

  public boolean readBoolean() throws JMSException
  {
    // The value is converted before read_pos moves, so a failed conversion leaves the position on
    // it.
    boolean r = toBoolean(next());

    read_pos++;
    return r;
  }

  public byte readByte() throws JMSException
  {
    byte r = toByte(next());

    read_pos++;
    return r;
  }

  public short readShort() throws JMSException
  {
    short r = toShort(next());

    read_pos++;
    return r;
  }

  public char readChar() throws JMSException
  {
    Object v = next();

    // Only a Character reads as char; null raises NullPointerException rather than a format error.
    if (v == null)
      throw new NullPointerException();
    if (!(v instanceof Character))
      AQjmsError.throwMsgFormatEx(117, null);
    read_pos++;
    return ((Character) v).charValue();
  }

  public int readInt() throws JMSException
  {
    int r = toInt(next());

    read_pos++;
    return r;
  }

  public long readLong() throws JMSException
  {
    long r = toLong(next());

    read_pos++;
    return r;
  }

  public float readFloat() throws JMSException
  {
    float r = toFloat(next());

    read_pos++;
    return r;
  }

  public double readDouble() throws JMSException
  {
    double r = toDouble(next());

    read_pos++;
    return r;
  }

  public String readString() throws JMSException
  {
    Object v = next();

    // Every value but a byte[] reads as a string through toString; null stays null.
    if (v instanceof byte[])
      AQjmsError.throwMsgFormatEx(117, null);
    read_pos++;
    return (v == null) ? null : v.toString();
  }

  /**
   * Read a byte[] value in pieces: the number of bytes copied into value,
   * and -1 once the value is read (at once for a null value).
   */
  public int readBytes(byte[] value) throws JMSException
  {
    // bytes_read < 0 marks the first call for this value.
    if (bytes_read < 0)
    {
      Object v = next();

      if (v == null)
      {
        read_pos++;
        return -1;
      }
      if (!(v instanceof byte[]))
        AQjmsError.throwMsgFormatEx(117, null);
      bytes_read = 0;
    }

    // Read directly, since next() refuses while a byte[] value is partly read.
    byte[] field = (byte[]) stream_items.elementAt(read_pos);
    int n = Math.min(field.length - bytes_read, value.length);

    // With an 8-byte value and a 4-byte buffer, calls return 4, 4, then -1; with a 5-byte value, 4
    // then 1, which ends it. An empty value returns 0 and ends; a 0-length buffer returns 0 and
    // stays in the value.
    if (n == 0 && bytes_read > 0)
    {
      bytes_read = -1;
      read_pos++;
      return -1;
    }
    System.arraycopy(field, bytes_read, value, 0, n);
    bytes_read += n;
    if (n < value.length)
    {
      bytes_read = -1;
      read_pos++;
    }
    return n;
  }

  public Object readObject() throws JMSException
  {
    Object v = next();

    read_pos++;
    // A copy, so the caller cannot change the stored value.
    if (v instanceof byte[])
      return ((byte[]) v).clone();
    return v;
  }

  //------------------------------------------------------------------------
  // Writing
  //------------------------------------------------------------------------

  public void writeBoolean(boolean value) throws JMSException
  {
    add(new Boolean(value));
  }

  public void writeByte(byte value) throws JMSException
  {
    add(new Byte(value));
  }

  public void writeShort(short value) throws JMSException
  {
    add(new Short(value));
  }

  public void writeChar(char value) throws JMSException
  {
    add(new Character(value));
  }

  public void writeInt(int value) throws JMSException
  {
    add(new Integer(value));
  }

  public void writeLong(long value) throws JMSException
  {
    add(new Long(value));
  }

  public void writeFloat(float value) throws JMSException
  {
    add(new Float(value));
  }

  public void writeDouble(double value) throws JMSException
  {
    add(new Double(value));
  }

  public void writeString(String value) throws JMSException
  {
    add(value);
  }

  public void writeBytes(byte[] value) throws JMSException
  {
    // Copied at write time, so later changes to the caller's array do not reach the message.
    add((value == null) ? null : value.clone());
  }

  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    // A negative length or a range outside value raises a runtime exception before anything is
    // added.
    byte[] field = new byte[length];

    System.arraycopy(value, offset, field, 0, length);
    add(field);
  }

  /**
   * Write a Boolean, Byte, Short, Character, Integer, Long, Float, Double,
   * String, byte[] or null.
   */
  public void writeObject(Object value) throws JMSException
  {
    // A byte[] goes through writeBytes so it is copied; any other type is refused with JMS-161.
    if (value instanceof byte[])
      writeBytes((byte[]) value);
    else if (value == null || value instanceof Boolean
             || value instanceof Byte || value instanceof Short
             || value instanceof Character || value instanceof Integer
             || value instanceof Long || value instanceof Float
             || value instanceof Double || value instanceof String)
      add(value);
    else
      AQjmsError.throwMsgFormatEx(161, "invalid object type");
  }

  //------------------------------------------------------------------------
  // Body access
  //------------------------------------------------------------------------

  /* append a value, JMS-163 if the body is read-only */
  private void add(Object value) throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    stream_items.addElement(value);
  }

  /* the value to read: JMS-162 unless read-only, JMS-161 in the middle of
     a byte[] value, JMS-160 at the end */
  private Object next() throws JMSException
  {
    // Checks run in this order, and the value is returned without moving read_pos; callers advance
    // it after a successful conversion.
    if (access_mode != AQjmsConstants.READONLY)
      AQjmsError.throwMsgNotReadableEx(162);
    if (bytes_read >= 0)
      AQjmsError.throwMsgFormatEx(161, "byte array partly read");
    if (read_pos >= stream_items.size())
      AQjmsError.throwEOFEx(160);
    return stream_items.elementAt(read_pos);
  }

  /* the body in its encoded form */
  byte[] getBody() throws JMSException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);

    try
    {
      for (int i = 0; i < stream_items.size(); i++)
      {
        Object v = stream_items.elementAt(i);

        // writeInt(7) encodes as 05 00 00 00 07, writeString("ab") as 09 00 00 00 02 61 62, and
        // null as the single byte 00.
        if (v == null)
          out.writeByte(T_NULL);
        else if (v instanceof Boolean)
        {
          out.writeByte(T_BOOLEAN);
          out.writeBoolean(((Boolean) v).booleanValue());
        }
        else if (v instanceof Byte)
        {
          out.writeByte(T_BYTE);
          out.writeByte(((Byte) v).byteValue());
        }
        else if (v instanceof Short)
        {
          out.writeByte(T_SHORT);
          out.writeShort(((Short) v).shortValue());
        }
        else if (v instanceof Character)
        {
          out.writeByte(T_CHAR);
          // A char is written as its two-byte UTF-16 unit.
          out.writeChar(((Character) v).charValue());
        }
        else if (v instanceof Integer)
        {
          out.writeByte(T_INT);
          out.writeInt(((Integer) v).intValue());
        }
        else if (v instanceof Long)
        {
          out.writeByte(T_LONG);
          out.writeLong(((Long) v).longValue());
        }
        else if (v instanceof Float)
        {
          out.writeByte(T_FLOAT);
          out.writeFloat(((Float) v).floatValue());
        }
        else if (v instanceof Double)
        {
          out.writeByte(T_DOUBLE);
          out.writeDouble(((Double) v).doubleValue());
        }
        else
        {
          byte[] b;

          if (v instanceof String)
          {
            out.writeByte(T_STRING);
            // A string is written as UTF-8 after an int length rather than with writeUTF, so it is
            // not held to 65535 bytes.
            b = ((String) v).getBytes("UTF-8");
          }
          else
          {
            out.writeByte(T_BYTES);
            b = (byte[]) v;
          }
          out.writeInt(b.length);
          out.write(b);
        }
      }
      out.flush();
    }
    catch (IOException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsStreamMessage.getBody", ex);
      AQjmsError.throwEx(157, ex.getMessage());
    }
    return bos.toByteArray();
  }

  /* the values of an encoded body */
  static Vector decode(byte[] body) throws JMSException
  {
    Vector items = new Vector();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));

    try
    {
      // available() on a byte array stream is the exact count left, so the loop ends after the
      // last value; an empty body decodes to no values.
      while (in.available() > 0)
      {
        // A tag outside 0-10 fails the whole body with JMS-157, as does a value cut short.
        int tag = in.readByte();

        if (tag == T_NULL)
          items.addElement(null);
        else if (tag == T_BOOLEAN)
          items.addElement(new Boolean(in.readBoolean()));
        else if (tag == T_BYTE)
          items.addElement(new Byte(in.readByte()));
        else if (tag == T_SHORT)
          items.addElement(new Short(in.readShort()));
        else if (tag == T_CHAR)
          items.addElement(new Character(in.readChar()));
        else if (tag == T_INT)
          items.addElement(new Integer(in.readInt()));
        else if (tag == T_LONG)
          items.addElement(new Long(in.readLong()));
        else if (tag == T_FLOAT)
          items.addElement(new Float(in.readFloat()));
        else if (tag == T_DOUBLE)
          items.addElement(new Double(in.readDouble()));
        else if (tag == T_STRING || tag == T_BYTES)
        {
          // The int length written by getBody comes first.
          byte[] b = new byte[in.readInt()];

          in.readFully(b);
          items.addElement((tag == T_STRING) ? new String(b, "UTF-8")
                                             : b);
        }
        else
          throw new IOException("invalid stream message tag " + tag);
      }
    }
    catch (IOException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsStreamMessage.decode", ex);
      AQjmsError.throwEx(157, ex.getMessage());
    }
    return items;
  }

  //------------------------------------------------------------------------
  // Send and receive
  //------------------------------------------------------------------------

  AQjmsStreamMessage_C getStreamMessageCont()
  {
    return stream_msg_cont;
  }

  /**
   * Fill the container: header, length and, up to 2000 bytes, the encoded
   * body.
   */
  void populateStreamMessageContainer() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.populateStreamMessageContainer",
                           "entry");
    try
    {
      byte[] bytes = getBody();
      // The length is always set; the bytes go in the RAW only when they fit.
      int bytes_len = bytes.length;

      stream_msg_cont.setHeader(header_ext);
      stream_msg_cont.setBytesLen(new Integer(bytes_len));
      AQjmsOracleDebug.trace(5, "AQjmsStreamMessage.populateStreamMessageContainer",
                             "bytes_len: " + bytes_len);

      // a body longer than a RAW can hold is written as a blob later
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
        stream_msg_cont.setBytesRaw(null);
      else
      {
        // A body that fits goes only in the RAW, and the lob is cleared.
        stream_msg_cont.setBytesRaw(bytes);
        stream_msg_cont.setBytesLob(null);
      }
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsStreamMessage.populateStreamMessageContainer", ex);
      throw new AQjmsException(ex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsStreamMessage.populateStreamMessageContainer",
                           "exit");
  }

  /**
   * Write an encoded body longer than 2000 bytes into the blob of the
   * enqueued message.
   */
  void write_blob(Connection jdbc_con, String qtable, byte[] msgid,
                  boolean isGenMessage, boolean isAnydataDest)
    throws JMSException
  {
    // The body is encoded again here, so it must not change after the container is populated or
    // the stored length and the blob disagree.
    AQjmsBytesMessage.writeBlob(jdbc_con, qtable, msgid, isAnydataDest,
                                getBody(), AQjmsStreamMessage_C.getFactory(),
                                "AQjmsStreamMessage.write_blob");
  }
}
