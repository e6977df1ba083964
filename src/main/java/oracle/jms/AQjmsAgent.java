package oracle.jms;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.Destination;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * <b>AQjmsAgent</b> is the implementation of SYS.AQ$_AGENT 
 * database object that is used to specify an Oracle Streams
 * Advanced Queuing agent. It has a name, address, and protocol
 * fields and implements javax.jms.Destination and
 * javax.naming.Referenceable.
 */
public class AQjmsAgent implements ORAData, ORADataFactory, 
     Destination, Referenceable
{    

  /**
   * SQL name and typecode .. same factory is used
   * as a factory for AQ$_AGENT
   */
  public final static String _SQL_NAME = "SYS.AQ$_AGENT";
  public final static int _SQL_TYPECODE = 2002;
  
  /**
   * JDBC type codes for the attributes, in order: java.sql.Types.VARCHAR for name and address,
   * NUMERIC for protocol. 2002 above is Types.STRUCT.
   */
  static int[] _sqlType =  { 12,12,2 };
  /**
   * No attribute is itself a custom object type, so the factory slots stay null.
   */
  static ORADataFactory[] _factory = new ORADataFactory[3];

  MutableStruct _struct;
  
  /**
   * Get the factory instance for this class.
   *
   * @return   Factory object for AQjmsAgent class.
   */  
  public static ORADataFactory getFactory()
  {
    return _AQjmsAgentFactory;
  }

  /**
   * Create the _struct
   */
  public AQjmsAgent()
  {
    _struct = new MutableStruct(new Object[3], _sqlType, _factory);    
  }
  
    /**
     * Construct an object populate with agent name, address
     * SYS.AQ$_AGENT objects.
     *
     * @param name agent name 
     * @param address  agent address
     */
    public AQjmsAgent(String name, String address) throws SQLException
    {
      this();
      _struct.setAttribute(0, name);
      _struct.setAttribute(1, address); 
      // Protocol defaults to 0.
      _struct.setAttribute(2, new BigDecimal(0.0));
    }
    
    /**
     * Construct an object populate with agent name, address,
     *  and protocol for SYS.AQ$_AGENT objects.
     *
     * @param name agent name 
     * @param address  agent address
     * @param protocol agent protocol
     */
    public AQjmsAgent(String name, String address, int protocol) 
      throws SQLException
    {
      this();
      _struct.setAttribute(0, name);
      _struct.setAttribute(1, address); 
      // Every int converts to double exactly, so the BigDecimal is exact: protocol 3 becomes 3.
      _struct.setAttribute(2, new BigDecimal((double)protocol));
    }  

  /**
   * This methods will convert this object into the database object.
   *
   * @param c         Connection object is needed by OCI driver to recognize the target 
   *               SQL type
   *
   * @return          The converted database object
   *
   * @exception       SQLException if fails to convert to database object
   */  
  public Datum toDatum(Connection c) throws SQLException
  {
    // The connection lets the driver resolve the SYS.AQ$_AGENT type. All three attributes are sent
    // as currently set.
    return  _struct.toDatum(c, _SQL_NAME);
  }
  
  /**
   * Create an AQjmsAgent object from a database object
   */   
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    AQjmsAgent a = new AQjmsAgent();
    // Wraps the fetched STRUCT directly, and a Datum that is not a STRUCT throws
    // ClassCastException. The struct built by the no-arg constructor is replaced.
    a._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return a;
  }

  /**
   * Make a shallow copy
   */
  void shallowCopy(AQjmsAgent a) throws SQLException
  {
    // Both agents then share one MutableStruct, so a later setName, setAddress or setProtocol on
    // either is seen by the other.
    _struct = a._struct;
  }

  /**
   * Accessor for field name of AQjmsAgent type.
   * 
   * @return agent name
   *
   * @exception       SQLException if fails to do the conversion
   */  
  public String getName() throws SQLException
  {
        String val = null;
    try
    { 
          // A NullPointerException during the read is swallowed and reported as null, the same as
          // an unset name.
          val = (String) _struct.getAttribute(0);
    } catch (NullPointerException e) {}
        return val;
    }
 
  /**
   * Modifier for field name of JMS agent
   * type.
   *
   * @param name agent name to be set 
   * @exception   SQLException if fails to do the conversion
   */  
  public void setName( String name) throws SQLException
  {
      _struct.setAttribute(0, name);
  }
   
  /**
   * Accessor for field address of AQjmsAgent
   * type.
   *
   * @return agent address
   *
   * @exception  SQLException if fails to do the conversion
   */  
  public String getAddress() throws SQLException
  {
    String val = null;    
    try
    {
          val = (String) _struct.getAttribute(1);
    } catch (NullPointerException e) {}

    return val;
  }

  /**
   * Modifier function for field address of AQjmsAgent
   * type.
   *
   * @param address agent address
   * @exception SQLException if fails to do the conversion
   */  
  public void setAddress(String address) throws SQLException
  {
     _struct.setAttribute(1, address); 
  }

  /**
   * Accessor for field protocol of AQjmsAgent
   * type.
   *
   * @return protocol, 0 if not set
   *
   * @exception  SQLException if fails to do the conversion
   */  
   public int getProtocol() throws SQLException
  {
    BigDecimal val = null;
    int retval = 0;
    try
    {
        val = (BigDecimal)_struct.getAttribute(2);    
    } catch (NullPointerException e) {}
    // An unset protocol reads as 0, which cannot be told apart from protocol 0. intValue drops any
    // fraction, so 2.9 from the database returns 2.
    if (val != null)
         retval = val.intValue();
    return retval;
  } 

  /**
   * Modifier function for field protocol of AQjmsAgent
   * type.
   *
   * @param protocol an int containing the protocol value.     
   *
   * @exception SQLException if fails to do the conversion
   */  
  public void setProtocol(int protocol) throws SQLException
  {
     _struct.setAttribute(2, new BigDecimal((double)protocol));
  }

  /**
   * Override super-class function to provide some meaningful
   * string representation of this object
   */  
   public String toString()
   {
     StringBuffer buffer = new StringBuffer();
     
     try {
       buffer.append("[AQjmsAgent]");
       buffer.append("\n  name            : " + getName());
       buffer.append("\n  address         : " + getAddress());
       buffer.append("\n  protocol        : " + getProtocol());
       buffer.append("\n"); 
     } catch (Exception e)
     {
       AQjmsOracleDebug.traceEx(3, "AQjmsAgent.toString", e);
     }

     return buffer.toString();
   }

   /**
    * This must stay after _sqlType and _factory. Its constructor reads both arrays during static
    * initialization, and declared above them it would build its struct with nulls.
    */
   static final AQjmsAgent _AQjmsAgentFactory = new AQjmsAgent();
   /**
    * This method will return a JNDI reference for a AQjmsAgent
    * object. This method is a method of the Referenceable
    * and is called by a JNDI service when binding a JMS Destination
    * (which implements the Referenceable).
    *
    * @return Reference describing the AQjmsAgent object
    */
   public Reference getReference()
   {
      // No RefAddr is added, so the reference records only the class and factory names, not this
      // agent's name, address or protocol.
      return new Reference("oracle.jms.AQjmsAgent",
          "oracle.jms.AQjmsSubscriberFactory", null);
   }
   
   /*
    * String representation of agent used to easily identify
    * it, in the form name::address::protocol.
    */
   public String toStringFormat()
   {
     // With no address set, the result reads like "SUB1::null::0". If a getter throws, the text
     // built so far is returned.
     StringBuffer buffer = new StringBuffer();
     try {
       buffer.append(getName());
       buffer.append("::" + getAddress());
       buffer.append("::" + getProtocol());
     } catch (Exception e)
     {
       AQjmsOracleDebug.traceEx(3, "AQjmsAgent.toString", e);
     }

     return buffer.toString();
   }

}
