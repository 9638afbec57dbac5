package cn.dorvedor.module.driver.canbus;

/**
 * Parser states of CanbusDriver in wire order. PAYLOAD is skipped when the netCode low bit is 0.
 */
public enum CanParseType {
    HEADER,
    PRIORITY_ALL,
    MSG_ID,
    FRAME_ID,
    PAYLOAD,
    CHECKSUM,
}
