package com.talvavio.bstore;

public final class R {
    public static final class drawable { public static final int ic_launcher = 2130837504; }

    public static final class attr {}
}
