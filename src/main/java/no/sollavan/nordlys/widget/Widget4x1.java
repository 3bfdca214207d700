/*
 * Provider for the 4x1 widget; all behavior comes from BaseWidget.
 */
package no.sollavan.nordlys.widget;

/** 4×1 widget. */
public final class Widget4x1 extends BaseWidget {
  @Override WidgetUpdater.Size size() { return WidgetUpdater.Size.S4X1; }
}
