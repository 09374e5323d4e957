/*
 * Listener with three argument-less notifications about the smart card service connection's
 * lifecycle.
 */
package com.galnevan.android.mtk.api;

/**
 * Told when the connection to the smart card service comes up, fails or goes away.
 */
public interface PBInitializedCallback {

	void initialized();

	void initializationFailed();

	void uninitialized();
}
