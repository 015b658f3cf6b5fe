package gg.sydevex.plugin.libs.gson.internal;

/** Provides build-time configuration for Gson. */
public final class GsonBuildConfig {
  /** Version name of Gson. */
  public static final String VERSION = "2.11.0";

  /**
   * The private constructor prevents instantiation, because the class only holds constants.
   */
  private GsonBuildConfig() {}
}
