/*
 * Wraps a database REF to a SYS.AQ$_JMS_TEXT_MESSAGE object. create keeps the REF, getValue
 * dereferences it into an AQjmsTextMessage_C, and setValue writes a message back through the REF's
 * own connection.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

/** ORACLE PL/SQL MAPPING:
    REF to SYS.AQ$_JMS_TEXT_MESSAGE
 */
public class AQjmsTextMessage_CRef implements ORAData, ORADataFactory
{
  public static final String _SQL_BASETYPE = "SYS.AQ$_JMS_TEXT_MESSAGE";
  public static final int _SQL_TYPECODE = 2006;

  REF _ref;

  public static ORADataFactory getFactory()
  {
    return _AQjmsTextMessage_CRefFactory;
  }
  /* constructor */
  public AQjmsTextMessage_CRef()
  {
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    // Returns the held REF as is, which is null on an instance made with the no-arg constructor.
    return _ref;
  }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    AQjmsTextMessage_CRef r = new AQjmsTextMessage_CRef();
    r._ref = (REF) d;
    return r;
  }

  public AQjmsTextMessage_C getValue() throws SQLException
  {
    // The typecode passed here is ignored by AQjmsTextMessage_C.create, which only needs the
    // fetched STRUCT.
    return (AQjmsTextMessage_C)
      AQjmsTextMessage_C.getFactory().create((Datum) _ref.getValue(),
          _SQL_TYPECODE);
  }

  public void setValue(AQjmsTextMessage_C c) throws SQLException
  {
    // Needs a REF set by create, because the message is converted using that REF's connection
    // before it is stored.
    _ref.setValue((STRUCT) c.toDatum(_ref.getConnection()));
  }

  static final AQjmsTextMessage_CRef _AQjmsTextMessage_CRefFactory =
    new AQjmsTextMessage_CRef();
}
