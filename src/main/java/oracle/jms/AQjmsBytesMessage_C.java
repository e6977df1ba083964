/*
 * Maps SYS.AQ$_JMS_BYTES_MESSAGE onto a four-attribute MutableStruct: header, body length, RAW
 * body and BLOB body. The setters fill a new instance before toDatum builds the STRUCT, while
 * create wraps a STRUCT read from the database for the getters. Slot i of _sqlType, _factory and
 * the accessors must match attribute i of the SQL type.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class AQjmsBytesMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_BYTES_MESSAGE";

  MutableStruct _struct;

  // STRUCT, INTEGER, RAW, BLOB
  static int[] _sqlType =  { 2002, 4, -2, 2004 };
  static ORADataFactory[] _factory = new ORADataFactory[4];
  /**
   * Only the header slot gets a factory, since slots 1 to 3 hold INTEGER, RAW and BLOB values.
   */
  static
  {
    _factory[0] = AQjmsMessageHeaderExt.getFactory();
  }

  public static ORADataFactory getFactory()
  {
    return _AQjmsBytesMessage_CFactory;
  }

  /* constructor */
  public AQjmsBytesMessage_C()
  {
    this._struct = new MutableStruct(new Object[4], _sqlType, _factory);
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL column yields a null container, not an empty one.
    if (d == null)
      return null;
    AQjmsBytesMessage_C o = new AQjmsBytesMessage_C();

    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }

  public AQjmsMessageHeaderExt getHeader() throws SQLException
  {
    return (AQjmsMessageHeaderExt) _struct.getAttribute(0);
  }

  public void setHeader(AQjmsMessageHeaderExt v) throws SQLException
  {
    _struct.setAttribute(0, v);
  }

  public Integer getBytesLen() throws SQLException
  {
    return (Integer) _struct.getAttribute(1);
  }

  public void setBytesLen(Integer v) throws SQLException
  {
    _struct.setAttribute(1, v);
  }

  public byte[] getBytesRaw() throws SQLException
  {
    return (byte[] )_struct.getAttribute(2);
  }

  public void setBytesRaw(byte[] v) throws SQLException
  {
    _struct.setAttribute(2, v);
  }

  public BLOB getBytesLob() throws SQLException
  {
    return (BLOB) _struct.getAttribute(3);
  }

  public void setBytesLob(BLOB v) throws SQLException
  {
    _struct.setAttribute(3, v);
  }

  /**
   * Shared empty instance returned by getFactory, which writeBlob passes to getORAData.
   */
  static final AQjmsBytesMessage_C _AQjmsBytesMessage_CFactory = new AQjmsBytesMessage_C();

}
