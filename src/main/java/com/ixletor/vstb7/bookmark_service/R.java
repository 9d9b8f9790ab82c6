package com.ixletor.vstb7.bookmark_service;

public final class R {

    private R() {
    }
}
