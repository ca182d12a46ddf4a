/*
 * Holds a flat table of mutable static int ids, each named by a prefix and eight hex digits that
 * spell the same number as its value.
 */
package app.resource.ids;

/**
 * Being abstract with no abstract members, the class cannot be created with new, so its ids are
 * shared static state rather than anything held per instance.
 */
public abstract class AttrIds {
  /**
   * Worked check of the naming rule: 0x7f040000 is 2130968576, and adding 0x3d (61) gives
   * 2130968637, so a new entry's value can be derived from its name the same way.
   */
  public static int attr_7f04003d = 2130968637;
  public static int attr_7f040067 = 2130968679;
  public static int attr_7f04008d = 2130968717;
  public static int attr_7f040090 = 2130968720;
  public static int attr_7f0400e7 = 2130968807;
  public static int attr_7f04011e = 2130968862;
  public static int attr_7f040126 = 2130968870;
  public static int attr_7f040129 = 2130968873;
  public static int attr_7f04012b = 2130968875;
  public static int attr_7f040139 = 2130968889;
  public static int attr_7f04013b = 2130968891;
  public static int attr_7f04013c = 2130968892;
  public static int attr_7f040140 = 2130968896;
  public static int attr_7f040142 = 2130968898;
  public static int attr_7f040184 = 2130968964;
  public static int attr_7f0401d3 = 2130969043;
  public static int attr_7f0401d4 = 2130969044;
  public static int attr_7f0401d5 = 2130969045;
  public static int attr_7f0402a2 = 2130969250;
  public static int attr_7f0402a3 = 2130969251;
  public static int attr_7f0402b3 = 2130969267;
  /**
   * The fields are not final, so they are not compile-time constants: each read fetches the
   * current value at run time, any code can reassign one, and none can serve as a switch case
   * label.
   */
  public static int attr_7f040344 = 2130969412;
  public static int attr_7f040345 = 2130969413;
  public static int attr_7f040349 = 2130969417;
  public static int attr_7f040353 = 2130969427;
  public static int attr_7f040354 = 2130969428;
  public static int attr_7f04035b = 2130969435;
  public static int attr_7f04035e = 2130969438;
  public static int attr_7f040368 = 2130969448;
  public static int attr_7f04036f = 2130969455;
  public static int attr_7f040370 = 2130969456;
  public static int attr_7f040371 = 2130969457;
  public static int attr_7f040386 = 2130969478;
  public static int attr_7f040394 = 2130969492;
  public static int attr_7f040398 = 2130969496;
  public static int attr_7f04039a = 2130969498;
  public static int attr_7f04039c = 2130969500;
  public static int attr_7f04039d = 2130969501;
  public static int attr_7f04039e = 2130969502;
  public static int attr_7f0403a3 = 2130969507;
  public static int attr_7f0403a4 = 2130969508;
  public static int attr_7f0403a6 = 2130969510;
  public static int attr_7f0403a7 = 2130969511;
  public static int attr_7f0403aa = 2130969514;
  public static int attr_7f0403ba = 2130969530;
  public static int attr_7f0403cb = 2130969547;
  public static int attr_7f040457 = 2130969687;
  public static int attr_7f040462 = 2130969698;
  public static int attr_7f040491 = 2130969745;
  public static int attr_7f0404a9 = 2130969769;
  public static int attr_7f0404aa = 2130969770;
  public static int attr_7f0404ac = 2130969772;
  public static int attr_7f0404ad = 2130969773;
  public static int attr_7f0404ae = 2130969774;
  public static int attr_7f0404af = 2130969775;
  public static int attr_7f040515 = 2130969877;
  public static int attr_7f040537 = 2130969911;
  /**
   * All entries share the high half 0x7f04 and rise in the low half, here up to 0x5c1 (1473).
   * Because the top byte 0x7f is below 0x80, every value stays positive and under
   * Integer.MAX_VALUE.
   */
  public static int attr_7f0405c1 = 2130970049;
}
