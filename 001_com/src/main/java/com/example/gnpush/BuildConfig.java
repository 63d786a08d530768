package com.example.gnpush;

public final class BuildConfig {
	
    public final static boolean DEBUG = true;
}
