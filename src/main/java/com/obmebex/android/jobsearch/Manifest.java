package com.obmebex.android.jobsearch;

/**
 * Contains required fields that can be used to get the name with the application's package name.
 */
public final class Manifest {
  /**
   * This mirrors the generated Manifest.permission nested-class layout, so the permission name
   * resolves under the app's package.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obmebex.android.jobsearch.permission.C2D_MESSAGE";
  }
}
