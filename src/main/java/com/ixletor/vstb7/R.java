package com.ixletor.vstb7;

public final class R {

    private R() {
    }
}
