/*
 * Provider for the 4x2 landscape widget; behavior comes from BaseWidget.
 */
package no.sollavan.nordlys.widget;

/** Landscape widget: 4 cols × 2 rows. */
public final class Widget4x2 extends BaseWidget {
  @Override WidgetUpdater.Size size() { return WidgetUpdater.Size.S4X2; }
}
