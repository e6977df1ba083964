package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Mapping of the generic JMS message type SYS.AQ$_JMS_MESSAGE: header,
 * senderid, message_type, text_len, bytes_len, text_vc, bytes_raw,
 * text_lob, bytes_lob. Only the LOBs are read (to write a large body after
 * the enqueue).
 */
public class AQjmsGenMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MESSAGE";

  MutableStruct _struct;

  // STRUCT, VARCHAR, INTEGER, INTEGER, INTEGER, VARCHAR, RAW, CLOB, BLOB
  static int[] _sqlType =  { 2002, 12, 4, 4, 4, 12, -2, 2005, 2004 };
  static ORADataFactory[] _factory = new ORADataFactory[9];
  static
  {
    _factory[0] = AQjmsMessageHeaderExt.getFactory();
  }

  static final AQjmsGenMessage_C _AQjmsGenMessage_CFactory = new AQjmsGenMessage_C();

  public static ORADataFactory getFactory()
  {
    return _AQjmsGenMessage_CFactory;
  }

  /* constructor */
  public AQjmsGenMessage_C()
  {
    this._struct = new MutableStruct(new Object[9], _sqlType, _factory);
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }

  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    AQjmsGenMessage_C o = new AQjmsGenMessage_C();

    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }

  public CLOB getTextLob() throws SQLException
  {
    return (CLOB) _struct.getAttribute(7);
  }

  public BLOB getBytesLob() throws SQLException
  {
    return (BLOB) _struct.getAttribute(8);
  }
}
