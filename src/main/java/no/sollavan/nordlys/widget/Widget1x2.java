/*
 * Provider for the 1x2 widget; all behavior comes from BaseWidget.
 */
package no.sollavan.nordlys.widget;

/** 1×2 widget. */
public final class Widget1x2 extends BaseWidget {
  @Override WidgetUpdater.Size size() { return WidgetUpdater.Size.S1X2; }
}
