package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import oracle.sql.BLOB;

/**
 * 	This class implements Oracle AQ extensions to JMS.
 * 
**/

public class AQjmsMapMessage extends AQjmsMessage implements MapMessage {

   /**
    * Hashtable to store the map message items
   **/
   public  Hashtable mapItemHash;
   /**
    * Database-side container for this message; stays null when the message was built from a
    * serialized byte array.
    */
   AQjmsMapMessage_C map_msg_cont;

   /**
    * Classes that may appear in a serialized map message body
   **/
   private static final String[] MAP_BODY_CLASSES = {
       "java.util.Hashtable", "java.lang.Boolean", "java.lang.Byte",
       "java.lang.Short", "java.lang.Character", "java.lang.Integer",
       "java.lang.Long", "java.lang.Float", "java.lang.Double",
       "java.lang.Number", "java.lang.String", "[B" };

 /**
  * Constructor to create a new map message
  *
 **/

public AQjmsMapMessage() throws JMSException
{

    // The header must exist before the container is linked to it below.
    super(true);

    try {

      // The container is made before the map, so a SQLException from it ends construction with no
      // body.
      map_msg_cont = new AQjmsMapMessage_C();

      // Link the map message header with the raw jms message header
      map_msg_cont.setHeader(super.header_ext);

      mapItemHash = new Hashtable();

      // set the access mode of the map message.
      // We allow write access to newly constructed messages
      super.access_mode = AQjmsConstants.READWRITE;

    } catch (SQLException s_ex)
    {
           throw new AQjmsException(s_ex);
    }
}

 /**
  * Constructor to create a new map message
  *
 **/

public AQjmsMapMessage(AQjmsSession session) throws JMSException
{

    // The header must exist before the container is linked to it below.
    super(session, true);

    try {

      map_msg_cont = new AQjmsMapMessage_C();

      // Link the map message header with the raw jms message header
      map_msg_cont.setHeader(super.header_ext);

      mapItemHash = new Hashtable();

      // set the access mode of the map message.
      // We allow write access to newly constructed messages
      super.access_mode = AQjmsConstants.READWRITE;

    } catch (SQLException s_ex)
    {
           throw new AQjmsException(s_ex);
    }
}

  /**
   * Constructor to create a map message
   *
  **/
  AQjmsMapMessage(AQjmsSession session,
                  AQjmsMapMessage_C map_msg_cont) throws JMSException
  {

    super(session, true);
    
    try {

       // Received message: the header and the body both come from the container, and the body
       // cannot be written until clearBody is called.
       this.map_msg_cont = map_msg_cont;

       // populate the jms header from the map message header
       super.header_ext = map_msg_cont.getHeader();

       // Needs the container assigned above, since readMapMessageContainer reads through this
       // field.
       this.mapItemHash = readMapMessageContainer();

       // now that we have populated the map message with the data from
       // the map message container, set the access mode to read mode.

       super.access_mode = AQjmsConstants.READONLY;

    } catch (SQLException s_ex)
    {
           throw new AQjmsException(s_ex);
    } 
  }

  /**
   * Clearing properties replaces the header, so the container is re-linked to keep the two in
   * step.
   */
  public void clearProperties() throws JMSException
  {
    super.clearProperties();

    try { 
      // The byte-array constructor leaves the container null, so there is nothing to re-link then.
      if (map_msg_cont != null) {
        map_msg_cont.setHeader(super.header_ext);
      }
    } catch (SQLException s_ex)
    {
           throw new AQjmsException(s_ex);
    }
  }

  /**
   * Constructor to create a map message
   *
  **/
  AQjmsMapMessage(AQjmsSession session,
                  byte[] mapTable) throws JMSException
  {

    // Builds the message from a serialized map only, with no container; the body cannot be written
    // until clearBody is called.
    super(session, true);
  
    this.mapItemHash = convertByteArrayToHashtable(mapTable);  

    // now that we have populated the map message with the data from
    // the serialized map table, set the access mode to read mode.
  
    super.access_mode = AQjmsConstants.READONLY;
  }

