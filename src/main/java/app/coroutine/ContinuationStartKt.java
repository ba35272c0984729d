/*
 * Starts coroutines by creating or taking a continuation, intercepting it with its context's
 * dispatcher and resuming it with Unit through cancellable dispatch. If starting throws, the
 * completion continuation is resumed with that failure and the same throwable is then rethrown to
 * the caller. Checked throwables pass through unchanged via an unchecked generic cast.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ContinuationStartKt {
  /**
   * The given continuation is already created, so it is only intercepted and resumed; setup errors
   * fail the completion.
   */
  public static final void startCoroutine(Continuation<? super Unit> continuation, Continuation<?> completion) {
    try {
      Continuation intercepted = IntrinsicsKt.intercepted(continuation);
      Result.Companion companion = Result.Companion;
      DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  /**
   * The mask and marker follow a default-argument pattern in which set mask bits mark parameters
   * the caller left out.
   */
  public static void startCoroutineCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
    // Bit 4 of the mask marks an omitted onCancellation argument
    if ((mask & 4) != 0) {
      onCancellation = null;
    }
    ContinuationStartKt.startCoroutineCatching(block, receiver, completion, onCancellation);
  }

  public static final <R, T> void startCoroutineCatching(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
      Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
    try {
      // Builds the coroutine from the block with the receiver and completion, then intercepts it
      // so the first resume runs on the context's dispatcher.
      Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
      Result.Companion companion = Result.Companion;

      DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  // Fails the completion, then rethrows the cause without declaring it
  private static final void resumeWithException(Continuation<?> completion, Throwable exception) {
    Result.Companion companion = Result.Companion;
    completion.resumeWith(ResultKt.createFailure(exception));
    throw ContinuationStartKt.<RuntimeException>sneakyThrow(exception);
  }

  /**
   * Because T is erased, the cast is never checked at run time and any throwable, checked or not,
   * is thrown as is; the RuntimeException return type only lets callers write it after throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
