/*
 * Wraps one Paho Android MQTT client that connects to a broker, subscribes, publishes and reports
 * incoming text to a listener. connect() must run first: it builds the client, installs an
 * internal callback and starts an asynchronous connect. The other methods check that the client
 * exists, log and return when it does not, and catch exceptions instead of throwing. The internal
 * callback hands payloads to messageCallback. It also uses publishedTopics, filled by
 * publishMessage, to name the topic of each finished delivery before removing that entry.
 */
package cn.com.lornenex.mqtt

import android.content.Context
import android.util.Log

import cn.com.lornenex.storage.PrefsManager

import com.google.gson.Gson

import java.util.concurrent.ConcurrentHashMap

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * MQTT客户端助手类，用于管理MQTT连接、发布和订阅
 */
class MqttClientHelper(private val context: Context) {
    
    private lateinit var mqttAndroidClient: MqttAndroidClient
    // The system property anywheredoor.mqtt points the client at another broker (a run on this machine).
    private val serverUri = System.getProperty("anywheredoor.mqtt") ?: "tcp://mqtt-broker.example:1883"
    /**
     * Rewritten on every connect(): the device id as text, or a millisecond timestamp when the id
     * is still 0.
     */
    private var clientId = ""
    private val username = "YOUR_MQTT_USERNAME"
    private val password = "YOUR_MQTT_PASSWORD"
    private val online_topic = "devices/%s/status"
    /**
     * Used only for subscriptions; publishMessage has its own qos parameter, which shadows this
     * one and defaults to 2.
     */
    private val qos = 1
    
    // 存储已发布消息的主题映射 (messageId -> topic)
    private val publishedTopics = ConcurrentHashMap<Int, String>()
    
    // 消息回调接口
    private var messageCallback: MqttMessageCallback? = null

    companion object {
        private const val TAG = "AWD:MQTT"
    }
    
    /**
     * 设置MQTT事件回调
     */
    fun setCallback(callback: MqttCallbackExtended) {
        // Must be called after connect(), since the lateinit client does not exist before then. It
        // replaces the internal callback, so messageCallback and the publishedTopics cleanup stop
        // running.
        mqttAndroidClient.setCallback(callback)
    }
    
    /**
     * 设置消息回调
     */
    fun setMessageCallback(callback: MqttMessageCallback) {
        this.messageCallback = callback
    }
    
    /**
     * 连接到MQTT服务器
     */
    fun connect() {
        // 获取客户端ID，如果未初始化则使用临时ID
        val deviceId = PrefsManager.deviceId
        // 0u marks an id that has not been set yet. A timestamp id changes on each call, so the
        // persistent session is not resumed across connect() calls.
        if (deviceId == 0u) {
            Log.w(TAG, "警告: deviceId尚未初始化，使用临时客户端ID")
            clientId = System.currentTimeMillis().toString()
        } else {
            clientId = deviceId.toString()
        }
        
        Log.d(TAG, "MQTT客户端ID: $clientId")
        
        // Each call builds a fresh client object and drops the reference to any earlier one.
        mqttAndroidClient = MqttAndroidClient(context, serverUri, clientId)
        mqttAndroidClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                if (reconnect) {
                    Log.d(TAG, "Reconnected to: $serverURI")
                } else {
                    Log.d(TAG, "Connected to: $serverURI in connectComplete")
                }
            }

