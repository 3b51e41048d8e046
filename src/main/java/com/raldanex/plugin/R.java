package com.raldanex.plugin;

public final class R {
    private R() {}
}
