/*
 * Maps the SQL collection type SYS.AQ$_JMS_USERPROPARRAY to Java as a list of AQjmsProperty
 * elements, backed by a JPublisher MutableArray. The shared instance from getFactory serves as the
 * factory: create wraps an ARRAY read from the database, and toDatum converts it back through a
 * connection. Each element is built with AQjmsProperty's factory, so reads return AQjmsProperty
 * objects. The whole-array, slice and single-element accessors all delegate to the same
 * MutableArray.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * <br><pre>
 * ROSETTA TYPE MAPPING
 * ====================
 *  Oracle Type            ----> Java Class 
 * =================              ==========
 * AQ$_JMS_USERPROPARRAY  ----> AQjmsPropertyList
 * </pre>
 */ 

public class AQjmsPropertyList implements ORAData, ORADataFactory
{  
	public static final String _SQL_NAME = "SYS.AQ$_JMS_USERPROPARRAY";
	public static final int _SQL_TYPECODE = 2003;
 
	MutableArray _array;
  
	static final AQjmsPropertyList _AQjmsPropertyListFactory = new AQjmsPropertyList();
  
	public static ORADataFactory getFactory()
	{
		return _AQjmsPropertyListFactory;
	}

	/* constructor */
	public AQjmsPropertyList()
	{
		// The cast picks the array constructor, so an empty-argument list is built with a null
		// element array.
		this((AQjmsProperty[])null);
	}
  
	public AQjmsPropertyList(AQjmsProperty[] a)
	{
		// 2002 is the STRUCT typecode, matching AQjmsProperty._SQL_TYPECODE, and the factory
		// converts each element.
		_array = new MutableArray(2002, a, AQjmsProperty.getFactory());
	}
  
	public Datum toDatum(Connection c) throws SQLException
	{
		return _array.toDatum(c, _SQL_NAME);
	}

	public ORAData create(Datum d, int sqlType) throws SQLException 
	{ 
		if (d == null) return null;
		AQjmsPropertyList a = new AQjmsPropertyList();
		// A Datum that is not an ARRAY fails this cast.
		a._array = new MutableArray(2002, (ARRAY) d, AQjmsProperty.getFactory());
		return a;
	}
  
	public int length() throws SQLException
	{
		return _array.length();
	}
  
	public int getBaseType() throws SQLException
	{
		return _array.getBaseType();
	}

   public String getBaseTypeName() throws SQLException
	{
		return _array.getBaseTypeName();
	}

	public ArrayDescriptor getDescriptor() throws SQLException
	{
		return _array.getDescriptor();
	}
  
	public AQjmsProperty[] getArray() throws SQLException
	{
		// The target array is presized to length() and typed as AQjmsProperty[], so the returned
		// array can be cast back.
		return (AQjmsProperty[]) _array.getObjectArray(
			new AQjmsProperty[_array.length()]);
	}
  
	public void setArray(AQjmsProperty[] a) throws SQLException
	{
		_array.setObjectArray(a);
	}
  
	public AQjmsProperty[] getArray(long index, int count) throws SQLException
	{
		// The result is sized by sliceLength(index, count) rather than by count itself.
		return (AQjmsProperty[]) _array.getObjectArray(index, 
			new AQjmsProperty[_array.sliceLength(index, count)]);
	}
  
	public void setArray(AQjmsProperty[] a, long index) throws SQLException
	{
		_array.setObjectArray(a, index);
	}
  
	public AQjmsProperty getElement(long index) throws SQLException
	{
		return (AQjmsProperty) _array.getObjectElement(index);
	}

	public void setElement(AQjmsProperty a, long index) throws SQLException
	{
		_array.setObjectElement(a, index);
	}
}
