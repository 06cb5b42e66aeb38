package cn.com.lornenex.devicemanager;

public final class R {
    private R() {
    }
}
