package cn.com.lornenex.mqtt;

public final class R {
    private R() {
    }
}
