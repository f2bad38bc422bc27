/*
 * Declares an empty utility class with no fields or methods.
 */
package com.galvonex.qinzaina.tools;

public class ConfigUtil {
}
