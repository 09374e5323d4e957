package com.welrotec.idgo800.internal.callback;

/**
 * Listener for size changes.
 *
 */
public interface SizeListener 
{
  /**
   * Handle the size change
   *
   * @param width    width
   * @param height   height
   */
  public void onSizeChanged(int width, int height);
}
