package radio.brasov;

/** Build configuration */
public final class BuildConfig {
	/** Flag used to determine whether the project was built as debuggable */
    public final static boolean DEBUG = true;
}
