/*
 * Outcome of a call carried in TCPResponse: success or failure.
 */
package cn.dorvedor.module.communication;

public enum TCPRespStatusType {
    SUCCESS,
    FAILURE,
}
