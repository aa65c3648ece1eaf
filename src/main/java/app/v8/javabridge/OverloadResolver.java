/*
 * Chooses which Java method or constructor overload to call for a list of JavaScript-side argument
 * values. Candidate adapts Method and Constructor to one interface, so a single routine ranks
 * both. argMatchScore gives each argument-to-parameter pair a cost, with 99 meaning it cannot be
 * converted. resolveOverload keeps the candidates that fit, compares them position by position,
 * and returns the single best one. It throws NoSuchMethodException when none fit and
 * IllegalArgumentException when several stay tied. TypeNameFunction supplies the JavaScript-style
 * type names used in those messages.
 */
package app.v8.javabridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import app.lantato.ProxyObject;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8ArrayBuffer;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8TypedArray;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class OverloadResolver {

    /**
     * resultIndex holds the current best candidate, and -1 means none yet; an empty list goes
     * straight to the no-match error.
     */
    public static final <T> Candidate<T> resolveOverload(Object[] args, ArrayList<Candidate<T>> memberList) {
        int resultIndex = -1;
        if (!memberList.isEmpty()) {
            if (memberList.size() == 1) {
                Candidate<T> candidate = memberList.get(0);
                // With a single candidate there is no ranking; only arity and fixed-parameter
                // convertibility are checked.
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                int length = parameterTypes.length;
                boolean matches;
                if (candidate.isVarArgs()) {
                    // For varargs the trailing array parameter is not counted, so f(String,
                    // int...) accepts one or more arguments and only the first is score-checked.
                    length--;
                    matches = length <= args.length;
                } else {
                    matches = length == args.length;
                }
                for (int k = 0; matches && k < length; k++) {
                    if (argMatchScore(args[k], parameterTypes[k]) >= 99) {
                        matches = false;
                    }
                }
                if (matches) {
                    resultIndex = 0;
                }
            } else {
                // ambiguitySet holds indexes of candidates tied with resultIndex; only its first
                // ambiguityCount slots are in use.
                int[] ambiguitySet = null;
                int ambiguityCount = 0;
                int numMethods = memberList.size();

                search:
                for (int index = 0; index < numMethods; index++) {
                    Candidate<T> candidate = memberList.get(index);
                    Class<?>[] parameterTypes = candidate.getParameterTypes();
                    int length = parameterTypes.length;
                    if (candidate.isVarArgs()) {
                        length--;
                        // Same arity rule as the single-candidate case: varargs needs at least the
                        // fixed count, and others need an exact count.
                        if (length > args.length) {
                            continue;
                        }
                    } else if (length != args.length) {
                        continue;
                    }
                    for (int k = 0; k < length; k++) {
                        // Any unconvertible fixed argument drops this candidate at once.
                        if (argMatchScore(args[k], parameterTypes[k]) >= 99) {
                            continue search;
                        }
                    }

                    if (resultIndex < 0) {
                        resultIndex = index;
                        continue;
                    }

                    int betterCount = 0;
                    int worseCount = 0;
                    // j == -1 compares with resultIndex, and each later j with one tied candidate,
                    // so the new candidate faces every current leader.
                    for (int j = -1; j < ambiguityCount; j++) {
                        int otherIndex = j == -1 ? resultIndex : ambiguitySet[j];
                        Candidate<T> candidate2 = memberList.get(otherIndex);
                        boolean varArgs = candidate.isVarArgs();
                        Class<?>[] otherTypes = candidate2.getParameterTypes();
                        boolean otherVarArgs = candidate2.isVarArgs();

                        // Bits: 1 = candidate is preferred, 2 = the other one is, 3 = ambiguous.
                        int ambiguityResolutionBits = 0;
                        for (int m = 0; m < args.length; m++) {
                            Class<?> cls1;
                            // Positions past the declared list of a varargs member take its last
                            // parameter type, the array type itself.
                            if (varArgs && m >= parameterTypes.length) {
                                cls1 = parameterTypes[parameterTypes.length - 1];
                            } else {
                                cls1 = parameterTypes[m];
                            }

                            Class<?> cls2;
                            if (otherVarArgs && m >= otherTypes.length) {
                                cls2 = otherTypes[otherTypes.length - 1];
                            } else {
                                cls2 = otherTypes[m];
                            }

                            if (cls1 != cls2) {
                                Object arg = args[m];
                                int matchA = argMatchScore(arg, cls1);
                                int matchB = argMatchScore(arg, cls2);
                                int preference;
                                // Lower score wins. For a Number argument, f(double) scores 1 and
                                // f(int) scores 5, so the double overload gets preference 1.
                                if (matchA < matchB) {
                                    preference = 1;
                                } else if (matchA > matchB) {
                                    preference = 2;
                                } else if (matchA == 0) {
                                    // Both scored 0, meaning the argument is an instance of both
                                    // types, so the more specific type wins. For String against
                                    // Object and CharSequence, Object is assignable from
                                    // CharSequence, so the CharSequence side is preferred.
                                    if (cls1.isAssignableFrom(cls2)) {
                                        preference = 2;
                                    } else if (cls2.isAssignableFrom(cls1)) {
                                        preference = 1;
                                    } else {
                                        preference = 3;
                                    }
                                } else {
                                    preference = 3;
                                }

                                ambiguityResolutionBits |= preference;
                                // Once both sides have won some position the pair is ambiguous, so
                                // the remaining positions do not matter.
                                if (ambiguityResolutionBits == 3) {
                                    break;
                                }
                            }
                        }

                        if (ambiguityResolutionBits == 1) {
                            ++betterCount;
                        } else if (ambiguityResolutionBits == 2) {
                            ++worseCount;
                        } else if (ambiguityResolutionBits == 3) {
                            // Leaves the comparison loop early; the counts then do not show the
                            // candidate winning or losing against every leader, so it is added to
                            // the tie set below.
                            break;
                        } else {
                            if (ambiguityResolutionBits != 0) {
                                throw new AssertionError();
                            }
                            // Same signature: a static member of a subclass hides the one of its superclass.
                            if (candidate2.isStatic() && candidate2.getDeclaringClass().isAssignableFrom(candidate.getDeclaringClass())) {
                                if (j == -1) {
                                    resultIndex = index;
                                } else {
                                    ambiguitySet[j] = index;
                                }
                            }
                            continue search;
                        }
                    }

                    // Beating every leader makes this the sole best and clears the ties, but the
                    // stale entries left in the array are not read again.
                    if (betterCount == ambiguityCount + 1) {
                        resultIndex = index;
                        ambiguityCount = 0;
                    } else if (worseCount != ambiguityCount + 1) {
                        if (ambiguitySet == null) {
                            // The array is sized size - 1 because at most every candidate other
                            // than resultIndex can be tied with it.
                            ambiguitySet = new int[memberList.size() - 1];
                        }
                        ambiguitySet[ambiguityCount] = index;
                        ++ambiguityCount;
                    }
                }

                if (resultIndex < 0) {
                    resultIndex = -1;
                } else if (ambiguityCount != 0) {
                    StringBuilder sb = new StringBuilder();
                    // Lists resultIndex first, then each tied index, one per indented line, giving
                    // ambiguityCount + 1 entries.
                    int p = -1;
                    if (-1 < ambiguityCount) {
                        while (true) {
                            int q = p + 1;
                            int t = p == -1 ? resultIndex : ambiguitySet[p];
                            sb.append("\n    ").append(memberList.get(t));
                            if (q >= ambiguityCount) {
                                break;
                            }

                            p = q;
                        }
                    }

                    Candidate<T> candidate = memberList.get(resultIndex);
                    String name = candidate.getName();
                    String className = candidate.getDeclaringClass().getName();

                    String argTypes = describeArgTypes(args);
                    // The message kind is chosen from the first list element, which assumes the
                    // list holds only constructors or only methods.
                    if (memberList.get(0) instanceof ConstructorCandidate) {
                        throw new IllegalArgumentException("The choice of Java constructor " + name + " matching JavaScript argument types (" + argTypes + ") is ambiguous; \n    candidate constructors are: " + sb);
                    }

                    throw new IllegalArgumentException("The choice of Java method " + className + '.' + name + " matching JavaScript argument types (" + argTypes + ") is ambiguous; \\\n    candidate methods are: " + sb);
                }
            }
        }

        if (resultIndex < 0) {
            StringBuilder sb = new StringBuilder();
            // joinToString with limit -1 lists every candidate, one per line, using its toString.
            sb.append("JavaScript argument types (").append(describeArgTypes(args)).append(") is not matching java method signtures, tried: \n").append(CollectionsKt.joinToString(memberList, "\n", "", "", -1, "...", null));
            // The checked NoSuchMethodException is thrown without being declared in the method
            // signature.
            throw sneakyThrow(new NoSuchMethodException(sb.toString()));
        } else {
            return memberList.get(resultIndex);
        }
    }

    /**
     * Joins type names with ", "; an empty args array gives an empty string.
     */
    public static final String describeArgTypes(Object[] args) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object arg : args) {
            if (++count > 1) {
                builder.append(", ");
            }
            builder.append((CharSequence) TypeNameFunction.INSTANCE.invoke(arg));
        }
        return builder.toString();
    }

    // Lower scores are better matches; 99 means the value cannot be converted to the type.
    public static final int argMatchScore(Object value, Class<?> type) {
        // Every case not returned below keeps 99, meaning the value cannot be converted.
        int score = 99;
        if (value instanceof V8Value) {
            V8Value v8Value = (V8Value) value;
            if (v8Value.isUndefined()) {
                // Undefined fits only String or Object, and any other type keeps 99.
                if (type == String.class || type == Object.class) {
                    return 1;
                }
            } else if (v8Value instanceof V8Object) {
                // The Object check comes first so that Object gets the weaker score 3, leaving a
                // matching V8 subtype such as V8Array the best score.
                if (type != Object.class && type.isInstance(value)) {
                    return 1;
                }

                if (type.isArray()) {
                    if (value instanceof V8Array) {
                        return 2;
                    }
                } else {
                    if (type == Object.class) {
                        return 3;
                    }
                    // For an interface, a function fits best, a plain object (V8_OBJECT) scores 2,
                    // and any other object scores 12.
                    if (type.isInterface()) {
                        if (value instanceof V8Function) {
                            return 1;
                        }
                        // The result is 12 whenever the V8 type is not V8_OBJECT.
                        return ((V8Object) value).getV8Type() != V8Value.V8_OBJECT ? 12 : 2;
                    }
                    if (type.isPrimitive() && type != Boolean.TYPE) {
                        // A V8 object can still be ranked against numeric primitives, e.g. int
                        // scores 4 + 4 = 8, which is always worse than a plain Number.
                        return primitiveRank(type) + 4;
                    }
                }
            }
        } else if (value instanceof Boolean) {
            if (type == Boolean.TYPE) {
                return 1;
            }
            if (type == Boolean.class) {
                return 2;
            }
            if (type == Object.class) {
                return 3;
            }
        } else if (value instanceof Number) {
            if (type.isPrimitive()) {
                if (type == Double.TYPE) {
                    return 1;
                }
                if (type != Boolean.TYPE) {
                    // Narrower primitives cost more: long scores 3 + 1 = 4, int scores 5, byte
                    // scores 8, and boolean is not matched, so it keeps 99.
                    return primitiveRank(type) + 1;
                }
            } else {
                if (type == Object.class) {
                    // Object scores 10 for numbers, so a boxed Number parameter (2) or any
                    // non-boolean primitive (2 to 8) wins over it.
                    return 10;
                }
                if (Number.class.isAssignableFrom(type)) {
                    return 2;
                }
            }
        } else if (value instanceof String) {
            if (type == String.class) {
                return 1;
            }
            // Covers String supertypes such as CharSequence or Object.
            if (type.isInstance(value)) {
                return 2;
            }
        } else if (value instanceof ProxyObject) {
            if (type.isInterface()) {
                return 1;
            }
        } else if (value == Class.class) {
            if (type == Class.class) {
                return 1;
            }
            if (type == Object.class) {
                return 3;
            }
        } else if (value == null) {
            // null fits any reference type equally with score 1 and never fits a primitive.
            if (!type.isPrimitive()) {
                return 1;
            }
        } else {
            if (type.isInstance(value)) {
                // Score 0 is given only here, to a plain Java object that is an instance of the
                // type, which sends ties to the subtype check in resolveOverload.
                return 0;
            }
            // Other Java objects get a primitive rank + 2 for non-boolean primitives, unless they
            // are arrays.
            if (type.isPrimitive() && type != Boolean.TYPE && !(value instanceof V8Array) && !value.getClass().isArray()) {
                score = primitiveRank(type) + 2;
            }
        }
        return score;
    }

    /**
     * Ranks primitives from widest to narrowest, so a wider numeric type adds less to a score;
     * boolean gives 99, and any other primitive, such as void, gives 8.
     */
    public static final int primitiveRank(Class<?> type) {
        if (type == Double.TYPE) {
            return 1;
        } else if (type == Float.TYPE) {
            return 2;
        } else if (type == Long.TYPE) {
            return 3;
        } else if (type == Integer.TYPE) {
            return 4;
        } else if (type == Short.TYPE) {
            return 5;
        } else if (type == Character.TYPE) {
            return 6;
        } else if (type == Byte.TYPE) {
            return 7;
        } else {
            return type == Boolean.TYPE ? 99 : 8;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Gives resolveOverload one view of methods and constructors; member is the wrapped reflection
     * object.
     */
    public abstract static class Candidate<T> {
        public final T member;

        public Candidate(T member) {
            this.member = member;
        }

        public abstract Class<?> getDeclaringClass();

        public abstract String getName();

        public abstract Class<?>[] getParameterTypes();

        public abstract boolean isVarArgs();

        public abstract boolean isStatic();

        @Override
        public String toString() {
            // Messages list the member with its own toString, i.e. its full signature.
            return String.valueOf(member);
        }
    }

    public static final class MethodCandidate
            extends Candidate<Method> {

        @Override
        public Class<?> getDeclaringClass() {
            return this.member.getDeclaringClass();
        }

        @Override
        public String getName() {
            return this.member.getName();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return this.member.getParameterTypes();
        }

        @Override
        public boolean isVarArgs() {
            return this.member.isVarArgs();
        }

        @Override
        public boolean isStatic() {
            return Modifier.isStatic(this.member.getModifiers());
        }

        public MethodCandidate(Method func) {
            super(func);
        }
    }

    public static final class ConstructorCandidate
            extends Candidate<Constructor<?>> {

        @Override
        public Class<?> getDeclaringClass() {
            return this.member.getDeclaringClass();
        }

        @Override
        public String getName() {
            // For a constructor this is the declaring class's binary name, which is what the
            // ambiguity message shows.
            return this.member.getName();
        }

        @Override
        public Class<?>[] getParameterTypes() {
            return this.member.getParameterTypes();
        }

        @Override
        public boolean isVarArgs() {
            return this.member.isVarArgs();
        }

        @Override
        public boolean isStatic() {
            return Modifier.isStatic(this.member.getModifiers());
        }

        public ConstructorCandidate(Constructor<?> func) {
            super(func);
        }
    }

    /**
     * Maps an argument to the type name shown in error messages: JavaScript-style names for V8
     * values and Java class names otherwise.
     */
    public static final class TypeNameFunction
            extends Lambda
            implements Function1 {
        public static final TypeNameFunction INSTANCE = new TypeNameFunction();

        public TypeNameFunction()
        {
            super(1);
        }

        @Override
        public Object invoke(Object it) {
            String typeName;
            if (it == null) {
                typeName = "null";
            }
            else if (it instanceof V8TypedArray || it instanceof V8Array) {
                typeName = "array";
            }
            else if (it instanceof V8Function || it instanceof ProxyObject) {
                typeName = "function";
            }
            else if (it instanceof V8ArrayBuffer) {
                typeName = "Buffer";
            }
            else if (it instanceof V8Object) {
                typeName = "object";
            }
            else if (it instanceof V8Value) {
                V8Value value = (V8Value) it;
                if (value.isUndefined()) {
                    typeName = "undefined";
                } else {
                    // Other V8 values use the lowercased name of their V8 type.
                    String stringRepresentation = V8Value.getStringRepresentation(value.getV8Type());
                    typeName = stringRepresentation.toLowerCase();
                }
            }
            else {
                Class<?> type = it.getClass();
                if (type.isArray()) {
                    // Counts array dimensions down to the element type, e.g. int[][] gives
                    // dimensions 2 and type int, so the result is "int[][]".
                    int dimensions = 0;
                    while (true) {
                        dimensions++;
                        Class<?> componentType = type.getComponentType();
                        if (componentType == null) {
                            break;
                        }
                        type = componentType;
                        if (!componentType.isArray()) {
                            break;
                        }
                    }
                    String name = type.getName();
                    if (dimensions == 1) {
                        return name + "[]";
                    }
                    // Capacity is two characters per "[]" plus the element name.
                    StringBuilder builder = new StringBuilder(dimensions * 2 + name.length());
                    builder.append(name);
                    while (dimensions != 0) {
                        dimensions--;
                        builder.append("[]");
                    }
                    return builder.toString();
                }
                typeName = type.getName();
            }

            return typeName;
        }
    }
}
