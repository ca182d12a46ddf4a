/*
 * Holds mutable static int ids in the 0x7f0d block, each field's value matching the hex digits of
 * its name.
 */
package app.resource.ids;

public abstract class LayoutIds {
  /**
   * Worked example: 0x7f0d0000 is 2131558400 and 0x21 is 33, so this field is 2131558433.
   */
  public static int layout_7f0d0021 = 2131558433;
  public static int layout_7f0d002d = 2131558445;
  public static int layout_7f0d002e = 2131558446;
  public static int layout_7f0d002f = 2131558447;
  public static int layout_7f0d0044 = 2131558468;
  public static int layout_7f0d0045 = 2131558469;
  public static int layout_7f0d004c = 2131558476;
  public static int layout_7f0d004d = 2131558477;
  public static int layout_7f0d004e = 2131558478;
  public static int layout_7f0d0050 = 2131558480;
  public static int layout_7f0d0051 = 2131558481;
  public static int layout_7f0d0052 = 2131558482;
  public static int layout_7f0d0053 = 2131558483;
  public static int layout_7f0d0063 = 2131558499;
  public static int layout_7f0d0064 = 2131558500;
  public static int layout_7f0d0065 = 2131558501;
  public static int layout_7f0d0067 = 2131558503;
  public static int layout_7f0d0069 = 2131558505;
  public static int layout_7f0d006c = 2131558508;
  public static int layout_7f0d006d = 2131558509;
  public static int layout_7f0d0072 = 2131558514;
  public static int layout_7f0d0073 = 2131558515;
  /**
   * The values ascend with the suffix up to 0x79 (121), giving 2131558521. The fields are not
   * final, so reassigning one alters it for every reader.
   */
  public static int layout_7f0d0079 = 2131558521;
}
