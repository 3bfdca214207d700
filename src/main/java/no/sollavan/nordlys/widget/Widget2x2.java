/*
 * Provider for the 2x2 widget; all behavior comes from BaseWidget.
 */
package no.sollavan.nordlys.widget;

/** 2×2 widget. */
public final class Widget2x2 extends BaseWidget {
  @Override WidgetUpdater.Size size() { return WidgetUpdater.Size.S2X2; }
}
