package com.ixletor.vstb7.cast;

public final class R {

    private R() {
    }
}
