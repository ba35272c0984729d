package locator;

import java.lang.reflect.Constructor;

/**
 * Creates the implementation of an abstract service: for a type named X it builds X_Imp from the
 * same package, with the given constructor parameter types and arguments (null for none).
 */
public final class ServiceLocator {

    private ServiceLocator() {
    }

    public static <T> T createInstance(Class<T> type, Class<?>[] parameterTypes, Object[] arguments) {
        try {
            Class<? extends T> implementation = Class.forName(type.getName() + "_Imp").asSubclass(type);
            Constructor<? extends T> constructor = implementation.getDeclaredConstructor(parameterTypes == null ? new Class<?>[0] : parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(arguments == null ? new Object[0] : arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation for " + type.getName(), e);
        }
    }
}
