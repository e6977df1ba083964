/*
 * Holds one serializable map entry as an integer type code paired with its raw byte value.
 */
package oracle.jms;

import java.io.Serializable;

class AQjmsMapItem implements Serializable {

  int        javatype;
  byte[]     value;

  AQjmsMapItem(int jtype, byte[] v) {
    javatype = jtype;
    value = v;
  }

  byte[] getValue() {
    return value;
  }

  int getjavaType() {
    return javatype;
  }
}
