/*
 * Lifecycle hook pair: start prepares a service and stop cleans it up.
 */
package cn.dorvedor.core.server;

/**
 * 服务启动和退出时的准备与清理
 */
public interface Setup {
    void start();

    void stop();
}
