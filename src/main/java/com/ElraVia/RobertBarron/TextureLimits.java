/*
 * A shared static pair, volatile so that a value written on one thread is seen on the others.
 */
package com.ElraVia.RobertBarron;

/**
 * The largest bitmap that the hardware canvas takes, as MaxTextureSizeLinearLayout reads it; 0
 * until then.
 */
final class TextureLimits
{
	static volatile int maxWidth;
	static volatile int maxHeight;

	private TextureLimits()
	{
	}
}
