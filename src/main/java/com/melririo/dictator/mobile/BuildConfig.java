package com.melririo.dictator.mobile;

public final class BuildConfig {
}
