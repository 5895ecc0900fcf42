/*
 * Holds a single public integer id constant, themeStyle, and nothing else.
 */
package app.resources;

public final class ThemeIds {
  public static final int themeStyle = 2131886641;
}
