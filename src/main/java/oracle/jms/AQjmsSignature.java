package oracle.jms;

import oracle.AQ.AQSignature;

/**
 * define an optimized signature object for efficient retrieval of a message
 *  by reference
 *
 */
public class AQjmsSignature extends AQSignature
{
};
