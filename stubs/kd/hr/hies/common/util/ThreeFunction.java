/* Stand-in for the host platform: a function of three arguments. */
package kd.hr.hies.common.util;

@FunctionalInterface
public interface ThreeFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
