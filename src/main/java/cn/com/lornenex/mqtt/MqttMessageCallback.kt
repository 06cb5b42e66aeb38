package cn.com.lornenex.mqtt

/**
 * MQTT消息回调接口
 */
interface MqttMessageCallback {
    /**
     * 当收到消息时调用
     * 
     * @param topic 消息主题
     * @param message 消息内容
     */
    fun onMessageReceived(topic: String, message: String)
}
