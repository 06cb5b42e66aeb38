package com.braririo.utils;

/** Held by BaseAgent as a field; the SDK makes no call on it. */
public class HttpHelper {
}
