/*
 * Lazy holder: the instance is created when InstanceHolder is first initialized, and the private
 * constructor blocks construction outside this class.
 */
package com.mivorio.dev625086.app601991;

public final class Singleton
{
  private Singleton () {

  }

  static final class InstanceHolder
  {
    public static final Singleton instance = new Singleton ();
  }
}
