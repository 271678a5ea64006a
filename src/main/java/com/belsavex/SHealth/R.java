package com.belsavex.SHealth;

public final class R {
    private R() {
    }
}
