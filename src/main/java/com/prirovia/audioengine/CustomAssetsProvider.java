package com.prirovia.audioengine;

/**
 * Only a field type in Globals; nothing calls it.
 */
public class CustomAssetsProvider {
}
