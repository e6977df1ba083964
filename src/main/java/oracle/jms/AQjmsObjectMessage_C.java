/*
 * Maps the database object type SYS.AQ$_JMS_OBJECT_MESSAGE to a Java object backed by a four-slot
 * MutableStruct: a header, a byte length, raw bytes and LOB bytes. The driver uses the static
 * factory's create to wrap each STRUCT it reads. toDatum turns the struct back into a datum under
 * the SQL type name. Every getter and setter reads or writes one attribute by its fixed index.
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

/**
 * <br><pre>
 * ROSETTA TYPE MAPPING
 * ====================
 *  Oracle Type            ----> Java Class 
 * =================              ==========
 * AQ$_JMS_OBJECT_MESSAGE  ----> AQjmsObjectMessage_C
 * </pre>
 */ 

public class AQjmsObjectMessage_C implements ORAData, ORADataFactory
{
	public static final String _SQL_NAME = "SYS.AQ$_JMS_OBJECT_MESSAGE";
	public static final int _SQL_TYPECODE = 2002;

	MutableStruct _struct;

	/**
	 * Holds java.sql.Types codes in attribute order: STRUCT for the header, INTEGER for the
	 * length, BINARY for the raw bytes and BLOB for the LOB bytes; each index matches the one used
	 * by the getters and setters.
	 */
	static int[] _sqlType =  { 2002,4,-2,2004 };
	/**
	 * Only slot 0 gets a factory, so the header comes back as AQjmsMessageHeaderExt; the other
	 * slots stay null and hold plain values.
	 */
	static ORADataFactory[] _factory = new ORADataFactory[4];
	static
	{
		_factory[0] = AQjmsMessageHeaderExt.getFactory();
	}
	public static ORADataFactory getFactory()
	{
		return _AQjmsObjectMessage_CFactory;
	}
  
	/* constructor */
	public AQjmsObjectMessage_C()
	{
		this._struct = new MutableStruct(new Object[4], _sqlType, _factory);
	}
  
	/* ORAData interface */
	public Datum toDatum(Connection c) throws SQLException
	{
		return _struct.toDatum(c, _SQL_NAME);
	}

	/* ORADataFactory interface */
	public ORAData create(Datum d, int sqlType) throws SQLException 
	{ 
		// A SQL NULL object maps to a Java null, not to an empty wrapper.
		if (d == null) return null;
		AQjmsObjectMessage_C o = new AQjmsObjectMessage_C();
		// The cast throws ClassCastException if the datum is not a STRUCT.
		o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
		return o;
	}
	/**
	 * Shares the other object's struct rather than copying it, so a later setter on either
	 * instance changes both.
	 */
	void shallowCopy(AQjmsObjectMessage_C o) throws SQLException
	{
		_struct = o._struct;
	}
	public AQjmsMessageHeaderExt getHeader() throws SQLException
	{
		return (AQjmsMessageHeaderExt) _struct.getAttribute(0);
	}

	public void setHeader(AQjmsMessageHeaderExt header) throws SQLException
	{
		_struct.setAttribute(0, header);
	}
  
	public Integer getBytesLen() throws SQLException
	{
		return (Integer) _struct.getAttribute(1);
	}

	public void setBytesLen(Integer bytes_len) throws SQLException
	{
		_struct.setAttribute(1, bytes_len);
	}
  
	public byte[] getBytesRaw() throws SQLException
	{
		return (byte[]) _struct.getAttribute(2);
	}

	public void setBytesRaw(byte[] bytes_raw) throws SQLException
	{
		_struct.setAttribute(2, bytes_raw);
	}
  
	public BLOB getBytesLob() throws SQLException
	{
		return (BLOB) _struct.getAttribute(3);
	}

	public void setBytesLob(BLOB bytes_lob) throws SQLException
	{
		_struct.setAttribute(3, bytes_lob);
	} 

	/**
	 * getFactory returns this singleton; its own struct starts empty, and it exists to call
	 * create.
	 */
	static final AQjmsObjectMessage_C _AQjmsObjectMessage_CFactory =
		new AQjmsObjectMessage_C();
}
