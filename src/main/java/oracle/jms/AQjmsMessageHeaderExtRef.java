/*
 * Wraps a database REF that points at a SYS.AQ$_JMS_HEADER object. create stores the incoming REF,
 * and toDatum returns that same REF. getValue and setValue read and write the referenced object
 * through AQjmsMessageHeaderExt.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.REF;
import oracle.sql.STRUCT;

/**
 * This class corresponds to a SQL type REFERENCE to SYS.AQ$_JMS_HEADER.
 */
public class AQjmsMessageHeaderExtRef implements oracle.sql.ORAData, oracle.sql.ORADataFactory
{
  public static final String  _SQL_BASETYPE  = "SYS.AQ$_JMS_HEADER" ;
  public static final int     _SQL_TYPECODE  = OracleTypes.REF ;
  /**
   * Null in the factory instance and after the no-argument constructor, so getValue and setValue
   * need an object built by create.
   */
  REF _ref ;


  public static oracle.sql.ORADataFactory getFactory()
  {
    return _AQjmsMessageHeaderExtRefFactory;
  }
  static final AQjmsMessageHeaderExtRef _AQjmsMessageHeaderExtRefFactory = new AQjmsMessageHeaderExtRef();
  /**
   * constructor
   */
  public AQjmsMessageHeaderExtRef()
  {
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    return _ref;
  }

  public ORAData create(oracle.sql.Datum d, int sqlType) throws SQLException
  {
    if (d == null)
      return null;
    AQjmsMessageHeaderExtRef r = new AQjmsMessageHeaderExtRef();
    // The cast requires a REF datum.
    r._ref = (REF) d;
    return r;
  }

  public AQjmsMessageHeaderExt getValue() throws SQLException
  {
    // The create this calls ignores its sqlType argument.
    return (AQjmsMessageHeaderExt) AQjmsMessageHeaderExt.getFactory().create((Datum) _ref.getValue(), OracleTypes.REF);
  }

  public void setValue(AQjmsMessageHeaderExt value) throws SQLException
  {
    // The value is converted on the REF's own connection before being written through the
    // reference.
    _ref.setValue((STRUCT) value.toDatum(_ref.getConnection()));
  }



}
