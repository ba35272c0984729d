package app.throwables;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import java.lang.reflect.Method;

/**
 * Adds suppressed exceptions to a {@link Throwable} through reflection, so it works
 * whether or not the runtime provides {@code Throwable.addSuppressed}.
 */
public class SuppressedExceptions {

	/**
	 * Adds {@code exception} to the suppressed exceptions of {@code cause}, if the runtime supports it.
	 *
	 * @param exception the exception to add to the list of suppressed exceptions.
	 */
	public void addSuppressed(Throwable cause, Throwable exception) {
		try {
			Intrinsics.checkNotNullParameter(cause, "cause");
			Intrinsics.checkNotNullParameter(exception, "exception");
			Method addSuppressedMethod = SuppressionMethods.addSuppressedMethod;
			if (addSuppressedMethod != null) {
				// Without the method this does nothing.
				addSuppressedMethod.invoke(cause, exception);
			}
		} catch (Throwable thrown) {
			// Every failure propagates unchecked. A throw from addSuppressed itself arrives
			// wrapped in InvocationTargetException.
			throw sneakyThrow(thrown);
		}
	}

	public Random getStrategy() {
		return Random.Default;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates unchanged. The return type lets
		// callers write "throw".
		throw (T) thrown;
	}

	/**
	 * Holds the reflected {@code Throwable.addSuppressed} and {@code Throwable.getSuppressed} methods,
	 * looked up once when this class is first used.
	 */
	private static final class SuppressionMethods {
		public static final SuppressionMethods INSTANCE = new SuppressionMethods();

		public static final Method addSuppressedMethod;

		public static final Method getSuppressedMethod;

		static {
			Method[] array = Throwable.class.getMethods();
			Intrinsics.checkNotNullExpressionValue(array, "throwableMethods");

			Method addSuppressed = null;
			// Only a method taking exactly one Throwable parameter counts. If none is found, the
			// field stays null.
			for (Method it : array) {
				if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
					Class[] paramList = it.getParameterTypes();
					Intrinsics.checkNotNullExpressionValue(paramList, "it.parameterTypes");
					if (Intrinsics.areEqual(ArraysKt.singleOrNull(paramList), Throwable.class)) {
						addSuppressed = it;
						break;
					}
				}
			}

			addSuppressedMethod = addSuppressed;

			Method getSuppressed = null;
			for (Method it : array) {
				// The first method with this name is taken, whatever its parameters.
				if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
					getSuppressed = it;
					break;
				}
			}

			getSuppressedMethod = getSuppressed;
		}
	}
}
