package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * An AQjmsBytesMessage carries a stream of uninterpreted bytes, written and
 * read with the java.io.DataOutput/DataInput encodings.
 *
 * <P>A new message is write-only; <CODE>reset</CODE> makes it read-only
 * and puts the read position at the start. A received message is
 * read-only; <CODE>clearBody</CODE> empties it and makes it write-only.
 *
 * <P>The body is sent as SYS.AQ$_JMS_BYTES_MESSAGE: up to 2000 bytes in
 * bytes_raw, a longer body in bytes_lob (written after the enqueue).
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  AQjmsBytesMessage_C bytes_msg_cont;

  /* the body being written (write-only mode) */
  ByteArrayOutputStream bytes_out;
  DataOutputStream data_out;

  /* the body being read (read-only mode) */
  byte[] bytes_body;
  DataInputStream data_in;

  /**
   * Create an empty, write-only bytes message.
   */
  public AQjmsBytesMessage(AQjmsSession session) throws JMSException
  {
    super(session, true);
    try
    {
      bytes_msg_cont = new AQjmsBytesMessage_C();
      bytes_msg_cont.setHeader(header_ext);
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsBytesMessage.<init>", ex);
      throw new AQjmsException(ex);
    }
    startWriting();
  }

  /**
   * Create a read-only bytes message from a received container.
   */
  AQjmsBytesMessage(AQjmsSession session, AQjmsBytesMessage_C bytes_msg_cont)
    throws JMSException
  {
    super(session, true);
    try
    {
      this.bytes_msg_cont = bytes_msg_cont;
      header_ext = bytes_msg_cont.getHeader();
      bytes_body = readBody(bytes_msg_cont.getBytesLen(),
                            bytes_msg_cont.getBytesRaw(),
                            bytes_msg_cont.getBytesLob());
      access_mode = AQjmsConstants.READONLY;
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsBytesMessage.<init>", ex);
      throw new AQjmsException(ex);
    }
  }

  public void clearProperties() throws JMSException
  {
    super.clearProperties();
    try
    {
      if (bytes_msg_cont != null)
        bytes_msg_cont.setHeader(header_ext);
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
    startWriting();
    setPropReadOnly(false);
  }

  /**
   * Make the body read-only and read it from the start.
   */
  public void reset() throws JMSException
  {
    bytes_body = getBody();
    bytes_out = null;
    data_out = null;
    data_in = new DataInputStream(new ByteArrayInputStream(bytes_body));
    access_mode = AQjmsConstants.READONLY;
  }

  public long getBodyLength() throws JMSException
  {
    reader();
    return bytes_body.length;
  }

  //------------------------------------------------------------------------
  // Reading
  //------------------------------------------------------------------------

  public boolean readBoolean() throws JMSException
  {
    return read(1) != 0;
  }

  public byte readByte() throws JMSException
  {
    return (byte) read(1);
  }

  public int readUnsignedByte() throws JMSException
  {
    return (int) read(1);
  }

  public short readShort() throws JMSException
  {
    return (short) read(2);
  }

  public int readUnsignedShort() throws JMSException
  {
    return (int) read(2);
  }

  public char readChar() throws JMSException
  {
    return (char) read(2);
  }

  public int readInt() throws JMSException
  {
    return (int) read(4);
  }

  public long readLong() throws JMSException
  {
    return read(8);
  }

  public float readFloat() throws JMSException
  {
    return Float.intBitsToFloat((int) read(4));
  }

  public double readDouble() throws JMSException
  {
    return Double.longBitsToDouble(read(8));
  }

  public String readUTF() throws JMSException
  {
    try
    {
      return reader().readUTF();
    }
    catch (IOException ex)
    {
      readError(ex);
      return null;
    }
  }

  /**
   * Read up to value.length bytes; -1 at the end of the body.
   */
  public int readBytes(byte[] value) throws JMSException
  {
    return readBytes(value, value.length);
  }

  /**
   * Read up to length bytes; -1 at the end of the body.
   */
  public int readBytes(byte[] value, int length) throws JMSException
  {
    if (length < 0 || length > value.length)
      throw new IndexOutOfBoundsException();
    try
    {
      return reader().read(value, 0, length);
    }
    catch (IOException ex)
    {
      readError(ex);
      return -1;
    }
  }

  //------------------------------------------------------------------------
  // Writing
  //------------------------------------------------------------------------

  public void writeBoolean(boolean value) throws JMSException
  {
    write(value ? 1 : 0, 1);
  }

  public void writeByte(byte value) throws JMSException
  {
    write(value, 1);
  }

  public void writeShort(short value) throws JMSException
  {
    write(value, 2);
  }

  public void writeChar(char value) throws JMSException
  {
    write(value, 2);
  }

  public void writeInt(int value) throws JMSException
  {
    write(value, 4);
  }

  public void writeLong(long value) throws JMSException
  {
    write(value, 8);
  }

  public void writeFloat(float value) throws JMSException
  {
    write(Float.floatToIntBits(value), 4);
  }

  public void writeDouble(double value) throws JMSException
  {
    write(Double.doubleToLongBits(value), 8);
  }

  public void writeUTF(String value) throws JMSException
  {
    try
    {
      writer().writeUTF(value);
    }
    catch (IOException ex)
    {
      AQjmsError.throwEx(157, ex.getMessage());
    }
  }

  public void writeBytes(byte[] value) throws JMSException
  {
    writeBytes(value, 0, value.length);
  }

  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    writer();
    bytes_out.write(value, offset, length);
  }

  /**
   * Write a Boolean, Byte, Short, Character, Integer, Long, Float, Double,
   * String (as UTF) or byte[].
   */
  public void writeObject(Object value) throws JMSException
  {
    if (value == null)
      throw new NullPointerException();
    if (value instanceof Boolean)
      writeBoolean(((Boolean) value).booleanValue());
    else if (value instanceof Byte)
      writeByte(((Byte) value).byteValue());
    else if (value instanceof Short)
      writeShort(((Short) value).shortValue());
    else if (value instanceof Character)
      writeChar(((Character) value).charValue());
    else if (value instanceof Integer)
      writeInt(((Integer) value).intValue());
    else if (value instanceof Long)
      writeLong(((Long) value).longValue());
    else if (value instanceof Float)
      writeFloat(((Float) value).floatValue());
    else if (value instanceof Double)
      writeDouble(((Double) value).doubleValue());
    else if (value instanceof String)
      writeUTF((String) value);
    else if (value instanceof byte[])
      writeBytes((byte[]) value);
    else
      AQjmsError.throwMsgFormatEx(161, "invalid object type");
  }

  //------------------------------------------------------------------------
  // Body access
  //------------------------------------------------------------------------

  /* start an empty write-only body */
  private void startWriting()
  {
    bytes_out = new ByteArrayOutputStream();
    data_out = new DataOutputStream(bytes_out);
    bytes_body = null;
    data_in = null;
    access_mode = AQjmsConstants.WRITEONLY;
  }

  /* the stream to read, JMS-162 unless the body is read-only */
  private DataInputStream reader() throws JMSException
  {
    if (access_mode != AQjmsConstants.READONLY)
      AQjmsError.throwMsgNotReadableEx(162);
    if (data_in == null)
    {
      bytes_body = getBody();
      data_in = new DataInputStream(new ByteArrayInputStream(bytes_body));
    }
    return data_in;
  }

  /* the stream to write, JMS-163 if the body is read-only */
  private DataOutputStream writer() throws JMSException
  {
    if (isBodyReadOnly())
      AQjmsError.throwMsgNotWriteableEx(163);
    return data_out;
  }

  /* the next n bytes of the body as a big-endian number */
  private long read(int n) throws JMSException
  {
    DataInputStream in = reader();
    long value = 0;
    try
    {
      for (int i = 0; i < n; i++)
        value = (value << 8) | in.readUnsignedByte();
    }
    catch (IOException ex)
    {
      readError(ex);
    }
    return value;
  }

  /* value as n big-endian bytes */
  private void write(long value, int n) throws JMSException
  {
    writer();
    for (int i = n - 1; i >= 0; i--)
      bytes_out.write((int) (value >>> (8 * i)));
  }

  /* JMS-160 at the end of the body, JMS-161 for bad UTF, else JMS-157 */
  private void readError(IOException ex) throws JMSException
  {
    AQjmsOracleDebug.traceEx(3, "AQjmsBytesMessage.read", ex);
    if (ex instanceof EOFException)
      AQjmsError.throwEOFEx(160);
    else if (ex instanceof UTFDataFormatException)
      AQjmsError.throwMsgFormatEx(161, ex.getMessage());
    else
      AQjmsError.throwEx(157, ex.getMessage());
  }

  /* the body bytes */
  byte[] getBody()
  {
    return (bytes_out != null) ? bytes_out.toByteArray() : bytes_body;
  }

  //------------------------------------------------------------------------
  // Send and receive
  //------------------------------------------------------------------------

  AQjmsBytesMessage_C getBytesMessageCont()
  {
    return bytes_msg_cont;
  }

  /**
   * Fill the container: header, length and, up to 2000 bytes, the body.
   */
  void populateBytesMessageContainer() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.populateBytesMessageContainer",
                           "entry");
    try
    {
      byte[] bytes = getBody();
      int bytes_len = bytes.length;

      bytes_msg_cont.setHeader(header_ext);
      bytes_msg_cont.setBytesLen(new Integer(bytes_len));
      AQjmsOracleDebug.trace(5, "AQjmsBytesMessage.populateBytesMessageContainer",
                             "bytes_len: " + bytes_len);

      // a body longer than a RAW can hold is written as a blob later
      if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
        bytes_msg_cont.setBytesRaw(null);
      else
      {
        bytes_msg_cont.setBytesRaw(bytes);
        bytes_msg_cont.setBytesLob(null);
      }
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsBytesMessage.populateBytesMessageContainer", ex);
      throw new AQjmsException(ex);
    }
    AQjmsOracleDebug.trace(4, "AQjmsBytesMessage.populateBytesMessageContainer",
                           "exit");
  }

  /**
   * Write a body longer than 2000 bytes into the blob of the enqueued
   * message.
   */
  void write_blob(Connection jdbc_con, String qtable, byte[] msgid,
                  boolean isGenMessage, boolean isAnydataDest)
    throws JMSException
  {
    writeBlob(jdbc_con, qtable, msgid, isAnydataDest, getBody(),
              AQjmsBytesMessage_C.getFactory(), "AQjmsBytesMessage.write_blob");
  }

  /**
   * Put bytes longer than 2000 into the blob of the message msgid of the
   * queue table qtable: the blob of the JMS message in user_data (read
   * with factory), or the one embedded in an ANYDATA. A generic message
   * (SYS.AQ$_JMS_MESSAGE) is only sent through OCI, which is not
   * available here.
   */
  static void writeBlob(Connection jdbc_con, String qtable, byte[] msgid,
                        boolean isAnydataDest, byte[] bytes,
                        ORADataFactory factory, String where)
    throws JMSException
  {
    BLOB bytes_blob = null;
    OracleCallableStatement stmt = null;

    AQjmsOracleDebug.trace(4, where, "entry");
    try
    {
      if (qtable == null)
      {
        AQjmsOracleDebug.trace(1, where, "Internal error - qtable is null");
        AQjmsError.throwEx(122, "qtable is null");
      }

      AQjmsOracleDebug.trace(5, where, "bytes_len: " + bytes.length);
      if (bytes.length > AQjmsConstants.MAX_RAW_SIZE)
      {
        AQjmsOracleDebug.trace(5, where, "is_anydata_dest: " + isAnydataDest);
        if (isAnydataDest)
          stmt = (OracleCallableStatement) jdbc_con.prepareCall(
            "SELECT dbms_aqin.aq$_getblob_from_jmsanydata(user_data) FROM "
            + qtable + " where msgid = ?");
        else
          stmt = (OracleCallableStatement) jdbc_con.prepareCall(
            "SELECT user_data FROM " + qtable + " where msgid = ?");

        stmt.setBytes(1, msgid);

        ResultSet rset = stmt.executeQuery();
        if (rset.next())
        {
          if (isAnydataDest)
            bytes_blob = ((OracleResultSet) rset).getBLOB(1);
          else
          {
            ORAData cont = ((OracleResultSet) rset).getORAData(1, factory);
            if (cont instanceof AQjmsBytesMessage_C)
              bytes_blob = ((AQjmsBytesMessage_C) cont).getBytesLob();
            else if (cont instanceof AQjmsStreamMessage_C)
              bytes_blob = ((AQjmsStreamMessage_C) cont).getBytesLob();
          }
        }

        if (bytes_blob == null)
        {
          AQjmsOracleDebug.trace(1, where, "Internal error - bytes_blob is null");
          AQjmsError.throwEx(122, "bytes_blob is null");
        }

        bytes_blob.putBytes(1, bytes);
      }
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, where, ex);
      throw new AQjmsException(ex);
    }
    finally
    {
      try { stmt.close(); }
      catch (Exception e) {}
    }
  }

  /**
   * The body of a container: the raw bytes, or bytes_len bytes of the blob
   * above 2000 bytes; empty when there is none.
   */
  static byte[] readBody(Integer len, byte[] raw, BLOB lob)
    throws SQLException
  {
    int bytes_len = (len == null) ? 0 : len.intValue();
    byte[] bytes = null;

    AQjmsOracleDebug.trace(5, "AQjmsBytesMessage.readBody",
                           "bytes_len: " + bytes_len);
    if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
    {
      if (lob != null)
        bytes = lob.getBytes(1, bytes_len);
    }
    else
      bytes = raw;
    return (bytes == null) ? new byte[0] : bytes;
  }
}
