package com.ixletor.vstb7.favourites;

public final class R {

    private R() {
    }
}
