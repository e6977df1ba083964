/*
 * Maps the SQL object type SYS.AQ$_JMS_MAP_MESSAGE to Java by wrapping a MutableStruct of four
 * attributes: a header, an integer length, raw bytes and a BLOB. The shared instance from
 * getFactory acts as the ORADataFactory, and its create wraps a fetched STRUCT in a new instance.
 * toDatum turns the struct back into a database value. Each getter and setter reads or writes a
 * fixed attribute index that must match the order in _sqlType.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** AQjmsMapMessage_C
  * This is the container type used for storing data
**/ 

public  class AQjmsMapMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MAP_MESSAGE";
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;
  /**
   * Attribute order is header struct, length, raw bytes, LOB, so indexes 0 to 3 in the accessors
   * below depend on this array.
   */
  static int[] _sqlType =
  { OracleTypes.STRUCT, OracleTypes.INTEGER, OracleTypes.RAW, OracleTypes.BLOB };
  static ORADataFactory[] _factory = new ORADataFactory[4];
  /**
   * Only slot 0 gets a factory, so the header attribute comes back as AQjmsMessageHeaderExt; the
   * other three slots stay null.
   */
  static
  { _factory[0] = AQjmsMessageHeaderExt.getFactory();
  }
  MutableStruct _struct;

  public static ORADataFactory getFactory()
  { 
	  return _AQjmsMapMessage_CFactory;
  }
  /* constructor */
  
  public AQjmsMapMessage_C()
  {
    _struct = new MutableStruct(new Object[4], _sqlType, _factory);
  } 
  
  public Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, "SYS.AQ$_JMS_MAP_MESSAGE");
  } 
  
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL datum gives null rather than an empty container.
    if (d == null)
      return null;
    AQjmsMapMessage_C o = new AQjmsMapMessage_C();
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return o;
  } 
  
  void shallowCopy(AQjmsMapMessage_C other) throws SQLException
  {
    // The struct object itself is shared, so a later setAttribute through either instance is seen
    // by both.
    _struct = other._struct;
  } 
  
  public AQjmsMessageHeaderExt getHeader() throws SQLException
  { 
 	  return (AQjmsMessageHeaderExt)_struct.getAttribute(0);
  }
    
  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException
 {  
     _struct.setAttribute(0, header);
 }
    
  public Integer getBytesLen() throws SQLException
  { 
 	  return (Integer)_struct.getAttribute(1);
  }
    
  public void setBytesLen(Integer bytes_len) throws SQLException
 {  
     _struct.setAttribute(1, bytes_len);
 }
    
  public byte [] getBytesRaw() throws SQLException
  { 
 	  return (byte [])_struct.getAttribute(2);
  }
    
  public void setBytesRaw(byte [] bytes_raw) throws SQLException
 {  
     _struct.setAttribute(2, bytes_raw);
 }
    
  public BLOB getBytesLob() throws SQLException
  { 
 	  return (BLOB)_struct.getAttribute(3);
  }
    
  public void setBytesLob(BLOB bytes_lob) throws SQLException
 {  
     _struct.setAttribute(3, bytes_lob);
 }
    
  /**
   * Prototype instance whose create method builds the real containers; its own struct stays empty.
   */
  final static AQjmsMapMessage_C _AQjmsMapMessage_CFactory = new AQjmsMapMessage_C();
}
