/*
 * Creates the single ConfigHolder lazily: the JVM builds Holder's INSTANCE on first access, once
 * and thread-safely, through class initialisation.
 */
package com.ElraVia.RobertBarron;

/**
 * The app's configuration, made once when the Holder class is first read.
 */
final class ConfigHolder
{
	static final class Holder
	{
		static final ConfigHolder INSTANCE = new ConfigHolder();
	}
}
