package com.ixletor.analytics;

public final class R {

    private R() {
    }
}
