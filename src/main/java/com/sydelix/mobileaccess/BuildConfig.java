package com.sydelix.mobileaccess;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
