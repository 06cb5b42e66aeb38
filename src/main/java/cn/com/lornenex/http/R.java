package cn.com.lornenex.http;

public final class R {
    private R() {
    }
}
