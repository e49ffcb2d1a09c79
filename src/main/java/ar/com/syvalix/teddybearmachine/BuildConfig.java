package ar.com.syvalix.teddybearmachine;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
