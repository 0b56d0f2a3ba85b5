/*
 * Declares no fields or methods, so instances carry no data.
 */
package dev.beldevex.model;

public class AssertV2 {
}
