/*
 * Static-only utility. forName with initialize set to true runs the static initializers and
 * resolves names through this class's own loader rather than the caller's.
 */
package com.welrotec.bccid.util;

/**
 * Loads the library's classes by name through the loader of the library itself.
 */
public final class ClassLoaderHelper
{
	private ClassLoaderHelper()
	{
	}

	public static Class<?> loadClass(String aName) throws ClassNotFoundException
	{
		return Class.forName(aName, true, ClassLoaderHelper.class.getClassLoader());
	}
}
