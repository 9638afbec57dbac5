/*
 * Interface for objects that report a name through getName.
 */
package cn.dorvedor.util.lambda;

public interface LambdaFunWithName {
    String getName();
}
