/*
 * Factory yielding a String from a Context: each get call takes a fresh Context from the provider
 * and passes it to ContextModule.provideContext.
 */
package transport.storage;

import af.Provider;

import android.content.Context;

import c2.Factory;
import c2.Preconditions;

public final class ContextStringFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public ContextStringFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return provideValue(contextProvider.get());
  }

  public static ContextStringFactory create(Provider<Context> contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  /**
   * A null result from ContextModule.provideContext is rejected by checkNotNull with the given
   * message.
   */
  public static String provideValue(Context context) {
    return Preconditions.checkNotNull(ContextModule.provideContext(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
