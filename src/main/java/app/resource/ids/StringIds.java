/*
 * Keeps a table of mutable static int ids sharing the high half 0x7f12, each valued at the hex
 * number its name ends with.
 */
package app.resource.ids;

/**
 * As an abstract class without abstract methods it cannot be instantiated, so readers reach the
 * ids only as static fields.
 */
public abstract class StringIds {
  /**
   * Worked example: 0x7f120000 is 2131886080 and 0x24 is 36, so this id is 2131886116.
   */
  public static int string_7f120024 = 2131886116;
  public static int string_7f120051 = 2131886161;
  public static int string_7f120052 = 2131886162;
  public static int string_7f120053 = 2131886163;
  public static int string_7f120054 = 2131886164;
  public static int string_7f12006d = 2131886189;
  public static int string_7f1200b4 = 2131886260;
  public static int string_7f1200ce = 2131886286;
  public static int string_7f1200d0 = 2131886288;
  public static int string_7f1200e3 = 2131886307;
  public static int string_7f1200e4 = 2131886308;
  public static int string_7f1200e5 = 2131886309;
  public static int string_7f1200e6 = 2131886310;
  public static int string_7f1200e7 = 2131886311;
  public static int string_7f1200f1 = 2131886321;
  public static int string_7f1200f2 = 2131886322;
  public static int string_7f1200f3 = 2131886323;
  public static int string_7f1200f6 = 2131886326;
  public static int string_7f120102 = 2131886338;
  public static int string_7f12010d = 2131886349;
  public static int string_7f12010e = 2131886350;
  public static int string_7f12010f = 2131886351;
  public static int string_7f120110 = 2131886352;
  public static int string_7f120111 = 2131886353;
  public static int string_7f120112 = 2131886354;
  public static int string_7f120116 = 2131886358;
  public static int string_7f120117 = 2131886359;
  /**
   * Consecutive suffixes from 0x11a to 0x121 give consecutive values (2131886362 to 2131886369),
   * and the missing 0x122 shows up as a skipped value.
   */
  public static int string_7f12011a = 2131886362;
  public static int string_7f12011b = 2131886363;
  public static int string_7f12011c = 2131886364;
  public static int string_7f12011d = 2131886365;
  public static int string_7f12011e = 2131886366;
  public static int string_7f12011f = 2131886367;
  public static int string_7f120120 = 2131886368;
  public static int string_7f120121 = 2131886369;
  public static int string_7f120123 = 2131886371;
  public static int string_7f120124 = 2131886372;
  public static int string_7f120125 = 2131886373;
  public static int string_7f12012c = 2131886380;
  public static int string_7f120130 = 2131886384;
  public static int string_7f120131 = 2131886385;
  public static int string_7f120132 = 2131886386;
  public static int string_7f120133 = 2131886387;
  public static int string_7f120134 = 2131886388;
  public static int string_7f120135 = 2131886389;
  public static int string_7f120136 = 2131886390;
  public static int string_7f120137 = 2131886391;
  public static int string_7f120138 = 2131886392;
  public static int string_7f120139 = 2131886393;
  public static int string_7f120147 = 2131886407;
  /**
   * These fields lack final, so they are read at run time rather than folded into callers, and
   * none can be a switch case label. The last, 0x156, is 2131886422.
   */
  public static int string_7f120156 = 2131886422;
}
