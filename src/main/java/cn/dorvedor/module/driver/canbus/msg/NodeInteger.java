/*
 * Value object pairing a target node number with one integer datum, both fixed at construction and
 * exposed through getters.
 */
package cn.dorvedor.module.driver.canbus.msg;

/**
 * 发往某个节点编号的整数数据
 */
public class NodeInteger {
    private int nodeNumber;
    private int data;

    public NodeInteger(int nodeNumber, int data) {
        this.nodeNumber = nodeNumber;
        this.data = data;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public int getData() {
        return data;
    }
}