  /**
   * Returns a fresh serialization of the current map, which the byte-array constructor can read
   * back.
   */
  public byte[] getHashTable() throws JMSException
  {
    return convertHashtableToByteArray(this.mapItemHash);
  }

  /**
   * set a boolean
   *
   * @param key     the name of the boolean
  **/
  public void setBoolean(String key, boolean value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      // Every setter checks write access before it changes the map; Hashtable throws
      // NullPointerException on a null key.
      this.mapItemHash.put(key, new Boolean(value));
  }

  /**
   * set a byte
   *
   * @param key     the name of the byte
  **/
  public void setByte(String key, byte value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Byte(value));
  }

  /**
   * set a short
   *
   * @param key     the name of the short
  **/
  public void setShort(String key, short value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Short(value));
  }

  /**
   * set a char
   *
   * @param key     the name of the char
  **/
  public void setChar(String key, char value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Character(value));
  }

  /**
   * set a double
   *
   * @param key     the name of the double
  **/
  public void setDouble(String key, double value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Double(value));
  }

  /**
   * set a float
   *
   * @param key     the name of the float
  **/
  public void setFloat(String key, float value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Float(value));
  }

  /**
   * set a integer
   *
   * @param key     the name of the integer
  **/
  public void setInt(String key, int value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Integer(value));
  }

  /**
   * set a long
   *
   * @param key     the name of the long
  **/
  public void setLong(String key, long value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      this.mapItemHash.put(key, new Long(value));
  }

  /**
   * set a String
   *
   * @param key     the name of the String
  **/
  public void setString(String key, String value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      // Hashtable rejects null values, so a null string removes the entry instead.
      if(value != null)
      {
          this.mapItemHash.put(key, value);
      }    
      else
          this.mapItemHash.remove(key);
  }

  /**
   * set a object type
   *
   * @param key     the name of the object
  **/
  public void setObject(String key, Object value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      // check if their are any primitive objects
      if (!(value instanceof Integer) &&
          !(value instanceof Character) &&
          !(value instanceof Long) &&
          !(value instanceof Float) &&
          !(value instanceof Short) &&
          !(value instanceof Byte) &&
          !(value instanceof Double) &&
          !(value instanceof String) &&
          !(value instanceof byte[]) &&
          !(value instanceof Boolean)) {

          // A null value fails every instanceof test, so setObject(key, null) is rejected here
          // rather than removing the key.
          AQjmsError.throwMsgFormatEx(161,
              null);
      }
      else {
        // A byte array is stored by reference, so later changes to the caller's array show in the
        // message.
        this.mapItemHash.put(key, value);
      }
  }

  /**
   * set a byte array
   *
   * @param key     the name of the item
  **/
  public void setBytes(String key, byte [] value)  throws JMSException
  {
      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);
		    
      // Stored by reference, not copied; a null value makes Hashtable throw NullPointerException.
      this.mapItemHash.put(key, value);
  }

  /**
   * set a byte array
   *
   * @param key     the name of the item
   * @param offset  the start point in the byte array
   * @param length  the number of bytes to copy
  **/
  public void setBytes(String key,
                       byte [] value,
                       int offset,
                       int length)  throws JMSException
  {
      byte[] new_value;

      if (isBodyReadOnly())
          AQjmsError.throwMsgNotWriteableEx(163);

      // Copies only the slice, e.g. offset 2 and length 3 on a 10-byte array stores indices 2 to
      // 4; a range outside the array throws from arraycopy.
      new_value = new byte[length];
      System.arraycopy( value, offset, new_value, 0, length );
      this.mapItemHash.put(key, new_value);
  }

  /**
   * read a boolean from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public boolean getBoolean(String key) throws JMSException
  {
      Object obj;

      // Accepts a Boolean or a String; a missing key raises error 164 and any other type raises
      // format error 117.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
         } else if (obj instanceof String) {
            // The String form is true only for "true" in any case; any other text gives false, not
            // an error.
            return (new Boolean((String)obj)).booleanValue();
         }
       } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
       }
       AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }
      // Never get here!
      return false;  
  }

  /**
   * read a byte from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public byte getByte(String key) throws JMSException
  {
      Object obj;

      // Accepts a Byte or a String; other types raise format error 117.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Byte) {
            return ((Byte)obj).byteValue();
          } else if (obj instanceof String) {
            return Byte.parseByte((String)obj);
          }
        } catch (NumberFormatException ne) {
             throw ne;
        }  catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }

      // Never get here!
      return 0;
  }

  /**
   * read a byte array from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public byte[] getBytes(String key) throws JMSException
  {
      Object obj;

      // A missing key returns null rather than an error.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          // A value of any other type fails the cast and becomes format error 117.
          return (byte[]) obj;
        } catch (Exception ex) {
          AQjmsError.throwMsgFormatEx(117, ex.getMessage());
          AQjmsError.throwMsgFormatEx(117, null);
        }
      } 

      return null;
  }

  /**
   * read a char from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public char getChar(String key) throws JMSException
  {
      Object obj;

      // Only a Character converts; here a missing key throws NullPointerException rather than a
      // JMS error.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Character) {
            return ((Character)obj).charValue();
          }
        } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           throw new NullPointerException(AQjmsError.getMessage(164));
      }
      // Never get here!
      return 0;
  }

  /**
   * read a double from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public double getDouble(String key) throws JMSException
  {
      Object obj;

      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          // A Float widens to double; a Long or Integer does not convert.
          if (obj instanceof Float) {
            return ((Float)obj).floatValue();
          } else if (obj instanceof Double) {
            return ((Double)obj).doubleValue();
          } else if (obj instanceof String) {
            return (new Double((String)obj)).doubleValue();
          }
        } catch (NumberFormatException ne) {
               throw ne;
        }  catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
       }
       AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }

     // Never get here!
      return 0.0;
  }

  /**
   * read a float from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public float getFloat(String key) throws JMSException
  {
      Object obj;

      // Only a Float or a String converts; a stored Double raises format error 117.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Float) {
            return ((Float)obj).floatValue();
          } else if (obj instanceof String) {
            return (new Float((String)obj)).floatValue();
          }
        } catch (NumberFormatException ne) {
            throw ne;
        } catch (Exception ex) {
            AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }
      
      // Never get here!
      return 0;
  }

  /**
   * read an integer from the Map message body
   *
   * @param key     the name of the integer to be read
  **/
  public int getInt(String key) throws JMSException
  {
      Object obj;

      // Byte, Short, Integer and String convert; a Long raises format error 117 rather than being
      // narrowed.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Byte) {
            return ((Byte)obj).intValue();
          } else if (obj instanceof Short) {
            return ((Short)obj).intValue();
          } else if (obj instanceof Integer) {
            return ((Integer)obj).intValue();
          } else if (obj instanceof String) {
            return (new Integer((String)obj)).intValue();
          }
        } catch (NumberFormatException ne) {
                throw ne;
        } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }
      
      // Never get here!
      return 0;

  }

  /**
   * read an long from the Map message body
   *
   * @param key     the name of the item to be read
  **/
  public long getLong(String key) throws JMSException
  {
      Object obj;

      // Every integral type up to Long widens, and a String is parsed.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Byte) {
            return ((Byte)obj).longValue();
          } else if (obj instanceof Short) {
            return ((Short)obj).longValue();
          } else if (obj instanceof Integer) {
            return ((Integer)obj).longValue();
          } else if (obj instanceof Long) {
            return ((Long)obj).longValue();
          } else if (obj instanceof String) {
            return (new Long((String)obj)).longValue();
          }
        } catch (NumberFormatException ne) {
                throw ne;
        } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }

      // Never get here!
      return 0;
  }

  /**
   * Returns an Enumeration of all the names in the MapMessage
   *
  **/
  public Enumeration getMapNames() throws JMSException
  {
     // Keys of the live map; changing the message while enumerating affects the result.
     return this.mapItemHash.keys();
  }

  /**
   * read an object from the Map message body
   *
   * @param key     the name of the object to be read
  **/
  public java.lang.Object getObject(String key) throws JMSException
  {
    // Returns the stored object itself, or null for a missing key.
    return this.mapItemHash.get(key);
  }

  /**
   * read a short from the Map message body
   *
   * @param key     the name of the short to be read
  **/
  public short getShort(String key) throws JMSException
  {
      Object obj;

      // Byte and Short convert, and a String is parsed; Integer and Long raise format error 117.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          if (obj instanceof Byte) {
            return ((Byte)obj).shortValue();
          } else if (obj instanceof Short) {
            return ((Short)obj).shortValue();
          } else if (obj instanceof String) {
            return (new Short((String)obj)).shortValue();
          }
        } catch (NumberFormatException ne) {
                throw ne;
        } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           AQjmsError.throwEx(164);
      }

      // Never get here!
      return 0;
  }

  /**
   * read a unicode String from the Map message body
   *
   * @param key     the name of the String to be read
  **/
  public java.lang.String getString(String key) throws JMSException
  {
      Object obj;

      // Any stored scalar converts through toString; a byte array raises format error 117.
      if ((obj=this.mapItemHash.get(key)) != null) {
        try {
          // check if their are any primitive objects
          if ((obj instanceof Integer) ||
             (obj instanceof Character) ||
             (obj instanceof Long) ||
             (obj instanceof Float) ||
             (obj instanceof Short) ||
             (obj instanceof Byte) ||
             (obj instanceof Double) ||
             (obj instanceof String) ||
             (obj instanceof Boolean)) {
             return obj.toString();
          }
        } catch (Exception ex) {
             AQjmsError.throwMsgFormatEx(117,
              ex.getMessage());
        }
        AQjmsError.throwMsgFormatEx(117, null);
      } else {
           // If the item is null then we return (String)null
           return null;
      }
      // Never get here!
      return null;
  }

  public boolean itemExists(String key) throws JMSException
  {
     return this.mapItemHash.containsKey(key);
  }

  /** Clear out the message body. Clearing a message's body does not
  *  clear its header values or property entries.
  *
  * <P>If this message body was read-only, calling this method leaves
    * the message body is in the same state as an empty body in a newly
    * created message.
   **/
   public void clearBody() throws JMSException
  {
       // Empties the map in place and makes the body and properties writeable again, as for a new
       // message.
       mapItemHash.clear();
       setAccessMode(AQjmsConstants.READWRITE);
       setPropReadOnly(false);
  }

  AQjmsMapMessage_C getMessageCont()
  {
    return map_msg_cont;
  }

  static byte[] convertHashtableToByteArray(Hashtable mapItemHash)
    throws JMSException 
  {

   // Java serialization of the whole Hashtable; every value must be serializable, which all
   // setter-accepted types are.
   AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertHashtableToByteArray",
       "entry");

   try {
     ByteArrayOutputStream bos;
     ObjectOutputStream oos;
     byte[] bytes;

     bos = new ByteArrayOutputStream();
     oos = new ObjectOutputStream(bos);
     oos.writeObject(mapItemHash);
     bytes = bos.toByteArray();
     AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertHashtableToByteArray",
        "exit");
     return bytes;
   }
   catch (IOException ioe) {
     AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.convertHashtableToByteArray IO", ioe);
     AQjmsError.throwEx(157, ioe.getMessage());
     return null;
   }
  }  // End convert Hashtable to byte array

  static Hashtable convertByteArrayToHashtable(byte[] bytes)
         throws JMSException
  {
    Hashtable mapItemHash = new Hashtable();

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertByteArrayToHashTable",
       "entry");

    try {
         ByteArrayInputStream bis;
         ObjectInputStream ois;

         bis = new ByteArrayInputStream(bytes);
         // Only class names in MAP_BODY_CLASSES may be resolved, so a stream naming any other
         // class fails before that class is loaded.
         ois = new ObjectInputStream(bis) {
             protected Class resolveClass(ObjectStreamClass desc)
                 throws IOException, ClassNotFoundException
             {
                 // Number is listed because deserializing a boxed number also resolves its Number
                 // superclass; a type added to the setters must be listed here too, or messages
                 // carrying it cannot be read back.
                 if (!isMapBodyClass(desc.getName()))
                     throw new InvalidClassException(desc.getName(),
                         "unexpected class in map message body");
                 return super.resolveClass(desc);
             }

             // Proxy classes are never allowed in a map body.
             protected Class resolveProxyClass(String[] interfaces)
                 throws IOException, ClassNotFoundException
             {
                 throw new InvalidClassException(
                     "unexpected proxy class in map message body");
             }
         };
         mapItemHash = (Hashtable)ois.readObject();
    }
    catch (ClassNotFoundException cnf_ex)
    {
         AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.convertByteArrayToHashTable CNF", cnf_ex);
         AQjmsError.throwEx(109, cnf_ex.getMessage());
         // Will never get here
         return null;
    } catch (InvalidClassException ice) {
         AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.convertByteArrayToHashTable ICE", ice);
         AQjmsError.throwEx(156, ice.getMessage());
         // Will never get here
         return null;
    } catch (IOException ioe) {
         AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.convertByteArrayToHashTable IO", ioe);
         AQjmsError.throwEx(157, ioe.getMessage());
         return null;
    }

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.convertByteArrayToHashTable",
       "exit");

    return mapItemHash;
  } // End convertByteArrayToHashtable

  /**
   * Exact name match over the fixed list; array classes appear in their binary form.
   */
  private static boolean isMapBodyClass(String name)
  {
    for (int i = 0; i < MAP_BODY_CLASSES.length; i++)
    {
      if (MAP_BODY_CLASSES[i].equals(name))
        return true;
    }
    return false;
  }


 /**
  * This function populates the MapMessageContainer with the contents of
  * the map message
**/
  void populateMapMessageContainer() throws JMSException
  {
    int bytes_len;
    byte[] bytes=null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.populateMapMessageContainer",
       "entry");

    try {

          // Link the map message header with the raw jms message header
          this.map_msg_cont.setHeader(super.header_ext);

          // The length recorded here decides on read whether the body comes from the raw column or
          // the blob.
          bytes = convertHashtableToByteArray(mapItemHash);

          // get the length of the byte array
          bytes_len = bytes.length;
          AQjmsOracleDebug.trace(5,
             "AQjmsMapMessage.populateMapMessageContainer",
             " bytes_len " + bytes_len);

          map_msg_cont.setBytesLen(new Integer(bytes_len));

          // payloads longer than a RAW can hold are written as a blob later
          if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
          {
            // The lob field is left alone here; write_blob later fills the blob of the stored row.
            map_msg_cont.setBytesRaw(null);
          } else {
              map_msg_cont.setBytesRaw(bytes);
              // Clearing the lob keeps a small payload from also being stored as a blob.
              map_msg_cont.setBytesLob(null);
          }
    } catch (SQLException s_ex)
    {
         AQjmsOracleDebug.traceEx(3,
           "AQjmsMapMessage.populateMapMessageContainer", s_ex);
           throw new AQjmsException(s_ex);
    }

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.populateMapMessageContainer",
       "exit");
    return;
  }

  /**
    * This function writes the map table into the blob
    *
    * @param jdbc_con jdbc connection
	**/
  void write_blob(Connection jdbc_con, String  qtable,
                  byte[] msgid, boolean isGenMessage,
                  boolean isAnydataDest)
    throws JMSException
  {
    int                        bytes_len;
    byte[]                     bytes = null;
    BLOB                       bytes_blob = null;
    ResultSet                  rset;
    oracle.sql.ORADataFactory  factory;

    oracle.jdbc.OracleCallableStatement stmt=null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.write_blob", "entry");

    try {
         // The map is serialized again, so it must be unchanged since populateMapMessageContainer
         // or the length stored there will not match these bytes.
         bytes = convertHashtableToByteArray(mapItemHash);
         bytes_len = bytes.length;

         // populate payload
         if (qtable == null)
         {
           AQjmsOracleDebug.trace(1, "AQjmsMapMessage.write_blob", "Internal error - qtable is null");
           AQjmsError.throwEx(122, "qtable is null");
         }

         AQjmsOracleDebug.trace(5, "AQjmsMapMessage.write_blob",
                   "bytes_len: " + bytes_len);
         // Only oversized bodies need a blob write; smaller ones already went out in the raw
         // column.
         if (bytes_len > AQjmsConstants.MAX_RAW_SIZE) {

              if (isGenMessage)
                factory = AQjmsGenMessage_C.getFactory();
              else
                factory = AQjmsMapMessage_C.getFactory();

              AQjmsOracleDebug.trace(5, "AQjmsMapMessage.write_blob",
                "is_anydata_dest: " + isAnydataDest);

              // An anydata queue holds the payload wrapped, so a database function extracts the
              // blob; other queues map the row through the ORAData factory.
              if (isAnydataDest)
                stmt = (oracle.jdbc.OracleCallableStatement)(jdbc_con.prepareCall("SELECT dbms_aqin.aq$_getblob_from_jmsanydata(user_data) FROM "+ qtable  + " where msgid = ?"));
              else
                stmt = (oracle.jdbc.OracleCallableStatement)(jdbc_con.prepareCall("SELECT user_data FROM "+ qtable  + " where msgid = ?"));

              stmt.setBytes(1, msgid);

              rset = stmt.executeQuery();
              if (rset.next()) {
                if ( isAnydataDest)
                  bytes_blob = ((oracle.jdbc.OracleResultSet)rset).getBLOB(1);
                else {
                  if (isGenMessage)
                    bytes_blob = (((AQjmsGenMessage_C)((oracle.jdbc.OracleResultSet)rset).getORAData(1,factory))).getBytesLob();
                  else
                    bytes_blob = (((AQjmsMapMessage_C)((oracle.jdbc.OracleResultSet)rset).getORAData(1,factory))).getBytesLob();
                }
              }

              // No row for this msgid, or a row without a blob, is error 122.
              if (bytes_blob == null) {
                AQjmsOracleDebug.trace(1, "AQjmsMapMessage.write_blob", "Internal error - bytes_blob is null");
                try { stmt.close(); }
                catch(Exception ex){}
                AQjmsError.throwEx(122, "bytes_blob is null");
              }

              // BLOB positions start at 1, so this writes from the start of the blob.
              bytes_blob.putBytes(1, bytes);

              try { stmt.close(); }
              catch(Exception ex){}

         }  // End if clause
      }
      catch (SQLException s_ex) {
         // stmt is still null if the failure came before prepareCall; that close failure is
         // swallowed along with any other.
         try { stmt.close(); }
         catch(Exception ex){}
         AQjmsOracleDebug.traceEx(3, "AQjmsMapMessaeg.write_blob", s_ex);
         throw new AQjmsException(s_ex);
      }

     AQjmsOracleDebug.trace(4, "AQjmsMapMessage.write_blob", "exit");

   }

 /**
  * This function reads the map table from the map message container
**/
  Hashtable readMapMessageContainer() throws JMSException
  {
    int bytes_len;
    oracle.sql.BLOB bytes_blob=null;
    byte[] bytes=null;

    AQjmsOracleDebug.trace(4, "AQjmsMapMessage.readMapMessageContainer",
        "entry");

    try {
         // Same threshold as populateMapMessageContainer: above MAX_RAW_SIZE the body is read from
         // the blob, otherwise from the raw column.
         bytes_len = map_msg_cont.getBytesLen().intValue();
         AQjmsOracleDebug.trace(5, "AQjmsMapMessage.readMapMessageContainer",
                   "bytes_len: " + bytes_len);
         if (bytes_len > AQjmsConstants.MAX_RAW_SIZE)
         {
            bytes_blob = map_msg_cont.getBytesLob();
            // Reads exactly bytes_len bytes starting at position 1, the first byte of the blob.
            if (bytes_blob != null)
            	bytes = bytes_blob.getBytes(1, bytes_len);
         } else {
               bytes = map_msg_cont.getBytesRaw();
          }
     } catch (SQLException s_ex)
     {
         AQjmsOracleDebug.traceEx(3, "AQjmsMapMessage.readMapMessageContainer", s_ex);
         throw new AQjmsException(s_ex);
     }

     AQjmsOracleDebug.trace(4, "AQjmsMapMessage.readMapMessageContainer", "exit");

     return convertByteArrayToHashtable(bytes);
   }
}
