/*
 * Starts coroutines by resuming an intercepted continuation with Unit through the cancellable
 * dispatch helper, so the first step goes through the context's dispatcher. If that start throws,
 * the completion receives the failure and the same throwable is then rethrown to the caller. The
 * WithDefaults entry point resolves an omitted onCancellation argument before delegating.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(Continuation $self$startCoroutine, Continuation completion) {
        try {
            // intercepted wraps the continuation with the context's interceptor, so the Unit
            // resume is dispatched and not run inline unconditionally.
            Continuation $this$startCoroutine$iv$iv = IntrinsicsKt.intercepted($self$startCoroutine);
            Result.Companion companion = Result.Companion;
            // The trailing null is the helper's default onCancellation (its synthetic
            // default-argument form can't be called from Java).
            DispatchedContinuationKt.resumeCancellableWith($this$startCoroutine$iv$iv, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    /**
     * Reports the failure to the continuation first and then rethrows it, so both the completion
     * and the caller see the same throwable.
     */
    private static final void resumeWithException(Continuation continuation, Throwable exception) {
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(ResultKt.createFailure(exception));
        // sneakyThrow never returns normally; the throw keyword only satisfies the compiler.
        throw sneakyThrow(exception);
    }

    public static final void startCoroutineCancellable(Function2 $self$startCoroutineCancellable, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            // The coroutine is created around the block, receiver and completion without running,
            // then intercepted and started by the Unit resume.
            Continuation $this$startCoroutineCancellable$iv = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($self$startCoroutineCancellable, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith($this$startCoroutineCancellable$iv, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }
    /**
     * Only bit 4 of flags is tested: when set, onCancellation counts as not supplied and null is
     * passed on.
     */
    public static void startCoroutineCancellableWithDefaults(Function2 $self$startCoroutineCancellable, Object receiver, Continuation completion, Function1 onCancellation, int flags, Object obj) { if ((flags & 4) != 0)
            onCancellation = (Function1)null;
        startCoroutineCancellable($self$startCoroutineCancellable, receiver, completion, onCancellation); }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through unchanged.
        throw (T) thrown;
    }
}
