// Stand-in for the OTV player SDK's build constants.
package nagra.otv.sdk;

public final class BuildConfig {
  public static final String VERSION_NAME = "0.0.0-stand-in";
}