            override fun connectionLost(cause: Throwable?) {
                // Automatic reconnect (set in the options) brings this client back; a second client
                // with the same id would make the two throw each other off the broker in turn.
                Log.d(TAG, "The Connection was lost.")
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                Log.d(TAG, "Incoming message: ${String(message.payload)}")

                // 调用消息回调
                messageCallback?.onMessageReceived(topic, String(message.payload))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                val messageId = token.messageId
                // The token's own topic list takes priority, then the topic stored at publish
                // time, then the text "unknown".
                val topics = token.topics?.joinToString(", ") ?: publishedTopics[messageId] ?: "unknown"
                Log.d(TAG, "Message delivery complete - ID: $messageId, Topics: [$topics], Status: ${token.isComplete}")
                // 消息发送完成后，可以从map中移除，释放内存
                publishedTopics.remove(messageId)
            }
        })

        val mqttConnectOptions = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            // A non-clean session lets the broker keep this client id's subscriptions and queued
            // QoS 1 and 2 messages between connections.
            isCleanSession = false
            userName = username
            password = this@MqttClientHelper.password.toCharArray()
            // Reads PrefsManager.deviceId again rather than clientId. For id 42 the topic is
            // "devices/42/status"; with an unset id it becomes "devices/0/status".
            val topic = String.format(online_topic, PrefsManager.deviceId)
            // The broker publishes this retained QoS 1 will if the client drops without a clean
            // disconnect. Gson turns DeviceStatus(false) into {"online":false}.
            setWill(
                topic,
                Gson().toJson(DeviceStatus(false)).toByteArray(), 1, true
            )
        }

        try {
            // Returns before the connection exists; success or failure only arrives later in these
            // listener methods.
            mqttAndroidClient.connect(mqttConnectOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.d(TAG, "Connected to: $serverUri")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    Log.d(TAG, "Failed to connect to: $serverUri")
                }
            })
        } catch (ex: MqttException) {
            ex.printStackTrace()
        }
    }

    /**
     * 订阅主题
     */
    fun subscribeToTopic(topicName: String) {
        try {
            if (!::mqttAndroidClient.isInitialized) {
                Log.e(TAG, "MQTT客户端未初始化，无法订阅主题: $topicName")
                return
            }
            
            mqttAndroidClient.subscribe(topicName, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.d(TAG, "Subscribed to topic: $topicName")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    Log.d(TAG, "Failed to subscribe to topic: $topicName")
                }
            })
        } catch (ex: MqttException) {
            Log.d(TAG, "Exception whilst subscribing to topic: $topicName")
            ex.printStackTrace()
        } catch (e: Exception) {
            Log.e(TAG, "订阅主题时发生异常: ${e.message}", e)
        }
    }

    /**
     * 订阅多个主题
     */
    fun subscribeToTopics(topics: List<String>) {
        // Each subscription is sent on its own, and subscribeToTopic catches its own errors, so
        // one failure does not stop the rest.
        topics.forEach { topicName ->
            subscribeToTopic(topicName)
        }
    }

    /**
     * 发布消息到指定主题
     *
     * @param topicName 目标主题
     * @param payload 消息内容
     * @param qos 质量参数，默认为2
     */
    fun publishMessage(topicName: String, payload: String, qos: Int = 2) {
        try {
            if (!::mqttAndroidClient.isInitialized) {
                Log.e(TAG, "MQTT客户端未初始化，无法发布消息到: $topicName")
                return
            }
            
            val message = MqttMessage().apply {
                this.payload = payload.toByteArray()
                this.qos = qos
            }
            
            // Publishing while disconnected can still return a token. Its message id is recorded
            // so deliveryComplete can name the topic.
            val token = mqttAndroidClient.publish(topicName, message)
            // 保存主题信息，供发送完成时查询
            publishedTopics[token.messageId] = topicName
            
            Log.d(TAG, "Message Published to topic: $topicName")
            
            // 未连接时输出缓冲中的消息数量
            if (!mqttAndroidClient.isConnected) {
                // Wrapped separately so that failing to read the buffer count does not send
                // control to the reconnect path below.
                try {
                    Log.d(TAG, mqttAndroidClient.bufferedMessageCount.toString() + " messages in buffer.")
                } catch (e: Exception) {
                    Log.w(TAG, "无法获取缓冲消息数量: ${e.message}")
                }
            }
        } catch (e: MqttException) {
            Log.d(TAG, "Error Publishing to topic $topicName: ${e.message}")
            e.printStackTrace()
            
            // 如果发布失败，尝试重新连接; connect() makes a new client, so the old one is released first
            if (!isConnected()) {
                try {
                    destroy()
                    mqttAndroidClient.close()
                    connect()
                } catch (ex: Exception) {
                    Log.e(TAG, "发布失败后重连时发生异常: ${ex.message}", ex)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "发布消息时发生异常: ${e.message}", e)
        }
    }
    
    /**
     * 断开MQTT连接
     */
    fun disconnect() {
        try {
            if (::mqttAndroidClient.isInitialized) {
                // Disconnecting is asynchronous and leaves the client object in place, so
                // isConnected() can still be called afterwards.
                mqttAndroidClient.disconnect()
            } else {
                Log.w(TAG, "MQTT客户端未初始化，无法断开连接")
            }
        } catch (e: MqttException) {
            Log.e(TAG, "断开MQTT连接时发生异常: ${e.message}", e)
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(TAG, "断开连接时发生未知异常: ${e.message}", e)
        }
    }
    
    /**
     * 检查MQTT连接状态
     */
    fun isConnected(): Boolean {
        // Returns false both when connect() has never run and when reading the state throws.
        return if (::mqttAndroidClient.isInitialized) {
            try {
                mqttAndroidClient.isConnected
            } catch (e: Exception) {
                Log.w(TAG, "检查连接状态时发生异常: ${e.message}")
                false
            }
        } else {
            Log.w(TAG, "MQTT客户端未初始化，返回未连接状态")
            false
        }
    }
    
    /**
     * 销毁MQTT客户端资源
     */
    fun destroy() {
        try {
            if (::mqttAndroidClient.isInitialized) {
                // Releases the client's Android service resources but does not disconnect first;
                // call disconnect() beforehand if a clean close is needed.
                mqttAndroidClient.unregisterResources()
            } else {
                Log.w(TAG, "MQTT客户端未初始化，无法销毁资源")
            }
        } catch (e: Exception) {
            Log.e(TAG, "销毁MQTT客户端时发生异常: ${e.message}", e)
        }
    }

    /**
     * Its only field, online, becomes the JSON key in the will payload built in connect().
     */
    data class DeviceStatus(
        val online: Boolean
    )
}
