package com.ixletor.vstb7.error

/**
 * An Error that always carries the Exception which caused it.
 */
public interface ExceptionalError : Error {
  /**
   * Gets the underlying exception which caused this error to occur.
   */
  public fun getInternalException(): Exception
}
