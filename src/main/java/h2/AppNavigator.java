package h2;

/**
 * Other-version helpers; each forwards to the program's own helper that does the job.
 */
public class AppNavigator {
	// ---- applock ----

	// ---- burglar ----

	// ---- traffic ----

	// ---- browser ----

	// ---- push ----

}
