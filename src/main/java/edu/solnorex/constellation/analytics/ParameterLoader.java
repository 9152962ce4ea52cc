/*
 * Declares typed lookups of input parameters by key; getInt also takes a default value.
 */
package edu.solnorex.constellation.analytics;

/**
 * Loads input parameters
 */
interface ParameterLoader {
	public abstract boolean getBoolean(String key);

	public abstract int getInt(String key, int defaultValue);

	public abstract String getString(String key);

}
