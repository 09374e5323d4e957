package com.welrotec.idgo800.internal.callback;

/**
 * Page navigation callbacks.
 *
 */
public interface PageNavigator
{
  /**
   * Selects the given position.
   *
   * @param pos position
   */
  public void select(int pos);
  
  /**
   * Computes a value for the given position.
   *
   * @param pos position
   * @return computed value
   */
  public int measure(int pos);
  
  /**
   * Set the lower and upper bounds.
   * 
   * @param lower bound
   * @param upper bound
   */
  public void setRange(int lower, int upper);
  
  /**
   * Reset the selector.
   */
  public void reset();
}
