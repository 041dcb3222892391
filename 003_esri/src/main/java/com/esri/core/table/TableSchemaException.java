/*
 * Checked exception type with no members beyond those Exception provides.
 */
package com.esri.core.table;

public class TableSchemaException extends Exception {

}
