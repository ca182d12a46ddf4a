/*
 * Holds ten mutable static int ids whose values equal their names' hex suffixes; for example,
 * 0x7f08009f gives 2131230879.
 */
package app.resource.ids;

public abstract class DrawableIds {
  public static int drawable_7f08009f = 2131230879;
  public static int drawable_7f08011d = 2131231005;
  public static int drawable_7f08011f = 2131231007;
  public static int drawable_7f080173 = 2131231091;
  public static int drawable_7f080174 = 2131231092;
  public static int drawable_7f080175 = 2131231093;
  public static int drawable_7f08017e = 2131231102;
  public static int drawable_7f080181 = 2131231105;
  public static int drawable_7f080187 = 2131231111;
  /**
   * The largest entry, 0x7f080197, is 2131231127.
   */
  public static int drawable_7f080197 = 2131231127;
}
