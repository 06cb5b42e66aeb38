package com.lannorio.anywheredoor

/**
 * 通话状态枚举
 * 用于标识通话记录的状态类型
 */
enum class CallStatus(
    val displayName: String,
    val color: String  // 十六进制颜色值，用于UI显示
) {
    MISSED("未接", "#F44336"), //  未接来电
    REJECTED("拒接", "#FF9800"), //  拒接来电
    ANSWERED("接听", "#4CAF50"), // 接听来电
    FAILED("异常通话失败", "#9C27B0"),
    OUTGOING("呼出", "#2196F3"),  //  呼出记录
}
