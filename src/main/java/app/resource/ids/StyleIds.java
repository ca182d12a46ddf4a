/*
 * Holds mutable static int ids in the 0x7f13 block, each equal to the hex digits that end its
 * name.
 */
package app.resource.ids;

public abstract class StyleIds {
  /**
   * Worked example: 0x7f130000 is 2131951616 and 0x164 is 356, so this field holds 2131951972.
   */
  public static int style_7f130164 = 2131951972;
  public static int style_7f1301b4 = 2131952052;
  public static int style_7f13026f = 2131952239;
  public static int style_7f1302af = 2131952303;
  public static int style_7f1302b7 = 2131952311;
  public static int style_7f1302c5 = 2131952325;
  public static int style_7f1303c3 = 2131952579;
  public static int style_7f1303c4 = 2131952580;
  public static int style_7f1303c5 = 2131952581;
  public static int style_7f1303cc = 2131952588;
  public static int style_7f1303cd = 2131952589;
  public static int style_7f13043f = 2131952703;
  public static int style_7f130474 = 2131952756;
  public static int style_7f1304a2 = 2131952802;
  public static int style_7f1304a3 = 2131952803;
  public static int style_7f1304ab = 2131952811;
  public static int style_7f1304b9 = 2131952825;
  public static int style_7f1304c3 = 2131952835;
  public static int style_7f1304c4 = 2131952836;
  public static int style_7f1304c7 = 2131952839;
  public static int style_7f1304cb = 2131952843;
  public static int style_7f1304cc = 2131952844;
  public static int style_7f1304e4 = 2131952868;
  public static int style_7f130505 = 2131952901;
  public static int style_7f130507 = 2131952903;
  /**
   * The largest suffix, 0x50f (1295), yields 2131952911. Like the other fields, it is not final
   * and can be reassigned by any code that sees the class.
   */
  public static int style_7f13050f = 2131952911;
}
