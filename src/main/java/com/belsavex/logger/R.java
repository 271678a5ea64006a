package com.belsavex.logger;

public final class R {
    private R() {}
}
