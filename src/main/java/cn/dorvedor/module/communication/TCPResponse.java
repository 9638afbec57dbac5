/*
 * Pairs a call's status with its raw result object.
 */
package cn.dorvedor.module.communication;

import cn.dorvedor.util.reflect.TypeNode;

/**
 * 一次调用的应答：状态和结果
 */
public class TCPResponse {
    private TCPRespStatusType status;
    private Object result;

    public TCPResponse(TCPRespStatusType status, Object result) {
        this.status = status;
        this.result = result;
    }

    public TCPRespStatusType getStatus() {
        return status;
    }

    /**
     * 本机调用的结果就是函数的返回值，无需按类型转换
     */
    public Object getResult(TypeNode type) {
        // The type argument is not used, so the caller gets the stored object as is and must cast
        // it.
        return result;
    }
}
