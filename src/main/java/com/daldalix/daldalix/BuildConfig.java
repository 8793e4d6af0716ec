package com.daldalix.daldalix;

public final class BuildConfig {
}
