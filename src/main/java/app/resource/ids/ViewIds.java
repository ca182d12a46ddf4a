/*
 * Stores mutable static int ids in the 0x7f0a block, each named with eight hex digits that match
 * the field's value.
 */
package app.resource.ids;

/**
 * The abstract modifier with no abstract methods means no instance can be made with new, and the
 * static fields give one copy per loaded class, shared by all callers.
 */
public abstract class ViewIds {
  /**
   * Worked example: 0x7f0a0000 is 2131361792 and 0x84 is 132, giving 2131361924.
   */
  public static int id_7f0a0084 = 2131361924;
  public static int id_7f0a008f = 2131361935;
  public static int id_7f0a0091 = 2131361937;
  public static int id_7f0a009a = 2131361946;
  public static int id_7f0a00b3 = 2131361971;
  public static int id_7f0a00b4 = 2131361972;
  public static int id_7f0a012b = 2131362091;
  public static int id_7f0a0134 = 2131362100;
  public static int id_7f0a0145 = 2131362117;
  /**
   * The suffixes 0x162 through 0x16e are consecutive, so the values climb by one from 2131362146
   * to 2131362158. Because 0x16f is absent, the next entry jumps by two to 2131362160.
   */
  public static int id_7f0a0162 = 2131362146;
  public static int id_7f0a0163 = 2131362147;
  public static int id_7f0a0164 = 2131362148;
  public static int id_7f0a0165 = 2131362149;
  public static int id_7f0a0166 = 2131362150;
  public static int id_7f0a0167 = 2131362151;
  public static int id_7f0a0168 = 2131362152;
  public static int id_7f0a0169 = 2131362153;
  public static int id_7f0a016a = 2131362154;
  public static int id_7f0a016b = 2131362155;
  public static int id_7f0a016c = 2131362156;
  public static int id_7f0a016d = 2131362157;
  public static int id_7f0a016e = 2131362158;
  public static int id_7f0a0170 = 2131362160;
  public static int id_7f0a0171 = 2131362161;
  public static int id_7f0a0172 = 2131362162;
  public static int id_7f0a0173 = 2131362163;
  public static int id_7f0a017b = 2131362171;
  public static int id_7f0a017d = 2131362173;
  public static int id_7f0a017e = 2131362174;
  public static int id_7f0a017f = 2131362175;
  public static int id_7f0a0180 = 2131362176;
  public static int id_7f0a0182 = 2131362178;
  public static int id_7f0a0183 = 2131362179;
  public static int id_7f0a0184 = 2131362180;
  public static int id_7f0a0185 = 2131362181;
  public static int id_7f0a0186 = 2131362182;
  public static int id_7f0a0189 = 2131362185;
  public static int id_7f0a0190 = 2131362192;
  public static int id_7f0a0192 = 2131362194;
  public static int id_7f0a0193 = 2131362195;
  public static int id_7f0a0196 = 2131362198;
  public static int id_7f0a0199 = 2131362201;
  public static int id_7f0a019a = 2131362202;
  public static int id_7f0a019b = 2131362203;
  public static int id_7f0a019c = 2131362204;
  public static int id_7f0a019d = 2131362205;
  public static int id_7f0a019e = 2131362206;
  public static int id_7f0a019f = 2131362207;
  public static int id_7f0a01a0 = 2131362208;
  public static int id_7f0a01a2 = 2131362210;
  /**
   * These fields are not final, so they are not constant expressions and cannot appear as case
   * labels in a switch, which leaves callers comparing against them with if chains or similar.
   */
  public static int id_7f0a0208 = 2131362312;
  public static int id_7f0a0213 = 2131362323;
  public static int id_7f0a0214 = 2131362324;
  public static int id_7f0a024b = 2131362379;
  public static int id_7f0a024c = 2131362380;
  public static int id_7f0a024e = 2131362382;
  public static int id_7f0a024f = 2131362383;
  public static int id_7f0a0250 = 2131362384;
  public static int id_7f0a0251 = 2131362385;
  public static int id_7f0a0252 = 2131362386;
  public static int id_7f0a0253 = 2131362387;
  /**
   * The highest suffix, 0x26c (620), gives 2131362412, still well below Integer.MAX_VALUE.
   */
  public static int id_7f0a026c = 2131362412;
}
