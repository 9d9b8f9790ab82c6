package com.ixletor.vstb7.pal;

public final class R {

    private R() {
    }
}
