package com.welrotec.gmm.core;

/**
 * {@code ManagedCard} specific smart card instance
 */
public interface ManagedCard extends Card2 {

}
