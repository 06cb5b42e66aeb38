package cn.com.lornenex.storage;

public final class R {
    private R() {
    }
}
