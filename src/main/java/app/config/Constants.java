package app.config;

/** Defaults for the video player settings. */
public final class Constants {

    /** Default of the "KEY_PREFER_EXTENSION_DECODER" setting, read with Boolean.parseBoolean. */
    public static final String DEFAULT_PREFER_EXTENSION_DECODER = "false";

    private Constants() {
    }
}
