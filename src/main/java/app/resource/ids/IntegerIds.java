/*
 * Holds three mutable int ids equal to their hex-suffixed names.
 */
package app.resource.ids;

public abstract class IntegerIds {
  public static int integer_7f0b0002 = 2131427330;
  public static int integer_7f0b002c = 2131427372;
  public static int integer_7f0b0038 = 2131427384;
}
