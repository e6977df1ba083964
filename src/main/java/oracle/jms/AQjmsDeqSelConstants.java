/*
 * Gives each selector token a kind number and, in tokenImage, a printable form at the index of
 * that kind.
 */
package oracle.jms;

/**
 * The token kinds of the selector language, shared by AQjmsDeqSel and
 * AQjmsParser. Kinds 1 to 4 are the blanks, which are skipped.
 */
public interface AQjmsDeqSelConstants
{
  /**
   * The token manager also returns EOF when reading the input fails while it skips blanks.
   */
  int EOF = 0;
  int JMSMESSAGEID = 5;
  int JMSCORRELATIONID = 6;
  /**
   * LIKE to FALSE is the keyword range: an identifier becomes a keyword when its image, quoted,
   * matches tokenImage here ignoring case; STRING_LITERAL sits inside but its unquoted image never
   * matches.
   */
  int LIKE = 7;
  int AND = 8;
  int OR = 9;
  int NOT = 10;
  int BETWEEN = 11;
  int IN = 12;
  int IS = 13;
  int NULL = 14;
  int ESCAPE = 15;
  int TRUE = 16;
  int STRING_LITERAL = 17;
  int FALSE = 18;
  int SEMICOLON = 19;
  int EQ = 20;
  int NE = 21;
  int LT = 22;
  int LE = 23;
  int GT = 24;
  int GE = 25;
  int PLUS = 26;
  int MINUS = 27;
  int STAR = 28;
  int SLASH = 29;
  int LPAREN = 30;
  int RPAREN = 31;
  int COMMA = 32;
  int EXACT_NUMERIC_LITERAL = 33;
  int APPROXIMATE_NUMERIC_LITERAL = 34;
  int IDENTIFIER = 35;

  /**
   * Keyword lookup indexes this array by kind, so entries must stay in kind order.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"JMSMessageID\"",
    "\"JMSCorrelationID\"",
    "\"LIKE\"",
    "\"AND\"",
    "\"OR\"",
    "\"NOT\"",
    "\"BETWEEN\"",
    "\"IN\"",
    "\"IS\"",
    "\"NULL\"",
    "\"ESCAPE\"",
    "\"TRUE\"",
    "<STRING_LITERAL>",
    "\"FALSE\"",
    "\";\"",
    "\"=\"",
    "\"<>\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "<EXACT_NUMERIC_LITERAL>",
    "<APPROXIMATE_NUMERIC_LITERAL>",
    "<IDENTIFIER>",
  };
}
