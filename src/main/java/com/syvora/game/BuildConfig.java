package com.syvora.game;

public final class BuildConfig {
  public static final boolean DEBUG=Boolean.parseBoolean("true");
  public static final String APPLICATION_ID="com.torvito.game";
  public static final String BUILD_TYPE="debug";
  public static final String FLAVOR="standard";
  public static final int VERSION_CODE=224;
  public static final String VERSION_NAME="0.4.96-wallet-links";
}
