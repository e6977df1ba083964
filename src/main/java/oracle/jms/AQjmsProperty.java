/*
 * Maps the SQL object type SYS.AQ$_JMS_USERPROPERTY to Java through a JPublisher MutableStruct
 * with five attributes: name, type, string value, numeric value and java type. The accessors read
 * and write these by index 0 to 4. A shared instance acts as the factory: create wraps a STRUCT
 * read from the database, and toDatum converts the struct back using the given connection.
 */
package oracle.jms;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * <br><pre>
 * ROSETTA TYPE MAPPING
 * ====================
 *  Oracle Type            ----> Java Class 
 * =================              ==========
 * AQ$_JMS_USERPROPERTY  ----> AQjmsProperty
 * </pre>
 */ 

public class AQjmsProperty implements ORAData, ORADataFactory
{
	public static final String _SQL_NAME = "SYS.AQ$_JMS_USERPROPERTY";
	/**
	 * 2002 is the java.sql.Types code for STRUCT.
	 */
	public static final int _SQL_TYPECODE = 2002;

	MutableStruct _struct;

	/**
	 * java.sql.Types codes in attribute order: VARCHAR, INTEGER, VARCHAR, NUMERIC, INTEGER.
	 */
	static int[] _sqlType =  { 12,4,12,2,4 };
	/**
	 * The entries are left null here.
	 */
	static ORADataFactory[] _factory = new ORADataFactory[5];
	public static ORADataFactory getFactory()
	{
		return _AQjmsPropertyFactory;
	}
  
	/* constructor */
	public AQjmsProperty()
	{
		// Every attribute starts as null.
		this._struct = new MutableStruct(new Object[5], _sqlType, _factory);
	}
  
	/* ORAData interface */
	public Datum toDatum(Connection c) throws SQLException
	{
		return _struct.toDatum(c, _SQL_NAME);
	}

	/* ORADataFactory interface */
	public ORAData create(Datum d, int sqlType) throws SQLException 
	{ 
		// A null datum yields null rather than an empty property.
		if (d == null) return null;
		AQjmsProperty o = new AQjmsProperty();
		// A Datum that is not a STRUCT fails this cast with ClassCastException.
		o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
		return o;
	}
	void shallowCopy(AQjmsProperty o) throws SQLException
	{
		// Shares the same struct reference, so a later set on either object is seen through both.
		_struct = o._struct;
	}
	public String getName() throws SQLException
	{
		return (String) _struct.getAttribute(0);
	}

	public void setName(String name) throws SQLException
	{
		_struct.setAttribute(0, name);
	}
  
	public Integer getType() throws SQLException
	{
		Integer value = null;
		// A NullPointerException from the struct is swallowed and null is returned; getName has no
		// such guard.
		try { value = (Integer) _struct.getAttribute(1); } catch(NullPointerException e) {}
		return value;
	}

	public void setType(Integer type) throws SQLException
	{
		_struct.setAttribute(1, type);
	}
  
	public String getStrValue() throws SQLException
	{
		String value = null;
		try { value = (String) _struct.getAttribute(2); } catch(NullPointerException e) {}
		return value;
	}

	public void setStrValue(String str_value) throws SQLException
	{
		_struct.setAttribute(2, str_value);
	}
  
	public BigDecimal getNumValue() throws SQLException
	{
		BigDecimal value = null;
		try { value = (BigDecimal) _struct.getAttribute(3); } catch(NullPointerException e) {}
		return value;
	}

	public void setNumValue(BigDecimal num_value) throws SQLException
	{
		_struct.setAttribute(3, num_value);
	}
  
	public Integer getJavaType() throws SQLException
	{
		Integer value = null;
		try { value = (Integer) _struct.getAttribute(4); } catch(NullPointerException e) {}
		return value;
	}

	public void setJavaType(Integer java_type) throws SQLException
	{
		_struct.setAttribute(4, java_type);
	} 

	/**
	 * Must stay below _sqlType and _factory: static fields initialise in text order, and this
	 * constructor reads both.
	 */
	static final AQjmsProperty _AQjmsPropertyFactory =
		new AQjmsProperty();
}
