package com.belsavex.locale;

public final class R {
    private R() {}
}
