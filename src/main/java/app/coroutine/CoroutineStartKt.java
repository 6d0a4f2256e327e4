package app.coroutine;

import a6.i_2;
import a6.j_2;
import a6.n_2;

import c6.d_2;

import k6.l_2;
import k6.p_2;

import u6.g_2;

public abstract class CoroutineStartKt {
    /**
     * Starts the continuation with a unit result; a throw during setup is routed to completion.
     */
    public static final void startCoroutine(d_2 $self$startCoroutine, d_2 completion) {
        try {
            d_2 $this$startCoroutine$iv$iv = d6.b_2.b($self$startCoroutine);
            i_2.a_2 companion = i_2.e;
            // The trailing 2 and null are the default-argument mask and placeholder of the called
            // helper.
            g_2.c($this$startCoroutine$iv$iv, i_2.a(n_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    /**
     * Delivers the failure to the continuation, then rethrows it unchecked so the caller still
     * sees it.
     */
    private static final void resumeWithException(d_2 continuation, Throwable exception) {
        i_2.a_2 companion = i_2.e;
        continuation.g(i_2.a(j_2.a(exception)));
        throw sneakyThrow(exception);
    }

    /**
     * Like startCoroutine, but builds the continuation from the block, receiver and completion and
     * passes onCancellation.
     */
    public static final void startCoroutineCancellable(p_2 $self$startCoroutineCancellable, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            d_2 $this$startCoroutineCancellable$iv = d6.b_2.b(d6.b_2.a($self$startCoroutineCancellable, receiver, completion));
            i_2.a_2 companion = i_2.e;
            g_2.b($this$startCoroutineCancellable$iv, i_2.a(n_2.a), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }
    /**
     * Bit 4 in flags means onCancellation was not supplied, so it is replaced by null.
     */
    public static void startCoroutineCancellableWithDefaults(p_2 $self$startCoroutineCancellable, Object receiver, d_2 completion, l_2 onCancellation, int flags, Object obj) { if ((flags & 4) != 0)
            onCancellation = (l_2)null;
        startCoroutineCancellable($self$startCoroutineCancellable, receiver, completion, onCancellation); }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
