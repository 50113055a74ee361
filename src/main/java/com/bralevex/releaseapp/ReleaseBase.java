/*
 * Empty abstract class with no fields or methods.
 */
package com.bralevex.releaseapp;

public abstract class ReleaseBase {

}
