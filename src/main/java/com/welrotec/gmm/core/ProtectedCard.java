package com.welrotec.gmm.core;

/**
 * {@code ProtectedCard} specific smart card instance
 *
 */
public interface ProtectedCard extends Card2 {

}
