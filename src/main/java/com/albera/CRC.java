/*
 * Empty class with no fields or methods; CRC sums are computed in Comm.
 */
package com.albera;

public class CRC
{
}
