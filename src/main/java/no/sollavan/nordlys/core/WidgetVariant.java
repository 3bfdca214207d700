/*
 * Names the faces a widget tile can take and the smallest tile, in dp, each one needs. The step
 * arrays list the faces of one widget kind from the smallest up; pick returns the largest one the
 * tile holds, and the smallest when none fits or the size is unknown (0).
 */
package no.sollavan.nordlys.core;

/** Widget faces by minimum size, with the number of recipe chips or rows each shows. */
public enum WidgetVariant {
  BAR_0(110, 40, 0),
  BAR_1(180, 40, 1),
  BAR_2(250, 40, 2),
  SQUARE_COMPACT(110, 110, 0),
  SQUARE(140, 140, 0),
  SQUARE_TALL(140, 200, 1),
  SWITCH(40, 40, 0),
  SWITCH_LARGE(57, 110, 0);

  /** Faces of the 4x1 bar. */
  public static final WidgetVariant[] BAR_STEPS = {BAR_0, BAR_1, BAR_2};
  /** Faces of the 2x2 square. */
  public static final WidgetVariant[] SQUARE_STEPS = {SQUARE_COMPACT, SQUARE, SQUARE_TALL};
  /** Faces of the power switch. */
  public static final WidgetVariant[] SWITCH_STEPS = {SWITCH, SWITCH_LARGE};

  /** Smallest tile width and height in dp. */
  public final int minW, minH;
  /** Recipe chips or rows the face shows. */
  public final int recipes;

  WidgetVariant(int minW, int minH, int recipes) {
    this.minW = minW;
    this.minH = minH;
    this.recipes = recipes;
  }

  public boolean isBar() {
    return this == BAR_0 || this == BAR_1 || this == BAR_2;
  }

  public boolean isSwitch() {
    return this == SWITCH || this == SWITCH_LARGE;
  }

  /** The last of the steps that fits a w x h dp tile; the first when none does. */
  public static WidgetVariant pick(WidgetVariant[] steps, int w, int h) {
    WidgetVariant out = steps[0];
    for (WidgetVariant v : steps) if (v.minW <= w && v.minH <= h) out = v;
    return out;
  }
}
