package com.velvodex.pandora;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
