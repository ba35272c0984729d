package app.coroutine;

import bf.m_2;
import bf.n_2;
import bf.t_2;

import ef.d_2;

import kotlinx.coroutines.internal.g_2;

import lf.l_2;
import lf.p_2;

public final class ContinuationStartKt {
  public static final void startCoroutine(d_2<? super t_2> continuation, d_2<?> completion) {
    try {
      d_2 intercepted = ff.b_2.b(continuation);
      m_2.a_2 companion = m_2.b;
      g_2.c(intercepted, m_2.b(t_2.a), null, 2, null);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  public static void startCoroutineCancellable(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object marker) {
    // Bit 4 of the mask marks an omitted onCancellation argument
    if ((mask & 4) != 0) {
      onCancellation = null;
    }
    // Bits of mask other than 4 are ignored.
    ContinuationStartKt.startCoroutineCatching(block, receiver, completion, onCancellation);
  }

  public static final <R, T> void startCoroutineCatching(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
      d_2<? super T> completion, l_2<? super Throwable, t_2> onCancellation) {
    try {
      d_2 intercepted = ff.b_2.b(ff.b_2.a(block, receiver, completion));
      m_2.a_2 companion = m_2.b;

      g_2.b(intercepted, m_2.b(t_2.a), onCancellation);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  // Fails the completion, then rethrows the cause without declaring it
  private static final void resumeWithException(d_2<?> completion, Throwable exception) {
    m_2.a_2 companion = m_2.b;
    completion.resumeWith(m_2.b(n_2.a(exception)));
    // This outer throw is never reached. It only tells the compiler that the method cannot
    // complete normally.
    throw ContinuationStartKt.<RuntimeException>sneakyThrow(exception);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased and does nothing at runtime, so checked throwables escape without a
    // throws clause.
    throw (T) thrown;
  }
}
