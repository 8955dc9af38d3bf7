package com.pridalor.capacitor;

public final class R {
    private R() {
    }
}
