package cn.dorledor.battery;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
