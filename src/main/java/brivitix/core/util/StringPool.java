/*
 * Shared charset names, for places that expect an encoding name.
 */
package brivitix.core.util;

public interface StringPool {
    String UTF_8 = "UTF-8";
    String ISO_8859_1 = "ISO-8859-1";
}
