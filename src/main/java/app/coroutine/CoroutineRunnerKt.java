package app.coroutine;

import a6.i_2;
import a6.j_2;

import c6.d_2;

import e6.g_2;

import k6.p_2;

import l6.r_2;

import u6.c0_2;

public abstract class CoroutineRunnerKt {
    /**
     * Runs the block once with the completion's context installed and resumes the completion with
     * its result or failure.
     */
    public static final void runSuspend(p_2 block, Object receiver, d_2 completion) {
        Object result;
        d_2 $this$runSuspend_u24lambda_u240 = g_2.a(completion);
        try {
            c6.g_2 $this$runSuspend_u24lambda_u240_u24lambda_u240 = completion.getContext();
            // The value returned here must be handed back to the restore call in finally, even if
            // the block throws.
            Object countOrElement$iv = c0_2.c($this$runSuspend_u24lambda_u240_u24lambda_u240, null);
            try {
                result = ((p_2)r_2.a(block, 2)).e(receiver, $this$runSuspend_u24lambda_u240);
            } finally {
                c0_2.a($this$runSuspend_u24lambda_u240_u24lambda_u240, countOrElement$iv);
            }
        } catch (Throwable e) {
            i_2.a_2 companion = i_2.e;
            $this$runSuspend_u24lambda_u240.g(i_2.a(j_2.a(e)));
            // After a failure the completion has already been resumed, so it must not be resumed
            // again below.
            return;
        }
        // A suspended block resumes the completion itself later; resuming here would resume it
        // twice.
        if (result != d6.b_2.c())
            $this$runSuspend_u24lambda_u240.g(i_2.a(result));
    }
}
