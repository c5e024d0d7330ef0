/*
 * Creates the single ServiceHolder lazily, once and thread-safely, through Holder's class
 * initialisation on first access.
 */
package com.ElraVia.RobertBarron;

/**
 * The app's service registry, made once when the Holder class is first read.
 */
final class ServiceHolder
{
	static final class Holder
	{
		static final ServiceHolder INSTANCE = new ServiceHolder();
	}
}
