/*
 * Captures a generic type argument by reading the type parameter of an anonymous subclass.
 */
package cn.dorvedor.util.reflect;

import java.lang.reflect.ParameterizedType;

/**
 * 通过匿名子类获取泛型 T 的类型，如 new TypeFetch&lt;List&lt;String&gt;&gt;() {}.getTypeNode()
 */
public abstract class TypeFetch<T> {

    public TypeNode getTypeNode() {
        // The cast holds only for a subclass that directly supplies a type argument; a raw
        // subclass throws ClassCastException here.
        ParameterizedType superType = (ParameterizedType) getClass().getGenericSuperclass();
        return new TypeNode(superType.getActualTypeArguments()[0]);
    }
}
