package de.taltanex.studios.tinynotes;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
