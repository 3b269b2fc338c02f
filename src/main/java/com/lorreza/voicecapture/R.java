package com.lorreza.voicecapture;

public final class R {
    private R() {}
}
