package com.galvonex.qinzaina;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
