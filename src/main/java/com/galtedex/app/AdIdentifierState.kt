package com.galtedex.app

/** Outcome of the last OAID read, shown in the ad diagnostics ("OAID · 厂商服务 · <label>"). */
enum class AdIdentifierState(val label: String) {
    NOT_REQUESTED("尚未读取"),
    LOADING("读取中"),
    CANCELLED("已取消"),
    DISABLED("未开启"),
    LAB("测试标识"),
    AVAILABLE("已获取"),
    RESTRICTED("已限制"),
    TIMEOUT("读取超时"),
    UNAVAILABLE("不可用"),
}
