/*
 * Calls a two-argument callable, after a cast through F_2.b with arity 2, with a receiver and a
 * continuation, then routes what comes back. invokeSuspendSafely reports a normal result or a
 * thrown error to the continuation returned by h_2.a, and brackets the call with J_2.c and J_2.a.
 * The two runInScope methods pass the B_2 itself as the continuation and feed the result, or a
 * wrapped error, to k0. They then return a marker, throw, or return y0_2.h of the state.
 */
package app.coroutines;

import V0.q_2;
import V0.r_2;

import Z0.d_2;
import Z0.g_2;

import b1.h_2;

import i1.p_2;

import j1.F_2;

import u1.O0_2;
import u1.v_2;
import u1.y0_2;

import z1.B_2;
import z1.J_2;

public abstract class CoroutineRunners {
    public static final void invokeSuspendSafely(p_2 $this$invokeSuspendSafely, Object receiver, d_2 completion) {
        d_2 actualCompletion$iv = h_2.a(completion);
        // Set only by the catch, so the code after the try does not resume the completion a second
        // time with a null result once an error has been delivered.
        boolean failed$iv = false;
        Object result$iv = null;
        try {
            g_2 context$iv = completion.c();
            Object stateToUse$iv = J_2.c(context$iv, null);
            try {
                result$iv = ((p_2) F_2.b($this$invokeSuspendSafely, 2)).i(receiver, actualCompletion$iv);
            } finally {
                // Runs in finally so the value from J_2.c is handed back to J_2.a even when the
                // call throws.
                J_2.a(context$iv, stateToUse$iv);
            }
        } catch (Throwable ex$iv) {
            q_2.a_2 companion = q_2.d;
            failed$iv = true;
            actualCompletion$iv.t(q_2.a(r_2.a(ex$iv)));
        }
        if (failed$iv) {
            return;
        }
        // When the call returns the same object as a1.b_2.e(), the completion is not resumed here.
        if (result$iv != a1.b_2.e()) {
            actualCompletion$iv.t(q_2.a(result$iv));
        }
    }

    public static final Object runInScope(B_2 $this$runInScope, Object receiver, p_2 block) {
        try {
            Object result$iv;
            try {
                result$iv = ((p_2) F_2.b(block, 2)).i(receiver, $this$runInScope);
            } catch (Throwable cause$iv) {
                // A throw from the block is wrapped in v_2 and goes through k0 like any other
                // result.
                result$iv = new v_2(cause$iv, false, 2, null);
            }
            if (result$iv == a1.b_2.e()) {
                return a1.b_2.e();
            }
            Object state$iv = $this$runInScope.k0(result$iv);
            if (state$iv == y0_2.b) {
                return a1.b_2.e();
            }
            if (state$iv instanceof v_2) {
                throw ((v_2) state$iv).a;
            }
            return y0_2.h(state$iv);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final Object runInScopeUnconfined(B_2 $this$runInScopeUnconfined, Object receiver, p_2 block) {
        try {
            Object result$iv;
            try {
                result$iv = ((p_2) F_2.b(block, 2)).i(receiver, $this$runInScopeUnconfined);
            } catch (Throwable cause$iv) {
                result$iv = new v_2(cause$iv, false, 2, null);
            }
            if (result$iv == a1.b_2.e()) {
                return a1.b_2.e();
            }
            Object state$iv = $this$runInScopeUnconfined.k0(result$iv);
            if (state$iv == y0_2.b) {
                return a1.b_2.e();
            }
            if (state$iv instanceof v_2) {
                Throwable exeption$iv = ((v_2) state$iv).a;
                // Only a timeout raised by this very scope is swallowed.
                if (!(exeption$iv instanceof O0_2) || ((O0_2) exeption$iv).d != $this$runInScopeUnconfined) {
                    throw exeption$iv;
                }
                // Reached only for an O0_2 whose d is this scope; the block's own result is then
                // used, rethrowing its wrapped error or returning it unchanged.
                if (result$iv instanceof v_2) {
                    throw ((v_2) result$iv).a;
                }
                return result$iv;
            }
            return y0_2.h(state$iv);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
