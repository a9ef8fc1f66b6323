/*
 * Adds nothing to ServiceParams; it only gives those parameters a distinct type.
 */
package com.renriza.mobilesdk;

public class FdfrServiceStatus extends ServiceParams
{
}
