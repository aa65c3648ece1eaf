/*
 * Runs a reflective constructor call as a two-argument Kotlin suspend lambda. invoke builds a
 * fresh instance through create, then runs invokeSuspend with Unit. invokeSuspend first rethrows a
 * failed incoming result, then calls the stored constructor with a copy of the stored arguments
 * and returns the new object.
 */
package app.v8.javabridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

@DebugMetadata(
        f = "V8Java.kt",
        l = {},
        m = "invokeSuspend",
        c = "com.stardust.lormerex.v8.V8Java$createObjectInstance$javaObject$1")
public final class CreateInstanceContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Constructor<?> constructor;
    public final Object[] args;

    public CreateInstanceContinuation(Constructor<?> constructor, Object[] args, Continuation<? super CreateInstanceContinuation> completion) {
        // Arity 2 matches the two parameters of Function2.invoke.
        super(2, (Continuation) completion);
        this.constructor = constructor;
        this.args = args;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // If the resumed result carries a failure, throwOnFailure throws it here and the
        // constructor is not called.
        ResultKt.throwOnFailure(result);

        try {
            // The shallow copy means newInstance gets a new array with the same elements, not the
            // stored args array.
            return constructor.newInstance(Arrays.copyOf(args, args.length));
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Checked reflection exceptions are rethrown as they are, so a constructor failure
            // reaches the caller still wrapped in InvocationTargetException.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // The value argument is not used; each new instance shares the same constructor and args.
        Continuation next = (Continuation) (new CreateInstanceContinuation(constructor, args, (Continuation) completion));
        return next;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p2 must be a Continuation, because create casts it to one; p1 is passed on but create
        // does not use it.
        return ((CreateInstanceContinuation) (Continuation) this.create(p1, (Continuation<?>) p2)).invokeSuspend(Unit.INSTANCE);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
