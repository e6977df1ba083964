package oracle.AQ;

/**
 *
 * Constants of the AQ layer.
 */
public class AQConstants
{
    public static final int OBJECT_TYPE_PAYLOAD = 1;
    public static final int RAW_TYPE_PAYLOAD = 2;
}
