/*
 * Holds position constants for two int arrays of attribute ids: index0 and index1 address the two
 * themeAttrs entries, and index2 through index8 address the seven styleableAttrs entries.
 */
package app.resources;

public final class StyleableIds {
  // Indices into themeAttrs
  public static final int index0 = 0;
  
  public static final int index1 = 1;
  
  // Indices into styleableAttrs
  public static final int index2 = 0;
  
  public static final int index3 = 1;
  
  public static final int index4 = 2;
  
  public static final int index5 = 3;
  
  public static final int index6 = 4;
  
  public static final int index7 = 5;
  
  public static final int index8 = 6;
  
  /**
   * Seven entries, so index8's value of 6 is the last valid position.
   */
  public static final int[] styleableAttrs = { 16842931, 2130968969, 2130968970, 2130968971, 2130969016, 2130969025, 2130969026 };
  
  public static final int[] themeAttrs = new int[] { 2130968960, 2130969206 };
}
