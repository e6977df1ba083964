/*
 * Maps the database object type SYS.AQ$_JMS_TEXT_MESSAGE to Java through the ORAData interfaces.
 * create wraps a fetched STRUCT, and toDatum turns the object back into a STRUCT. All four
 * attributes live in one MutableStruct and are read and written by position: a header object at
 * index 0, then a length, a string and a CLOB.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** ORACLE PL/SQL MAPPING:
    SYS.AQ$_JMS_TEXT_MESSAGE
 */
public class AQjmsTextMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_TEXT_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  MutableStruct _struct;

  /**
   * JDBC type codes for the four attributes in order: STRUCT for the header, INTEGER for the
   * length, VARCHAR for the string and CLOB for the large text. These positions must match the
   * indexes the accessors use.
   */
  static int[] _sqlType =  { 2002,4,12,2005 };
  static ORADataFactory[] _factory = new ORADataFactory[4];
  static
  {
    // Only the header slot needs a factory, so that nested header STRUCTs convert to
    // AQjmsMessageHeaderExt. The other three slots stay null and are read as plain values.
    _factory[0] = AQjmsMessageHeaderExt.getFactory();
  };
  public static ORADataFactory getFactory()
  {
    return _AQjmsTextMessage_CFactory;
  }

  /* constructors */
  public AQjmsTextMessage_C()
  {
    _struct = new MutableStruct(new Object[4], _sqlType, _factory);
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }
  
  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    AQjmsTextMessage_C o = new AQjmsTextMessage_C();
    // The sqlType argument is not used, and a datum that is not a STRUCT makes the cast throw
    // ClassCastException.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  }

  void shallowCopy(AQjmsTextMessage_C other) throws SQLException
  {
    // Shares the struct rather than copying it, so later setters on either object change both.
    _struct = other._struct;
  }

  /* accessor methods */
  public AQjmsMessageHeaderExt getHeader() throws SQLException
  {
    return (AQjmsMessageHeaderExt) _struct.getAttribute(0);
  }

  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException
  {
    _struct.setAttribute(0, header);
  }

  public Integer getTextLen() throws SQLException
  {
    return (Integer) _struct.getAttribute(1);
  }

  public void setTextLen(Integer textLen) throws SQLException
  {
    _struct.setAttribute(1, textLen);
  }

  public String getTextVc() throws SQLException
  {
    return (String) _struct.getAttribute(2);
  }

  public void setTextVc(String textVc) throws SQLException
  {
    _struct.setAttribute(2, textVc);
  }

  public CLOB getTextLob() throws SQLException
  {
    return (CLOB) _struct.getAttribute(3);
  }

  public void setTextLob(CLOB textLob) throws SQLException
  {
    _struct.setAttribute(3, textLob);
  }

  /**
   * Declared after the static block, so this instance is built only after _factory has been
   * filled.
   */
  static final AQjmsTextMessage_C _AQjmsTextMessage_CFactory =
    new AQjmsTextMessage_C();
}
