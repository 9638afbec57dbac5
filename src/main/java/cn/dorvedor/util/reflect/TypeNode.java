/*
 * Wraps a reflective Type; toString gives its full name, e.g. the generic type of a message handle
 * field.
 */
package cn.dorvedor.util.reflect;

import java.lang.reflect.Type;

/**
 * 消息句柄或调用结果所携带数据的类型
 */
public class TypeNode {
    private final Type type;

    public TypeNode(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type.getTypeName();
    }
}
