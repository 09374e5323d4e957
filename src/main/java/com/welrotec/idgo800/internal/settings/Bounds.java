package com.welrotec.idgo800.internal.settings;

import android.graphics.Rect;

/**
 * Holds a bounding rectangle.
 *
 */
public final class Bounds
{
  /** Bounds. */
  public Rect bounds;
}
