/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenvevan.mysurfaceview.lgProgram;

public class lgMatrix
{
}
