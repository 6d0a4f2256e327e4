/*
 * Runs a suspending two-argument block straight away on the calling thread, with the completion's
 * coroutine context installed as thread context, and then passes its outcome to the completion. A
 * value returned at once resumes the completion, and a throw resumes it with a failure.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class CoroutineRunnerKt {
    public static final void runSuspend(Function2 block, Object receiver, Continuation completion) {
        Object result;
        // The debug-probe wrapper is the continuation handed to the block and resumed afterwards,
        // so probes see the coroutine from its creation.
        Continuation $this$runSuspend_u24lambda_u240 = DebugProbesKt.probeCoroutineCreated(completion);
        try {
            kotlin.coroutines.CoroutineContext $this$runSuspend_u24lambda_u240_u24lambda_u240 = completion.getContext();
            // Thread context elements stay installed only for the block's call; the finally
            // restores them even when the block throws.
            Object countOrElement$iv = ThreadContextKt.updateThreadContext($this$runSuspend_u24lambda_u240_u24lambda_u240, null);
            try {
                result = ((Function2)TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, $this$runSuspend_u24lambda_u240);
            } finally {
                ThreadContextKt.restoreThreadContext($this$runSuspend_u24lambda_u240_u24lambda_u240, countOrElement$iv);
            }
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            // A throw from the block, or from the context switch, is delivered as a failed Result
            // instead of propagating.
            $this$runSuspend_u24lambda_u240.resumeWith(ResultKt.createFailure(e));
            return;
        }
        // COROUTINE_SUSPENDED means the block will resume the continuation itself later, so only
        // an immediate value is delivered here.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED())
            $this$runSuspend_u24lambda_u240.resumeWith(result);
    }
}
