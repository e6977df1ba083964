/*
 * Maps the database object type SYS.AQ$_JMS_HEADER to a Java object whose seven attributes are
 * held in one MutableStruct slot array. Slot positions follow the _sqlType table, and each getter
 * and setter pair reads or writes one fixed index. The factory array gives nested converters so
 * that the struct and array slots come back as AQjmsAgent and AQjmsPropertyList. create wraps a
 * STRUCT read from the database, and toDatum turns the slots back into a STRUCT.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.ORAData;

public class AQjmsMessageHeaderExt implements oracle.sql.ORAData, oracle.sql.ORADataFactory
{
  public static final String  _SQL_NAME      = "SYS.AQ$_JMS_HEADER" ;
  public static final int     _SQL_TYPECODE  = OracleTypes.STRUCT   ;

  oracle.jpub.runtime.MutableStruct _struct;

  /**
   * The order of these codes fixes attribute positions: index 0 is a struct, 1 to 4 are strings, 5
   * is an integer and 6 is an array.
   */
  static int[] _sqlType =
  {
    OracleTypes.STRUCT
    ,OracleTypes.VARCHAR
    ,OracleTypes.VARCHAR
    ,OracleTypes.VARCHAR
    ,OracleTypes.VARCHAR
    ,OracleTypes.INTEGER
    ,OracleTypes.ARRAY

  };

  /**
   * Only slots 0 and 6 get factories, and the other five stay null, since they hold plain values
   * that need no nested conversion.
   */
  static oracle.sql.ORADataFactory[] _factory = new oracle.sql.ORADataFactory[7];
  /**
   * Static initializers run in textual order, so this block fills the array before the shared
   * instance below is built and its constructor passes the array on.
   */
  static
  {
    _factory[0] = oracle.jms.AQjmsAgent.getFactory();
    _factory[6] = oracle.jms.AQjmsPropertyList.getFactory();

  }

  /**
   * getFactory hands out this instance, and calling create on it returns a new object each time
   * without changing this one.
   */
  static final AQjmsMessageHeaderExt _AQjmsMessageHeaderExtFactory = new AQjmsMessageHeaderExt();

  public static oracle.sql.ORADataFactory getFactory()
  {
    return _AQjmsMessageHeaderExtFactory;
  }

  /* constructor */
  public AQjmsMessageHeaderExt()
  {
    // One slot per _sqlType entry, all starting null.
    int listsize = 7 ;
    _struct = new oracle.jpub.runtime.MutableStruct(new Object[listsize], _sqlType, _factory);


  }

  public oracle.sql.Datum toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }

  public ORAData create(oracle.sql.Datum d, int sqlType) throws SQLException
  {
    // A null datum maps to a null result, not to an empty header.
    if (d == null)
      return null;
    AQjmsMessageHeaderExt o = new AQjmsMessageHeaderExt();
    // The cast requires a STRUCT datum; any other Datum subtype throws ClassCastException.
    o._struct = new oracle.jpub.runtime.MutableStruct((oracle.sql.STRUCT) d, _sqlType, _factory);
    return o;
  }

  void shallowCopy(AQjmsMessageHeaderExt o) throws SQLException
  {
    // The struct is shared, not copied, so a later setter on either object shows up in both.
    this._struct = o._struct;
  }

  // Each getter yields null when the attribute cannot be read from the struct
  public AQjmsAgent getReplyto() throws SQLException
  {
    try
    {
      return (AQjmsAgent) _struct.getAttribute(0);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setReplyto(AQjmsAgent replyto) throws SQLException
  {
    _struct.setAttribute(0, replyto);
  }

  public String getType() throws SQLException
  {
    try
    {
      return (String) _struct.getAttribute(1);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setType(String type) throws SQLException
  {
    _struct.setAttribute(1, type);
  }

  public String getUserid() throws SQLException
  {
    try
    {
      return (String) _struct.getAttribute(2);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setUserid(String userid) throws SQLException
  {
    _struct.setAttribute(2, userid);
  }

  public String getAppid() throws SQLException
  {
    try
    {
      return (String) _struct.getAttribute(3);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setAppid(String appid) throws SQLException
  {
    _struct.setAttribute(3, appid);
  }

  public String getGroupid() throws SQLException
  {
    try
    {
      return (String) _struct.getAttribute(4);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setGroupid(String groupid) throws SQLException
  {
    _struct.setAttribute(4, groupid);
  }

  public java.lang.Integer getGroupseq() throws SQLException
  {
    try
    {
      return (java.lang.Integer) _struct.getAttribute(5);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setGroupseq(java.lang.Integer groupseq) throws SQLException
  {
    _struct.setAttribute(5, groupseq);
  }

  public AQjmsPropertyList getProperties() throws SQLException
  {
    try
    {
      return (AQjmsPropertyList) _struct.getAttribute(6);
    }
    catch (NullPointerException e)
    {
      return null;
    }
  }

  public void setProperties(AQjmsPropertyList properties) throws SQLException
  {
    _struct.setAttribute(6, properties);
  }

}
