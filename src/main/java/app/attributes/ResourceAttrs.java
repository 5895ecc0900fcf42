/*
 * Holds one public constant array of two integer attribute ids.
 */
package app.attributes;

public final class ResourceAttrs {
  public static final int[] attrIds = { 2130968689, 2130968690 };
}
