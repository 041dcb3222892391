/*
 * Contract for errors that expose a numeric code and a readable description.
 */
package com.esri.core.io;

public interface EsriErrorCode {
int getCode();

String getDescription();
}
