/*
 * Starts a continuation with a unit value and sends any throwable raised while starting it to the
 * completion. resumeWithFailure passes the failure to t and then rethrows it, so the caller sees
 * it as well. startCoroutineWithReceiver first builds a continuation from the block, the receiver
 * and the completion, and forwards onCancellation to k_2.b.
 */
package app.coroutines;

import V0.F_2;
import V0.q_2;
import V0.r_2;

import Z0.d_2;

import i1.l_2;
import i1.p_2;

import z1.k_2;

public abstract class CoroutineStarters {
    private static final void resumeWithFailure(d_2 $this$resumeWithFailure, Throwable exception) {
        try {
            q_2.a_2 companion = q_2.d;
            $this$resumeWithFailure.t(q_2.a(r_2.a(exception)));
            // Rethrown after t, so the error is both delivered to the completion and raised to the
            // caller.
            throw exception;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final void startCoroutine(d_2 $this$startCoroutine, d_2 completion) {
        try {
            d_2 probeCompletion = a1.b_2.c($this$startCoroutine);
            q_2.a_2 companion = q_2.d;
            k_2.c(probeCompletion, q_2.a(F_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    public static void startCoroutineWithReceiver$default(p_2 function2, Object obj, d_2 continuation, l_2 function1, int i, Object obj2) {
        // Bit value 4 in the mask marks onCancellation as not supplied; for example, i = 4 passes
        // null.
        if ((i & 4) != 0) {
            function1 = null;
        }
        startCoroutineWithReceiver(function2, obj, continuation, function1);
    }

    public static final void startCoroutineWithReceiver(p_2 $this$startCoroutineWithReceiver, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            d_2 probeCompletion = a1.b_2.a($this$startCoroutineWithReceiver, receiver, completion);
            d_2 $this$startCoreroutineCancellable$iv = a1.b_2.c(probeCompletion);
            q_2.a_2 companion = q_2.d;
            k_2.b($this$startCoreroutineCancellable$iv, q_2.a(F_2.a), onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
