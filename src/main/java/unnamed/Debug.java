package unnamed;

/**
 * Log output for the screens: a failed check only logs and goes on.
 */
public final class Debug {

	public static final void log(final String line) {

		System.out.println(line);
	}

	public static final void check(final boolean condition, final String message) {

		if (!condition) {

			log(message);
		}
	}
}
